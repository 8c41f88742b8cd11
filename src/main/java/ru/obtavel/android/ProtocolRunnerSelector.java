/*
 * Chooses the proxy config and matching runner in priority order. A hysteria2 profile from the
 * backend for the selected device wins first, then the debug hysteria2 test config, and otherwise
 * xray. For xray, the server code comes from the host of a saved VLESS link. create then picks the
 * runner class from the config's protocol name.
 */
package ru.obtavel.android;

import android.content.Context;

import org.json.JSONObject;

import java.util.Locale;

public final class ProtocolRunnerSelector {
    private ProtocolRunnerSelector() {
    }

    public static ProtocolRunnerConfig selectConfig(Context context) {
        ProtocolRunnerConfig backendConfig = Hysteria2ProfileStorage.backendConfigForSelectedDevice(context);
        if (backendConfig != null) {
            return backendConfig;
        }
        if (Hysteria2ProtocolRunner.isDebugTestEnabled(context)) {
            return ProtocolRunnerConfig.hysteria2Test();
        }
        return selectXrayConfig(context);
    }

    public static ProtocolRunnerConfig selectXrayConfig(Context context) {
        return ProtocolRunnerConfig.xray(resolveXrayServerCode(context));
    }

    public static ProtocolRunner create(Context context, ProtocolRunnerConfig config) {
        // A null config, or any protocol other than exactly "hysteria2", yields the xray runner.
        if (config != null && "hysteria2".equals(config.protocolName())) {
            return new Hysteria2ProtocolRunner(context);
        }
        return new XrayProtocolRunner(context);
    }

    private static String resolveXrayServerCode(Context context) {
        try {
            // The selected device's link is preferred; the active saved link is used only when the
            // device link is missing or not a VLESS link.
            String rawLink = XrayConfigStorage.getSavedLinkForDevice(context, XrayConfigStorage.getSelectedDeviceId(context));
            if (rawLink == null || !rawLink.startsWith("vless://")) {
                rawLink = XrayConfigStorage.getActiveSavedLink(context);
            }
            if (rawLink != null && rawLink.startsWith("vless://")) {
                JSONObject params = XrayConfigBuilder.parseVlessUri(rawLink);
                return serverCodeForHost(params.optString("host", ""));
            }
        } catch (Exception ignored) {
            // Unparseable links fall back to the generic server code.
        }
        // Reached when neither link is a VLESS link or parsing throws.
        return "active";
    }

    /**
     * Compares case-insensitively after trimming. Exact host matches are checked first, then
     * prefix matches on the leading label; any other host, including an empty one, gives "active".
     */
    private static String serverCodeForHost(String host) {
        String normalized = host == null ? "" : host.trim().toLowerCase(Locale.ROOT);
        if ("node4.provider.example".equals(normalized)) {
            return "node4-fi";
        }
        if ("node5.provider.example".equals(normalized)) {
            return "node5-kz";
        }
        if (normalized.startsWith("node4.")) {
            return "node4-fi";
        }
        if (normalized.startsWith("node5.")) {
            return "node5-kz";
        }
        return "active";
    }
}
