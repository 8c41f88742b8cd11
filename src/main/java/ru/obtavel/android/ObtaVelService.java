/*
 * Runs a VPN that sends all IPv4 traffic from other apps through a local SOCKS proxy. A connect
 * intent posts the foreground notification and starts a background thread. That thread starts a
 * protocol runner (hysteria2, with an optional xray fallback), opens a TUN interface that excludes
 * this app, and starts a HevSocks5Tunnel that bridges the TUN descriptor to the runner's SOCKS
 * address. stopVpn handles disconnect intents, onDestroy and every startup failure: it releases
 * the tunnel, then the TUN, then the runner, and sets stopRequested so a startup still in progress
 * cancels at its next checkpoint. Static volatile fields hold the status flags, counters and speed
 * figures that the static accessors and diagnosticsSnapshot read without a service instance. While
 * the service is in the foreground, a main-looper ticker rewrites the notification every 12
 * seconds.
 */
package ru.obtavel.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.TrafficStats;
import android.net.VpnService;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.util.Log;

import cc.hev.socks5.tunnel.HevSocks5Tunnel;
import cc.hev.socks5.tunnel.TunnelConfig;
import cc.hev.socks5.tunnel.TunnelException;

import java.io.FileDescriptor;
import java.util.Locale;

import org.json.JSONObject;

public class ObtaVelService extends VpnService {
    private static final String TAG = "ObtaVelService";
    private static final String PERF_TAG = "obtavel_perf";

    /**
     * Set true only after every startup stage has succeeded, and cleared by stopVpn and at the
     * start of each attempt; being static, it resets to false in a new process.
     */
    private static volatile boolean tunnelActive = false;
    /**
     * True from the connect branch until the start thread's finally block runs, so a second
     * connect intent during startup does not spawn another thread.
     */
    private static volatile boolean tunnelStarting = false;
    /**
     * Set by stopVpn and cleared only by a new connect request; the start thread checks it after
     * each blocking stage and aborts if it is set.
     */
    private static volatile boolean stopRequested = false;
    /**
     * Wall-clock time of the last successful connect; zero means no live session. stopVpn zeroes
     * it, and a start that begins while it is nonzero counts as a reconnect.
     */
    private static volatile long sessionStartedAtMs = 0L;
    private static volatile long lastConnectAtMs = 0L;
    private static volatile long lastDisconnectAtMs = 0L;
    private static volatile String lastDisconnectReason = "";
    private static volatile int serviceConnectStartCount = 0;
    private static volatile int tunnelStartCount = 0;
    private static volatile int tunStartCount = 0;
    private static volatile int tunStopCount = 0;
    private static volatile int reconnectCountSinceAppStart = 0;
    private static volatile int reconnectCountCurrentSession = 0;
    /**
     * These speed fields mirror the last notification sample so diagnosticsSnapshot can report
     * them; the max values are reset on each successful connect.
     */
    private static volatile long lastNotificationUpdateAtMs = 0L;
    private static volatile String lastSpeedText = "";
    private static volatile long lastDownBytesPerSecond = 0L;
    private static volatile long lastUpBytesPerSecond = 0L;
    private static volatile long maxDownBytesPerSecond = 0L;
    private static volatile long maxUpBytesPerSecond = 0L;
    /**
     * Defaults reported before any runner has been started in this process.
     */
    private static volatile String lastProtocolLabel = "active/xray";
    private static volatile String lastProtocolName = "xray";
    private static volatile String lastLocalSocks = "127.0.0.1:10808";
    private static volatile String lastProbeStatus = "not_supported";
    /**
     * Byte counters taken at connect time; -1 means no baseline, and the snapshot then reports
     * zero session bytes.
     */
    private static volatile long sessionStartRxBytes = -1L;
    private static volatile long sessionStartTxBytes = -1L;

    /**
     * Non-null while held; stopVpn releases each one and nulls it, and the connect branch treats
     * both being non-null as already running.
     */
    private ParcelFileDescriptor tunInterface;
    private HevSocks5Tunnel tunnel;
    private ProtocolRunner activeRunner;

    private static final int NOTIFICATION_ID = 1001;
    private static final String CHANNEL_ID = "obtavel_vpn_status";
    private static final long TRAFFIC_NOTIFICATION_INTERVAL_MS = 12_000L;

