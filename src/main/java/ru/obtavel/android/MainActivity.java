/*
 * Shows the VPN state stored by ObtaVelCommandController in the single view R.id.main and turns
 * taps into commands for ObtaVelService. The state listener lives only between onStart and onStop,
 * and onStart reads the state again to catch up on changes made while hidden. A tap on a
 * disconnected screen passes the blocked-device check, then VpnService consent, before the connect
 * action is sent.
 */
package ru.obtavel.android;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.Bundle;
import android.widget.TextView;

/**
 * The one screen: the view R.id.main shows the stored VPN state and a tap connects or
 * disconnects. The notification of ObtaVelService brings it back.
 */
public class MainActivity extends Activity {
    /**
     * Matched in onActivityResult, so only an OK from the consent screen leads to connect, and a
     * cancelled consent does nothing.
     */
    private static final int REQUEST_VPN_CONSENT = 1;

    private TextView mainView;
    /**
     * Held in a field: the preferences keep only a weak reference to their listeners.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener stateListener = (prefs, key) -> {
        // The "obtavel" file also holds other keys, and setState writes source and reason
        // alongside the state, so this filter keeps one change from redrawing several times.
        if (ObtaVelCommandController.KEY_VPN_STATE.equals(key)) {
            showState();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mainView = findViewById(R.id.main);
        mainView.setOnClickListener(view -> onMainTapped());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registering before showState means a state written just after the read still reaches the
        // listener.
        ObtaVelCommandController.prefs(this).registerOnSharedPreferenceChangeListener(stateListener);
        showState();
    }

    @Override
    protected void onStop() {
        ObtaVelCommandController.prefs(this).unregisterOnSharedPreferenceChangeListener(stateListener);
        super.onStop();
    }

    /**
     * While connecting or connected a tap disconnects. Otherwise a device whose subscription is
     * blocked is not connected, and the system's VPN consent comes before the connect.
     */
    private void onMainTapped() {
        ObtaVelCommandController.VpnState state = ObtaVelCommandController.getState(this);
        if (state == ObtaVelCommandController.VpnState.CONNECTING
                || state == ObtaVelCommandController.VpnState.CONNECTED) {
            startService(serviceIntent(ObtaVelService.ACTION_DISCONNECT_PLACEHOLDER));
            return;
        }
        // Checked only on the connect path, so a blocked device can still disconnect; the message
        // stays until the next state change redraws the view.
        if (XrayConfigStorage.isSelectedDeviceLocallyBlocked(this)) {
            mainView.setText("Подписка устройства неактивна. Подключение недоступно.");
            return;
        }
        // Null means consent was already given, so the service starts at once.
        Intent consent = VpnService.prepare(this);
        if (consent != null) {
            startActivityForResult(consent, REQUEST_VPN_CONSENT);
        } else {
            connect();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_VPN_CONSENT && resultCode == RESULT_OK) {
            connect();
        }
    }

    private void connect() {
        // Android expects a service started this way to call startForeground soon after it starts.
        startForegroundService(serviceIntent(ObtaVelService.ACTION_CONNECT_PLACEHOLDER));
    }

    private Intent serviceIntent(String action) {
        return new Intent(this, ObtaVelService.class).setAction(action);
    }

    private void showState() {
        // getState turns unknown names into DISCONNECTED, so the default branch covers only
        // DISCONNECTED; a tap in ERROR or DISCONNECTING takes the connect path.
        switch (ObtaVelCommandController.getState(this)) {
            case CONNECTING:
                mainView.setText("Подключение…");
                break;
            case CONNECTED:
                mainView.setText("Подключено. Нажмите, чтобы отключить.");
                break;
            case DISCONNECTING:
                mainView.setText("Отключение…");
                break;
            case ERROR:
                mainView.setText("Ошибка подключения. Нажмите, чтобы повторить.");
                break;
            default:
                mainView.setText("Отключено. Нажмите, чтобы подключить.");
                break;
        }
    }
}
