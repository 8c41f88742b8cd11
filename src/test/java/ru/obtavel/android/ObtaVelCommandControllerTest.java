/*
 * Checks the VPN state stored by ObtaVelCommandController and how ObtaVelService's stored running
 * flag reads and writes that same state.
 */
package ru.obtavel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ObtaVelCommandControllerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void storedStateReadsBack() {
        // Fresh preferences give the default DISCONNECTED.
        assertEquals(ObtaVelCommandController.VpnState.DISCONNECTED, ObtaVelCommandController.getState(context));
        ObtaVelCommandController.setState(context, ObtaVelCommandController.VpnState.CONNECTED, "service", "");
        assertTrue(ObtaVelCommandController.isStoredConnected(context));
        assertTrue(ObtaVelService.isStoredVpnRunning(context));

        // Clearing the running flag stores DISCONNECTED, not a separate flag.
        ObtaVelService.setStoredRunningState(context, false);
        assertEquals(ObtaVelCommandController.VpnState.DISCONNECTED, ObtaVelCommandController.getState(context));
        assertFalse(ObtaVelService.isStoredVpnRunning(context));

        ObtaVelCommandController.setState(context, ObtaVelCommandController.VpnState.ERROR, "service", "tun_interface_null");
        assertEquals(ObtaVelCommandController.VpnState.ERROR, ObtaVelCommandController.getState(context));
        // ERROR does not count as running.
        assertFalse(ObtaVelService.isStoredVpnRunning(context));
    }

    @Test
    public void unknownStoredStateIsDisconnected() {
        // commit writes at once, so the read sees "LOST"; valueOf throws on it and getState falls
        // back to DISCONNECTED.
        context.getSharedPreferences("obtavel", Context.MODE_PRIVATE).edit().putString("vpn_state", "LOST").commit();
        assertEquals(ObtaVelCommandController.VpnState.DISCONNECTED, ObtaVelCommandController.getState(context));
    }

    @Test
    public void taskRemovedClearsTheStoredStateWhenNoTunnelIsActive() {
        // The flag is stored as running while no tunnel was ever started, so onTaskRemoved with a
        // null intent has to reset it.
        ObtaVelService.setStoredRunningState(context, true);
        ObtaVelService service = org.robolectric.Robolectric.buildService(ObtaVelService.class).create().get();
        service.onTaskRemoved(null);
        assertFalse(ObtaVelService.isTunnelActive());
        assertFalse(ObtaVelService.isStoredVpnRunning(context));
    }
}