    private Handler notificationHandler;
    private Runnable notificationTicker;
    /**
     * Previous sample for the per-interval speed; -1 or 0 means no sample, so the next update
     * reports 0 B/s.
     */
    private long lastRxBytes = -1L;
    private long lastTxBytes = -1L;
    private long lastTrafficAtMs = 0L;

    public static final String ACTION_CONNECT_PLACEHOLDER =
            "ru.obtavel.android.CONNECT_PLACEHOLDER";
    public static final String ACTION_DISCONNECT_PLACEHOLDER =
            "ru.obtavel.android.DISCONNECT_PLACEHOLDER";

    /**
     * Handles three cases: disconnect, connect, and anything else (including a null intent). Every
     * case returns START_NOT_STICKY, so the system does not recreate the service with a null
     * intent after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        long startedAt = SystemClock.elapsedRealtime();
        String action = intent != null ? intent.getAction() : null;

        Log.i(TAG, "onStartCommand action=" + action + ", tunnelActive=" + tunnelActive);

        Log.d(
                PERF_TAG,
                "service_onStartCommand_start action=" + action
                        + " tunnelActive=" + tunnelActive
                        + " tunnelStarting=" + tunnelStarting
        );

        // Teardown runs synchronously on the calling thread before stopSelf, so the TUN and runner
        // are released even if the service is then destroyed.
        if (ACTION_DISCONNECT_PLACEHOLDER.equals(action)) {
            Log.i(TAG, "Disconnect requested");
            AppDiagnosticsLogger.log(this, "vpn_disconnect_requested source=service");
            stopVpn();
            stopSelf();
            Log.d(
                    PERF_TAG,
                    "service_onStartCommand_end action=disconnect duration_ms="
                            + (SystemClock.elapsedRealtime() - startedAt)
            );
            return START_NOT_STICKY;
        }

        if (ACTION_CONNECT_PLACEHOLDER.equals(action)) {
            Log.i(TAG, "Connect requested");
            serviceConnectStartCount++;
            AppDiagnosticsLogger.log(this, "vpn_connect_requested count=" + serviceConnectStartCount);
            // The notification is posted on every connect request, including duplicates and before
            // any slow work. A failure here is only logged inside startForegroundCompat, so
            // startup still proceeds.
            startForegroundCompat();

            // The instance fields are checked as well as the flags, so a service that still holds
            // a tunnel and TUN is not started twice. The stored state is republished so callers
            // waiting on a duplicate request still receive CONNECTED or CONNECTING.
            if (tunnelActive || tunnelStarting || (tunInterface != null && tunnel != null)) {
                Log.i(TAG, tunnelStarting ? "VPN already starting" : "VPN already running");
                ObtaVelCommandController.VpnState state = tunnelActive
                        ? ObtaVelCommandController.VpnState.CONNECTED
                        : ObtaVelCommandController.VpnState.CONNECTING;
                ObtaVelCommandController.setState(this, state, "service", "");
            } else {
                // stopRequested is cleared so an earlier disconnect cannot cancel this start.
                // tunnelStarting is set on this thread, before the worker exists, so an intent
                // arriving before the worker runs already sees it.
                stopRequested = false;
                tunnelStarting = true;
                // Runner start, establish and tunnel start can block, so they run off the main
                // thread; the finally clears tunnelStarting on success, cancellation and
                // exceptions alike.
                new Thread(() -> {
                    try {
                        startRealVpnTunnel();
                    } finally {
                        tunnelStarting = false;
                    }
                }, "obtavel-vpn-start").start();
            }

            Log.d(
                    PERF_TAG,
                    "service_onStartCommand_end action=connect duration_ms="
                            + (SystemClock.elapsedRealtime() - startedAt)
            );
            return START_NOT_STICKY;
        }

        // If a tunnel is live, a stray or null intent does not overwrite its CONNECTED state;
        // otherwise DISCONNECTED is published and the service stops itself.
        Log.w(TAG, "Unknown or null service action ignored: " + action);
        if (!tunnelActive) {
            ObtaVelCommandController.setState(this, ObtaVelCommandController.VpnState.DISCONNECTED, "service", "ignored_unknown_action");
        }
        stopSelf();
        Log.d(
                PERF_TAG,
                "service_onStartCommand_end action=ignored duration_ms="
                        + (SystemClock.elapsedRealtime() - startedAt)
        );
        return START_NOT_STICKY;
    }

    /**
     * The runner starts first because the tunnel config needs its SOCKS host and port. The TUN is
     * established next, and the HEV tunnel that reads the TUN descriptor starts last. Any
     * exception ends in stopVpn followed by ERROR, and the ERROR is set after stopVpn's
     * DISCONNECTED so it is the final state.
     */
    private void startRealVpnTunnel() {
        long startedAt = SystemClock.elapsedRealtime();
        try {
            tunnelStartCount++;
            // A start counts as a reconnect only if sessionStartedAtMs is still nonzero, which
            // means stopVpn has not run since the last successful connect.
            if (sessionStartedAtMs > 0) {
                reconnectCountSinceAppStart++;
                reconnectCountCurrentSession++;
            }
            tunnelActive = false;
            ObtaVelCommandController.setState(this, ObtaVelCommandController.VpnState.CONNECTING, "service", "");
            Log.i(TAG, "Starting protocol runner");
            long runnerStartedAt = SystemClock.elapsedRealtime();
            Log.d(PERF_TAG, "protocol_runner_start_start");
            ProtocolRunner runner = startProtocolRunnerWithFallback();
            Log.d(
                    PERF_TAG,
                    "protocol_runner_start_end duration_ms="
                            + (SystemClock.elapsedRealtime() - runnerStartedAt)
            );
            // This cancellation point, and the two below, let a disconnect that arrives during a
            // slow stage release whatever has been acquired so far.
            if (stopRequested) {
                Log.d(PERF_TAG, "service_vpn_start_cancelled stage=after_protocol_runner_start");
                stopVpn();
                return;
            }

            Builder builder = new Builder();
            builder.setSession("obtaVel");
            builder.setMtu(1500);
            try {
                // Excluding this package lets sockets opened by this app, including the runner's
                // outbound connections, bypass the TUN instead of looping back into it; if
                // exclusion throws, startup continues without it.
                builder.addDisallowedApplication(getPackageName());
                Log.i(TAG, "Own package excluded from VPN: " + getPackageName());
            } catch (Exception e) {
                Log.w(TAG, "Failed to exclude own package from VPN", e);
            }
            VpnBypassApps.applyDefaultBypass(this, builder);
            builder.addAddress("10.10.0.2", 32);
            builder.addDnsServer("1.1.1.1");
            builder.addDnsServer("8.8.8.8");
            builder.addRoute("0.0.0.0", 0);

            long establishStartedAt = SystemClock.elapsedRealtime();
            Log.d(PERF_TAG, "vpn_builder_establish_start");
            // establish returns null when VPN permission has not been granted or has been revoked,
            // which is treated as a hard error below.
            tunInterface = builder.establish();
            if (tunInterface != null) {
                tunStartCount++;
            }
            Log.d(
                    PERF_TAG,
                    "vpn_builder_establish_end duration_ms="
                            + (SystemClock.elapsedRealtime() - establishStartedAt)
                            + " ok=" + (tunInterface != null)
            );
            if (tunInterface == null) {
                Log.e(TAG, "builder.establish() returned null");
                // stopVpn publishes DISCONNECTED, so ERROR must be set after it to remain the
                // visible state.
                stopVpn();
                ObtaVelCommandController.setState(this, ObtaVelCommandController.VpnState.ERROR, "service", "tun_interface_null");
                return;
            }
            if (stopRequested) {
                Log.d(PERF_TAG, "service_vpn_start_cancelled stage=after_establish");
                stopVpn();
                return;
            }

            // The runner's own host and port are used because they may differ from the values in
            // the selected config.
            TunnelConfig config = new TunnelConfig.Builder()
                    .setSocks5Address(runner.localSocksHost())
                    .setSocks5Port(runner.localSocksPort())
                    .build();

            FileDescriptor fd = tunInterface.getFileDescriptor();
            tunnel = new HevSocks5Tunnel();
            long tunnelStartedAt = SystemClock.elapsedRealtime();
            Log.d(PERF_TAG, "tunnel_start_start");
            tunnel.startAsync(config, fd);
            Log.d(
                    PERF_TAG,
                    "tunnel_start_end duration_ms="
                            + (SystemClock.elapsedRealtime() - tunnelStartedAt)
            );
            if (stopRequested) {
                Log.d(PERF_TAG, "service_vpn_start_cancelled stage=after_tunnel_start");
                stopVpn();
                return;
            }

            Log.i(TAG, "Real VPN tunnel started: TUN -> HEV -> " + runner.protocolName() + " SOCKS " + runner.localSocksHost() + ":" + runner.localSocksPort());
            logProtocolEvent("obtavel.protocol.tunnel_start=ok");

            lastProbeStatus = "not_supported";
            logProtocolEvent("obtavel.protocol.probe=not_supported");

            // Session bookkeeping begins only here: the byte baselines are taken, and the speed
            // figures are reset so the maxima cover this session only.
            tunnelActive = true;
            sessionStartedAtMs = System.currentTimeMillis();
            lastConnectAtMs = sessionStartedAtMs;
            sessionStartRxBytes = readUidRxBytes();
            sessionStartTxBytes = readUidTxBytes();
            lastNotificationUpdateAtMs = 0L;
            lastDownBytesPerSecond = 0L;
            lastUpBytesPerSecond = 0L;
            maxDownBytesPerSecond = 0L;
            maxUpBytesPerSecond = 0L;
            lastSpeedText = "↓ 0 KB/s • ↑ 0 KB/s";
            Log.i(TAG, "tunnelActive=true after establish");
            AppDiagnosticsLogger.log(this, "vpn_connected tunnel_start_count=" + tunnelStartCount + " tun_start_count=" + tunStartCount);
            Log.d(
                    PERF_TAG,
                    "vpn_connected_broadcast duration_ms="
                            + (SystemClock.elapsedRealtime() - startedAt)
            );
            ObtaVelCommandController.setState(this, ObtaVelCommandController.VpnState.CONNECTED, "service", "");
            // Refreshes the notification at once instead of waiting for the next 12-second tick.
            updateTrafficNotification();

        } catch (TunnelException e) {
            // Both catch blocks do the same teardown and differ only in the log message; the
            // exception message becomes the ERROR detail.
            Log.e(TAG, "Failed to start HEV tunnel", e);
            logProtocolEvent("obtavel.protocol.tunnel_start=fail reason=" + e.getClass().getSimpleName());
            stopVpn();
            ObtaVelCommandController.setState(this, ObtaVelCommandController.VpnState.ERROR, "service", e.getMessage());
        } catch (Exception e) {
            Log.e(TAG, "Failed to start real VPN tunnel", e);
            logProtocolEvent("obtavel.protocol.tunnel_start=fail reason=" + e.getClass().getSimpleName());
            stopVpn();
            ObtaVelCommandController.setState(this, ObtaVelCommandController.VpnState.ERROR, "service", e.getMessage());
        } finally {
            Log.d(
                    PERF_TAG,
                    "service_vpn_start_chain_end duration_ms="
                            + (SystemClock.elapsedRealtime() - startedAt)
                            + " tunnelActive=" + tunnelActive
            );
        }
    }

