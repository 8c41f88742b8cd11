package ru.obtavel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void tapStartsTheServiceWithTheConnectActionAndFollowsTheState() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowVpnService.setPrepareResult(new Intent("test.VPN_CONSENT"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView main = activity.findViewById(R.id.main);
        assertTrue(main.getText().toString().startsWith("Отключено"));

        main.performClick();
        Intent consent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertNull(shadowOf(app).getNextStartedService());
        shadowOf(activity).receiveResult(consent, Activity.RESULT_OK, null);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ObtaVelService.class.getName(), started.getComponent().getClassName());
        assertEquals(ObtaVelService.ACTION_CONNECT_PLACEHOLDER, started.getAction());

        ObtaVelCommandController.setState(app, ObtaVelCommandController.VpnState.CONNECTED, "test", "");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(main.getText().toString().startsWith("Подключено"));
        main.performClick();
        assertEquals(ObtaVelService.ACTION_DISCONNECT_PLACEHOLDER, shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void blockedDeviceIsNotConnected() {
        Application app = RuntimeEnvironment.getApplication();
        XrayConfigStorage.saveSelectedDeviceState(app, 7, true, "expired", 0, "");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView main = activity.findViewById(R.id.main);
        main.performClick();
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(main.getText().toString().contains("неактивна"));
    }
}
