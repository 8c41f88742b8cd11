/*
 * Runs ObtaVelService under Robolectric with the ShadowVpnServiceBuilder shadow, using proxy core
 * executables from stubs/native. The tests connect through Xray or Hysteria2, check that the local
 * SOCKS port really relays traffic, and cover disconnect teardown, overlapping commands and the
 * traffic rate in the notification. Counters in diagnosticsSnapshot are compared with a value read
 * first in each test rather than with fixed numbers. Each test builds a fresh service and destroys
 * it afterwards.
 */
package ru.obtavel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import java.io.DataInputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTrafficStats;

import stubs.ShadowVpnServiceBuilder;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowVpnServiceBuilder.class)
public class ObtaVelServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<ObtaVelService> controller;

    /**
     * The installer's part on a phone: the proxy cores' stand-ins sit in the native library dir.
     */
    static void installStandIns(Application app) throws Exception {
        // The path is made absolute because a relative one would depend on the working directory;
        // the Hysteria2 profiles below are saved for the same device 3.
        app.getApplicationInfo().nativeLibraryDir = new File("stubs/native").getAbsolutePath();
        XrayConfigStorage.saveDeviceLink(app, 3, XrayConfigStorageTest.LINK);
    }

    @Before
    public void setUp() throws Exception {
        installStandIns(app);
        // Only create runs here; each command is sent by send or connect.
        controller = Robolectric.buildService(ObtaVelService.class).create();
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    private void send(String action) {
        // Calls onStartCommand on the instance directly, so every command reaches the same service
        // with start id 1.
        controller.get().onStartCommand(new Intent(action), 0, 1);
    }

    static void awaitState(Application app, ObtaVelCommandController.VpnState state) throws Exception {
        // Polls for up to 200 × 50 ms, about 10 s.
        for (int i = 0; i < 200 && ObtaVelCommandController.getState(app) != state; i++) {
            Thread.sleep(50);
        }
        // The failure message is the last 20 log lines, so a timeout shows what the service
        // logged.
        assertEquals(AppDiagnosticsLogger.tail(app, 20), state, ObtaVelCommandController.getState(app));
    }

    private JSONObject connect(ObtaVelCommandController.VpnState expected) throws Exception {
        send(ObtaVelService.ACTION_CONNECT_PLACEHOLDER);
        awaitState(app, expected);
        return ObtaVelService.diagnosticsSnapshot(app);
    }

    /**
     * Sends "ping" through the SOCKS5 server on socksPort to a server on loopback that answers
     * "pong".
     */
    static void assertSocksReachesLoopback(int socksPort) throws Exception {
        try (ServerSocket target = new ServerSocket(0); Socket socks = new Socket("127.0.0.1", socksPort)) {
            OutputStream out = socks.getOutputStream();
            DataInputStream in = new DataInputStream(socks.getInputStream());
            // SOCKS5 greeting from RFC 1928: version 5, one method, method 0 (no authentication);
            // byte 1 of the reply is the chosen method, and 0 means it was accepted.
            out.write(new byte[] {5, 1, 0});
            byte[] reply = new byte[2];
            in.readFully(reply);
            assertEquals(0, reply[1]);
            int port = target.getLocalPort();
            out.write(new byte[] {5, 1, 0, 1, 127, 0, 0, 1, (byte) (port >> 8), (byte) port});
            // An IPv4 reply has 10 bytes (version, status, reserved, address type, four address
            // bytes and two port bytes); status 0 means success.
            byte[] connected = new byte[10];
            in.readFully(connected);
            assertEquals(0, connected[1]);
            // Accepting after the success reply checks that the relay really opened a connection
            // to the target.
            try (Socket peer = target.accept()) {
                // Data is sent both ways, so each direction of the relay is checked.
                out.write("ping".getBytes("UTF-8"));
                byte[] ping = new byte[4];
                new DataInputStream(peer.getInputStream()).readFully(ping);
                assertEquals("ping", new String(ping, "UTF-8"));
                peer.getOutputStream().write("pong".getBytes("UTF-8"));
                byte[] pong = new byte[4];
                in.readFully(pong);
                assertEquals("pong", new String(pong, "UTF-8"));
            }
        }
    }

    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private void saveHysteria2Profile(int port, boolean fallback) throws Exception {
        // The YAML listens on the same port as local_socks_port, and xray_fallback_allowed decides
        // whether a failed Hysteria2 start may fall back to Xray.
        JSONObject profile = new JSONObject()
                .put("enabled", true)
                .put("server_code", "node5-kz")
                .put("local_socks_port", port)
                .put("xray_fallback_allowed", fallback)
                .put("yaml", "server: hy.provider.example:443\nauth: secret\nsocks5:\n  listen: 127.0.0.1:" + port + "\n");
        assertTrue(Hysteria2ProfileStorage.saveBackendProfile(app, 3, profile));
    }

    @Test
    public void connectsThroughXray() throws Exception {
        // Installing one package from the default bypass list lets the test check that it is
        // excluded from the VPN and reported as applied.
        PackageInfo bypass = new PackageInfo();
        bypass.packageName = "ru.ozon.app.android";
        shadowOf(app.getPackageManager()).installPackage(bypass);

        JSONObject snapshot = connect(ObtaVelCommandController.VpnState.CONNECTED);
        assertTrue(ObtaVelService.isTunnelActive());
        // The foreground notification uses id 1001 on the channel obtavel_vpn_status, and tapping
        // it opens MainActivity.
        assertEquals(1001, shadowOf(controller.get()).getLastForegroundNotificationId());
        Notification notification = shadowOf(controller.get()).getLastForegroundNotification();
        assertEquals("obtavel_vpn_status", notification.getChannelId());
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        // 10808 is Xray's local SOCKS port, the same as TunnelConfig's default.
        assertSocksReachesLoopback(10808);
        // The app's own package is also excluded from the VPN.
        assertTrue(ShadowVpnServiceBuilder.disallowedApplications().contains(app.getPackageName()));
        assertTrue(ShadowVpnServiceBuilder.disallowedApplications().contains("ru.ozon.app.android"));
        assertEquals("xray", snapshot.getString("protocol_name"));
        assertEquals("127.0.0.1:10808", snapshot.getString("protocol_local_socks"));
        assertEquals("ru.ozon.app.android",
                snapshot.getJSONObject("app_bypass").getJSONArray("applied_packages").getString(0));

        // A second connect while already connected leaves tunnel_start_count unchanged, so no
        // second tunnel is started.
        int starts = snapshot.getInt("tunnel_start_count");
        assertEquals(starts, connect(ObtaVelCommandController.VpnState.CONNECTED).getInt("tunnel_start_count"));
    }

    @Test
    public void connectsThroughHysteria2AndFallsBackToXray() throws Exception {
        int port = freePort();
        saveHysteria2Profile(port, true);
        JSONObject snapshot = connect(ObtaVelCommandController.VpnState.CONNECTED);
        // A saved and enabled Hysteria2 profile is chosen over Xray.
        assertEquals("hysteria2", snapshot.getString("protocol_name"));
        assertEquals("127.0.0.1:" + port, snapshot.getString("protocol_local_socks"));
        assertSocksReachesLoopback(port);
        send(ObtaVelService.ACTION_DISCONNECT_PLACEHOLDER);

        // The profile's port is taken, so the Hysteria2 core exits at once.
        try (ServerSocket taken = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            saveHysteria2Profile(taken.getLocalPort(), true);
            // With fallback allowed, the failed Hysteria2 start ends in a connection through Xray.
            assertEquals("xray", connect(ObtaVelCommandController.VpnState.CONNECTED).getString("protocol_name"));
            send(ObtaVelService.ACTION_DISCONNECT_PLACEHOLDER);

            saveHysteria2Profile(taken.getLocalPort(), false);
            // With fallback refused, the same failure ends in ERROR and no tunnel.
            connect(ObtaVelCommandController.VpnState.ERROR);
            assertFalse(ObtaVelService.isTunnelActive());
        }
    }

    @Test
    public void disconnectStopsEverythingAndKeepsCounters() throws Exception {
        // The baseline is read while connected, so exactly one more stop is expected after the
        // disconnect.
        int tunStops = connect(ObtaVelCommandController.VpnState.CONNECTED).getInt("tun_stop_count");
        send(ObtaVelService.ACTION_DISCONNECT_PLACEHOLDER);
        assertEquals(ObtaVelCommandController.VpnState.DISCONNECTED, ObtaVelCommandController.getState(app));
        assertFalse(ObtaVelService.isTunnelActive());
        assertFalse(XrayCoreManager.isRunning());
        // The service both leaves the foreground and stops itself.
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        assertEquals(tunStops + 1, ObtaVelService.diagnosticsSnapshot(app).getInt("tun_stop_count"));
        // The runner's process ends shortly after it is told to.
        for (int i = 0; ; i++) {
            // A successful connect means the runner is still listening; 40 tries 50 ms apart allow
            // about 2 s before the test fails.
            try (Socket ignored = new Socket("127.0.0.1", 10808)) {
                assertTrue("the runner still serves SOCKS", i < 40);
                Thread.sleep(50);
            } catch (ConnectException expected) {
                break;
            }
        }

        // An unknown action neither starts a connect nor changes the stored state.
        send("ru.obtavel.android.UNKNOWN");
        assertEquals(ObtaVelCommandController.VpnState.DISCONNECTED, ObtaVelCommandController.getState(app));
    }

    @Test
    public void connectWhileADisconnectedStartWindsDownStartsNoSecondChain() throws Exception {
        // A Hysteria2 profile makes the start slow enough for the three commands to overlap.
        saveHysteria2Profile(freePort(), true);
        int starts = ObtaVelService.diagnosticsSnapshot(app).getInt("tunnel_start_count");
        // The Hysteria2 core takes over a second to start, so both requests land while it does.
        send(ObtaVelService.ACTION_CONNECT_PLACEHOLDER);
        send(ObtaVelService.ACTION_DISCONNECT_PLACEHOLDER);
        send(ObtaVelService.ACTION_CONNECT_PLACEHOLDER);
        // Waits up to about 10 s for the running start to finish.
        for (int i = 0; i < 200 && ObtaVelService.diagnosticsSnapshot(app).getBoolean("is_tunnel_starting"); i++) {
            Thread.sleep(50);
        }
        // Only one chain started although two connects were sent, and the final state is
        // DISCONNECTED.
        assertEquals(starts + 1, ObtaVelService.diagnosticsSnapshot(app).getInt("tunnel_start_count"));
        awaitState(app, ObtaVelCommandController.VpnState.DISCONNECTED);
        assertFalse(ObtaVelService.isTunnelActive());
    }

    @Test
    public void trafficTickerShowsTheRate() throws Exception {
        connect(ObtaVelCommandController.VpnState.CONNECTED);
        shadowOf(Looper.getMainLooper()).idle();
        long before = ObtaVelService.diagnosticsSnapshot(app).getLong("last_notification_update_at_ms");
        // Only received bytes rise, by 600000 over what the service last read, so upload stays at
        // 0.
        ShadowTrafficStats.setTotalRxBytes((int) (ObtaVelService.diagnosticsSnapshot(app).getLong("uid_rx_bytes") + 600_000));
        // The ticker reads the wall clock, which Robolectric does not move, so real time passes too.
        Thread.sleep(1000);
        // 12 s of looper time lets the ticker run at least once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(12_000));
        // The rate is taken over the real interval between notification updates, not a fixed one.
        long elapsed = ObtaVelService.diagnosticsSnapshot(app).getLong("last_notification_update_at_ms") - before;

        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1001);
        String text = notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
        // For example, an elapsed time of 1000 ms gives 600000 / 1024 ≈ 585.9, shown as "586
        // KB/s"; a zero rate is shown as "0 B/s".
        assertEquals(String.format(java.util.Locale.US, "↓ %.0f KB/s • ↑ 0 B/s", 600_000L * 1000 / elapsed / 1024.0), text);
        // The snapshot keeps the same text that the notification shows.
        assertEquals(text, ObtaVelService.diagnosticsSnapshot(app).getString("last_speed_text"));
    }
}