    /**
     * Starts the selected config; if that fails and the config is not hysteria2, the error is
     * rethrown. For a failed hysteria2 start, the current activeRunner is stopped, and xray is
     * tried only if the stored profile allows fallback. An exception from the fallback start
     * propagates to the caller unchanged.
     */
    private ProtocolRunner startProtocolRunnerWithFallback() throws Exception {
        ProtocolRunnerConfig selectedConfig = ProtocolRunnerSelector.selectConfig(this);
        try {
            return startProtocolRunner(selectedConfig);
        } catch (Exception error) {
            if (!"hysteria2".equals(selectedConfig.protocolName())) {
                logProtocolEvent("obtavel.protocol.runner_start=xray fail reason=" + error.getClass().getSimpleName());
                throw error;
            }
            logProtocolEvent("obtavel.protocol.runner_start=hysteria2 fail reason=" + error.getClass().getSimpleName());
            safeStopRunner(activeRunner);
            if (!Hysteria2ProfileStorage.isXrayFallbackAllowed(this)) {
                logProtocolEvent("obtavel.protocol.fallback=disabled reason=backend_xray_disabled");
                throw error;
            }
            ProtocolRunnerConfig fallbackConfig = ProtocolRunnerSelector.selectXrayConfig(this);
            logProtocolEvent("obtavel.protocol.fallback=" + fallbackConfig.safeLabel() + " reason=hysteria2_start_failed");
            return startProtocolRunner(fallbackConfig);
        }
    }

