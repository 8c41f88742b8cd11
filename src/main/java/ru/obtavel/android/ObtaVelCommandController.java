package ru.obtavel.android;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the VPN state in the "obtavel" preferences, so it survives the service and the process and
 * any screen can read it back.
 */
public final class ObtaVelCommandController {
    static final String PREFS_NAME = "obtavel";
    static final String KEY_VPN_STATE = "vpn_state";
    private static final String KEY_VPN_STATE_SOURCE = "vpn_state_source";
    private static final String KEY_VPN_STATE_REASON = "vpn_state_reason";

    public enum VpnState {
        DISCONNECTED,
        CONNECTING,
        CONNECTED,
        DISCONNECTING,
        ERROR
    }

    private ObtaVelCommandController() {
    }

    /**
     * Null source and reason are stored as empty.
     */
    public static void setState(Context context, VpnState state, String source, String reason) {
        prefs(context).edit()
                .putString(KEY_VPN_STATE, (state == null ? VpnState.DISCONNECTED : state).name())
                .putString(KEY_VPN_STATE_SOURCE, source == null ? "" : source)
                .putString(KEY_VPN_STATE_REASON, reason == null ? "" : reason)
                .apply();
    }

    /**
     * DISCONNECTED when nothing is stored or the stored name is unknown.
     */
    public static VpnState getState(Context context) {
        String name = prefs(context).getString(KEY_VPN_STATE, VpnState.DISCONNECTED.name());
        try {
            return VpnState.valueOf(name);
        } catch (Exception ignored) {
            return VpnState.DISCONNECTED;
        }
    }

    public static boolean isStoredConnected(Context context) {
        return getState(context) == VpnState.CONNECTED;
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
