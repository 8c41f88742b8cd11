/*
 * Drives MainActivity under Robolectric with the real ObtaVelService and the
 * ShadowVpnServiceBuilder shadow. One test runs a full cycle of consent, connect and disconnect
 * and checks the screen text at each step. The other shows that a blocked device starts nothing.
 */
package ru.obtavel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVpnService;

import stubs.ShadowVpnServiceBuilder;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowVpnServiceBuilder.class)
public class MainActivityTest {
    /**
     * The README's start: the screen opens from its resources, a tap asks for VPN consent and then
     * connects through the stand-ins, a second tap disconnects. The states shown are printed.
     */
    @Test
    public void tapConnectsAndTapAgainDisconnects() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Sets the native library dir and saves device 3's link, which the service needs to
        // connect.
        ObtaVelServiceTest.installStandIns(app);
        // A non-null prepare result sends the tap down the consent branch.
        ShadowVpnService.setPrepareResult(new Intent("test.VPN_CONSENT"));
        // setup runs create, start and resume, so the listener is registered and the state is
        // shown.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView main = activity.findViewById(R.id.main);
        System.out.println("obtaVel shows: " + main.getText());
        assertTrue(main.getText().toString().startsWith("Отключено"));

        main.performClick();
        Intent consent = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Nothing starts until the consent result arrives.
        assertNull(shadowOf(app).getNextStartedService());
        shadowOf(activity).receiveResult(consent, Activity.RESULT_OK, null);
        Intent connect = shadowOf(app).getNextStartedService();
        assertEquals(ObtaVelService.class.getName(), connect.getComponent().getClassName());
        assertEquals(ObtaVelService.ACTION_CONNECT_PLACEHOLDER, connect.getAction());
        // Robolectric does not run started services by itself, so the captured connect intent is
        // delivered to a service built here.
        ServiceController<ObtaVelService> service = Robolectric.buildService(ObtaVelService.class, connect).create();
        service.startCommand(0, 1);
        // The connect finishes off the main thread, so the test polls the stored state.
        ObtaVelServiceTest.awaitState(app, ObtaVelCommandController.VpnState.CONNECTED);
        // Preference listeners are delivered on the main looper, so it must run before the text
        // changes.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("obtaVel shows: " + main.getText());
        assertTrue(main.getText().toString().startsWith("Подключено"));

        main.performClick();
        Intent disconnect = shadowOf(app).getNextStartedService();
        assertEquals(ObtaVelService.ACTION_DISCONNECT_PLACEHOLDER, disconnect.getAction());
        // The disconnect intent goes to the same service instance with a new start id.
        service.withIntent(disconnect).startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("obtaVel shows: " + main.getText());
        // No polling is needed here, because the disconnect stores DISCONNECTED before
        // onStartCommand returns.
        assertTrue(main.getText().toString().startsWith("Отключено"));
        service.destroy();
    }

    @Test
    public void blockedDeviceIsNotConnected() {
        Application app = RuntimeEnvironment.getApplication();
        // Saves a selected-device state that isSelectedDeviceLocallyBlocked reports as blocked.
        XrayConfigStorage.saveSelectedDeviceState(app, 7, true, "expired", 0, "");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView main = activity.findViewById(R.id.main);
        main.performClick();
        // The blocked check comes before consent, so neither a service nor a consent screen is
        // started.
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(main.getText().toString().contains("неактивна"));
    }
}