    /**
     * Labels are recorded before start so diagnostics show the attempted protocol even if start
     * throws. activeRunner is assigned only after start returns, so a failed start leaves the
     * previous value in place. The status string is masked before logging.
     */
    private ProtocolRunner startProtocolRunner(ProtocolRunnerConfig config) throws Exception {
        ProtocolRunner runner = ProtocolRunnerSelector.create(this, config);
        lastProtocolLabel = config.safeLabel();
        lastProtocolName = config.protocolName();
        lastLocalSocks = config.localSocksHost() + ":" + config.localSocksPort();
        lastProbeStatus = "not_supported";
        logProtocolEvent("obtavel.protocol.selected=" + lastProtocolLabel);
        logProtocolEvent("obtavel.protocol.runner_start=" + config.protocolName());
        String status = runner.start(config);
        activeRunner = runner;
        lastLocalSocks = runner.localSocksHost() + ":" + runner.localSocksPort();
        logProtocolEvent("obtavel.protocol.local_socks=" + lastLocalSocks);
        Log.i(TAG, "Protocol runner start result: " + DiagnosticsSanitizer.mask(status));
        return runner;
    }

    /**
     * Does nothing for null and only logs a failure, so cleanup during fallback cannot replace the
     * original start error.
     */
    private void safeStopRunner(ProtocolRunner runner) {
        if (runner == null) {
            return;
        }
        try {
            runner.stop();
        } catch (Exception e) {
            Log.w(TAG, "Failed to stop protocol runner", e);
        }
    }

    /**
     * Every protocol event goes both to logcat and to the app's diagnostics log.
     */
    private void logProtocolEvent(String message) {
        Log.i(TAG, message);
        AppDiagnosticsLogger.log(this, message);
    }

    /**
     * Can be called repeatedly. stopRequested is set first so a running start thread aborts at its
     * next check. The tunnel stops before its TUN descriptor is closed, and the runner stops last.
     * Each step has its own try, so one failure does not skip the rest, and each field is nulled
     * even when its release throws.
     */
    private void stopVpn() {
        try {
            stopRequested = true;
            // DISCONNECTING is published only if something was actually held, so a stop with
            // nothing running goes straight to DISCONNECTED.
            if (tunnelActive || tunnel != null || tunInterface != null) {
                ObtaVelCommandController.setState(this, ObtaVelCommandController.VpnState.DISCONNECTING, "service", "");
            }
            tunnelActive = false;
            Log.i(TAG, "tunnelActive=false after stop");

            if (tunnel != null) {
                Log.i(TAG, "Stopping HEV tunnel");
                try {
                    tunnel.stop();
                } catch (Exception e) {
                    Log.e(TAG, "Error stopping HEV tunnel", e);
                }
                tunnel = null;
            }

            if (tunInterface != null) {
                Log.i(TAG, "Closing TUN interface");
                try {
                    tunInterface.close();
                    // The stop counter moves only when close succeeds.
                    tunStopCount++;
                } catch (Exception e) {
                    Log.e(TAG, "Error closing TUN interface", e);
                }
                tunInterface = null;
            }

            Log.i(TAG, "Stopping protocol runner");
            try {
                if (activeRunner != null) {
                    activeRunner.stop();
                    activeRunner = null;
                } else {
                    // With no runner object, for example after a failed start, the xray core is
                    // still told to stop in case it is running.
                    XrayCoreManager.stop(this);
                }
            } catch (Exception e) {
                Log.e(TAG, "Error stopping protocol runner", e);
            }

            stopForegroundCompat();
            ObtaVelCommandController.setState(this, ObtaVelCommandController.VpnState.DISCONNECTED, "service", "");
            lastDisconnectAtMs = System.currentTimeMillis();
            // The reason is always recorded as "requested", including teardown after a startup
            // failure.
            lastDisconnectReason = "requested";
            sessionStartedAtMs = 0L;
            reconnectCountCurrentSession = 0;
            AppDiagnosticsLogger.log(this, "vpn_disconnected reason=" + lastDisconnectReason + " tun_stop_count=" + tunStopCount);
            Log.i(TAG, "VPN stopped");

        } catch (Exception e) {
            Log.e(TAG, "Failed to stop VPN", e);
            ObtaVelCommandController.setState(this, ObtaVelCommandController.VpnState.ERROR, "service", e.getMessage());
        }
    }

    /**
     * Reports the in-memory flag; in a process that has not connected it is false whatever the
     * stored state says.
     */
    public static boolean isTunnelActive() {
        return tunnelActive;
    }

    /**
     * The context is not consulted; this returns the same static flag as isTunnelActive.
     */
    public static boolean isVpnActuallyRunning(Context context) {
        return tunnelActive;
    }

    /**
     * Reads the persisted state through the controller, which can disagree with the in-memory
     * flag; a null context yields false.
     */
    public static boolean isStoredVpnRunning(Context context) {
        return context != null && ObtaVelCommandController.isStoredConnected(context);
    }

    /**
     * Builds the diagnostics JSON from the static fields plus live byte counters. Any exception is
     * swallowed and the partly filled object is returned. Session bytes are current minus
     * baseline, clamped at zero: a baseline of 5,000,000 and a current value of 7,500,000 give
     * 2,500,000, and a baseline of -1 gives 0.
     */
    public static JSONObject diagnosticsSnapshot(Context context) {
        JSONObject json = new JSONObject();
        try {
            long now = System.currentTimeMillis();
            long currentRx = readUidRxBytes(context);
            long currentTx = readUidTxBytes(context);
            json.put("service_class", "ObtaVelService");
            json.put("is_service_running", tunnelActive || tunnelStarting);
            json.put("is_tunnel_active", tunnelActive);
            json.put("is_tunnel_starting", tunnelStarting);
            json.put("is_foreground_expected", tunnelActive || tunnelStarting);
            json.put("vpn_state", ObtaVelCommandController.getState(context).name().toLowerCase(Locale.ROOT));
            json.put("session_started_at_ms", sessionStartedAtMs);
            // Uptime is zero when no session is live, and is clamped so a wall-clock step
            // backwards cannot make it negative.
            json.put("session_uptime_ms", sessionStartedAtMs > 0 ? Math.max(0L, now - sessionStartedAtMs) : 0L);
            json.put("last_connect_at_ms", lastConnectAtMs);
            json.put("last_disconnect_at_ms", lastDisconnectAtMs);
            json.put("last_disconnect_reason", lastDisconnectReason);
            json.put("service_connect_start_count", serviceConnectStartCount);
            json.put("tunnel_start_count", tunnelStartCount);
            json.put("tun_start_count", tunStartCount);
            json.put("tun_stop_count", tunStopCount);
            json.put("reconnect_count_since_app_start", reconnectCountSinceAppStart);
            json.put("reconnect_count_current_session", reconnectCountCurrentSession);
            json.put("foreground_notification_id", NOTIFICATION_ID);
            json.put("foreground_notification_channel_id", CHANNEL_ID);
            json.put("foreground_notification_channel_show_badge_expected", false);
            json.put("foreground_notification_update_interval_ms", TRAFFIC_NOTIFICATION_INTERVAL_MS);
            json.put("last_notification_update_at_ms", lastNotificationUpdateAtMs);
            json.put("last_speed_text", lastSpeedText);
            json.put("last_down_bytes_per_second", lastDownBytesPerSecond);
            json.put("last_up_bytes_per_second", lastUpBytesPerSecond);
            json.put("max_down_bytes_per_second", maxDownBytesPerSecond);
            json.put("max_up_bytes_per_second", maxUpBytesPerSecond);
            json.put("protocol_label", lastProtocolLabel);
            json.put("protocol_name", lastProtocolName);
            json.put("protocol_local_socks", lastLocalSocks);
            json.put("protocol_probe_status", lastProbeStatus);
            json.put("uid_rx_bytes", currentRx);
            json.put("uid_tx_bytes", currentTx);
            json.put("session_rx_bytes", sessionStartRxBytes >= 0 ? Math.max(0L, currentRx - sessionStartRxBytes) : 0L);
            json.put("session_tx_bytes", sessionStartTxBytes >= 0 ? Math.max(0L, currentTx - sessionStartTxBytes) : 0L);
            json.put("app_bypass", VpnBypassApps.diagnosticsSnapshot(context));
        } catch (Exception ignored) {
        }
        return json;
    }

    /**
     * Writes CONNECTED or DISCONNECTED with source "compat"; failures are logged and not rethrown.
     */
    public static void setStoredRunningState(Context context, boolean running) {
        try {
            ObtaVelCommandController.setState(
                    context,
                    running ? ObtaVelCommandController.VpnState.CONNECTED : ObtaVelCommandController.VpnState.DISCONNECTED,
                    "compat",
                    ""
            );
            Log.i(TAG, "VPN running state saved: " + running);
        } catch (Exception e) {
            Log.e(TAG, "Failed to save VPN running state", e);
        }
    }

    /**
     * Swiping the task away writes DISCONNECTED only when no tunnel is active; a live tunnel keeps
     * running and its state is left untouched.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        if (!tunnelActive) {
            setStoredRunningState(this, false);
        }
        super.onTaskRemoved(rootIntent);
    }

    /**
     * The channel is created before startForeground because the notification refers to it. The
     * ticker starts here, so speed updates run while a start is still in progress.
     */
    private void startForegroundCompat() {
        try {
            ensureNotificationChannel();
            startForeground(NOTIFICATION_ID, buildVpnNotification("↓ 0 KB/s • ↑ 0 KB/s"));
            startTrafficNotifications();
        } catch (Exception e) {
            Log.e(TAG, "Failed to start foreground notification", e);
        }
    }

    /**
     * The ticker is stopped before the notification is removed, so a pending tick cannot post it
     * again afterwards.
     */
    private void stopForegroundCompat() {
        try {
            stopTrafficNotifications();
            stopForeground(STOP_FOREGROUND_REMOVE);
        } catch (Exception e) {
            Log.e(TAG, "Failed to stop foreground notification", e);
        }
    }

    /**
     * Runs on every connect; re-registering the same ID does not change the importance of an
     * existing channel. Low importance keeps the notification silent, and badges are off.
     */
    private void ensureNotificationChannel() {
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                "obtaVel VPN status",
                NotificationManager.IMPORTANCE_LOW
        );
        channel.setDescription("Статус защищённого соединения obtaVel");
        channel.setShowBadge(false);

        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null) {
            manager.createNotificationChannel(channel);
        }
    }

    /**
     * Tapping the notification brings MainActivity forward, reusing an existing instance. Request
     * code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, and FLAG_IMMUTABLE is required on
     * newer platform levels. onlyAlertOnce keeps the 12-second rewrites from alerting again.
     */
    private Notification buildVpnNotification(String speedText) {
        Intent openIntent = new Intent(this, MainActivity.class);
        openIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent contentIntent = PendingIntent.getActivity(
                this,
                0,
                openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        Notification.Builder builder = new Notification.Builder(this, CHANNEL_ID);
        Notification.BigTextStyle bigTextStyle = new Notification.BigTextStyle()
                .bigText(speedText);
        return builder
                .setContentTitle("obtaVel работает")
                .setContentText(speedText)
                .setStyle(bigTextStyle)
                .setSmallIcon(R.drawable.ic_obtavel_notification)
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .build();
    }

    /**
     * Any earlier ticker is stopped first, so repeated connect requests never stack two loops. The
     * baseline is sampled now, and the first tick is posted immediately on the main thread.
     */
    private void startTrafficNotifications() {
        stopTrafficNotifications();
        notificationHandler = new Handler(Looper.getMainLooper());
        lastRxBytes = readUidRxBytes();
        lastTxBytes = readUidTxBytes();
        lastTrafficAtMs = System.currentTimeMillis();
        // The ticker re-reads the fields before rescheduling, so once stopTrafficNotifications has
        // nulled them the loop ends after the tick currently running.
        notificationTicker = () -> {
            updateTrafficNotification();
            Handler handler = notificationHandler;
            Runnable ticker = notificationTicker;
            if (handler != null && ticker != null) {
                handler.postDelayed(ticker, TRAFFIC_NOTIFICATION_INTERVAL_MS);
            }
        };
        notificationHandler.post(notificationTicker);
    }

    /**
     * Clears the baseline so a later start does not compute speeds against stale counters.
     */
    private void stopTrafficNotifications() {
        Handler handler = notificationHandler;
        Runnable ticker = notificationTicker;
        if (handler != null && ticker != null) {
            handler.removeCallbacks(ticker);
        }
        notificationTicker = null;
        notificationHandler = null;
        lastRxBytes = -1L;
        lastTxBytes = -1L;
        lastTrafficAtMs = 0L;
    }

    /**
     * Called from the main-thread ticker and from the start thread. Speed is the byte delta scaled
     * to one second: rx rising from 1,200,000 to 1,440,000 over 12,000 ms gives 240,000 × 1000 /
     * 12,000 = 20,000 B/s, shown as "20 KB/s". Failures are only logged.
     */
    private void updateTrafficNotification() {
        try {
            long now = System.currentTimeMillis();
            long currentRx = readUidRxBytes();
            long currentTx = readUidTxBytes();
            long downPerSecond = 0L;
            long upPerSecond = 0L;

            // A missing baseline, or a clock that has not advanced, reports 0 instead of dividing
            // by a zero or negative interval.
            if (lastTrafficAtMs > 0L && now > lastTrafficAtMs && lastRxBytes >= 0L && lastTxBytes >= 0L) {
                long elapsedMs = Math.max(1L, now - lastTrafficAtMs);
                // If the counters drop, for example after a counter reset, the delta is clamped to
                // zero instead of showing a negative speed.
                long rxDelta = Math.max(0L, currentRx - lastRxBytes);
                long txDelta = Math.max(0L, currentTx - lastTxBytes);
                downPerSecond = rxDelta * 1000L / elapsedMs;
                upPerSecond = txDelta * 1000L / elapsedMs;
            }

            lastRxBytes = currentRx;
            lastTxBytes = currentTx;
            lastTrafficAtMs = now;
            lastNotificationUpdateAtMs = now;
            lastDownBytesPerSecond = downPerSecond;
            lastUpBytesPerSecond = upPerSecond;
            maxDownBytesPerSecond = Math.max(maxDownBytesPerSecond, downPerSecond);
            maxUpBytesPerSecond = Math.max(maxUpBytesPerSecond, upPerSecond);
            lastSpeedText = "↓ " + formatSpeed(downPerSecond) + " • ↑ " + formatSpeed(upPerSecond);

            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.notify(NOTIFICATION_ID, buildVpnNotification(lastSpeedText));
            }
        } catch (Exception e) {
            Log.w(TAG, "Failed to update VPN traffic notification", e);
        }
    }

    private long readUidRxBytes() {
        return readUidRxBytes(this);
    }

    /**
     * Uses this app's UID, or the current process UID when the context is null. When per-UID stats
     * are unsupported, it falls back to device-wide totals, so figures then include all traffic;
     * negative results are clamped to zero.
     */
    private static long readUidRxBytes(Context context) {
        long value = TrafficStats.getUidRxBytes(context != null
                ? context.getApplicationInfo().uid
                : android.os.Process.myUid());
        if (value == TrafficStats.UNSUPPORTED) {
            return Math.max(0L, TrafficStats.getTotalRxBytes());
        }
        return Math.max(0L, value);
    }

    private long readUidTxBytes() {
        return readUidTxBytes(this);
    }

    /**
     * Same lookup and fallback as the receive counter, for transmitted bytes.
     */
    private static long readUidTxBytes(Context context) {
        long value = TrafficStats.getUidTxBytes(context != null
                ? context.getApplicationInfo().uid
                : android.os.Process.myUid());
        if (value == TrafficStats.UNSUPPORTED) {
            return Math.max(0L, TrafficStats.getTotalTxBytes());
        }
        return Math.max(0L, value);
    }

    /**
     * Below 1024 B/s the value is shown in raw bytes, below 1 MiB/s in whole KB, and otherwise in
     * MB with one decimal: 1,572,864 B/s is 1536 KB, shown as "1.5 MB/s". Locale.US keeps the
     * decimal point fixed.
     */
    private String formatSpeed(long bytesPerSecond) {
        if (bytesPerSecond < 1024L) {
            return bytesPerSecond + " B/s";
        }
        double kb = bytesPerSecond / 1024.0;
        if (kb < 1024.0) {
            return String.format(Locale.US, "%.0f KB/s", kb);
        }
        return String.format(Locale.US, "%.1f MB/s", kb / 1024.0);
    }

    /**
     * Teardown on destroy also sets stopRequested, so a start thread still running aborts at its
     * next checkpoint.
     */
    @Override
    public void onDestroy() {
        stopVpn();
        super.onDestroy();
    }

    /**
     * Delegates to VpnService, which returns its binder only for the VPN service interface action
     * and null for any other action.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return super.onBind(intent);
    }
}
