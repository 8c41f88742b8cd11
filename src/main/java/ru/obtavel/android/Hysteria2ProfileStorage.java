/*
 * Persists a Hysteria2 client profile received from the backend and answers whether it can be
 * used. saveBackendProfile validates the JSON, then rewrites the YAML file only when the file is
 * missing, empty or its SHA-256 differs from the stored hash, and records the metadata together
 * with a last-check stamp. backendConfigForSelectedDevice and hasBackendProfileForDevice accept
 * the profile only while the enabled flag, the saved device id and a non-empty config file all
 * agree. shouldRefreshBeforeConnect combines that with the last-check device and a 10-minute age.
 * clearBackendProfile removes the file and the metadata but leaves the last-check keys in place.
 */
package ru.obtavel.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.json.JSONObject;

/**
 * Stores the backend-supplied Hysteria2 profile for one device id. The YAML goes to the runner's
 * config file and the metadata goes to the "obtavel" preferences.
 */
public final class Hysteria2ProfileStorage {
    private static final String PREFS_NAME = "obtavel";
    private static final String KEY_ENABLED = "hysteria2_backend_enabled";
    private static final String KEY_DEVICE_ID = "hysteria2_device_id";
    private static final String KEY_SERVER_CODE = "hysteria2_server_code";
    private static final String KEY_LOCAL_SOCKS_HOST = "hysteria2_local_socks_host";
    private static final String KEY_LOCAL_SOCKS_PORT = "hysteria2_local_socks_port";
    private static final String KEY_CONFIG_SOURCE = "hysteria2_config_source";
    private static final String KEY_XRAY_FALLBACK_ALLOWED = "hysteria2_xray_fallback_allowed";
    private static final String KEY_PROFILE_SAVED_AT = "hysteria2_profile_saved_at";
    private static final String KEY_YAML_HASH = "hysteria2_yaml_hash";
    private static final String KEY_LAST_CHECK_DEVICE_ID = "hysteria2_last_check_device_id";
    private static final String KEY_LAST_CHECKED_AT = "hysteria2_last_checked_at";
    /**
     * 10 * 60 * 1000 = 600000 ms.
     */
    private static final long PROFILE_REFRESH_TTL_MS = 10 * 60 * 1000L;
    private static final String PERF_TAG = "obtavel_perf";

    private Hysteria2ProfileStorage() {
    }

    public static boolean saveBackendProfile(Context context, int deviceId, JSONObject hysteria2) throws Exception {
        long started = SystemClock.elapsedRealtime();
        // Every rejected input, including enabled=false, clears whatever profile was stored and
        // returns false instead of throwing. When context is null, clearBackendProfile returns
        // without doing anything.
        if (context == null || deviceId <= 0 || hysteria2 == null || !hysteria2.optBoolean("enabled", false)) {
            clearBackendProfile(context, "profile_disabled");
            return false;
        }
        String yaml = hysteria2.optString("yaml", "");
        if (yaml == null || yaml.trim().isEmpty()) {
            clearBackendProfile(context, "yaml_missing");
            return false;
        }
        // Caps the YAML at 65536 characters, the same 64 * 1024 limit the runner applies to the
        // config file length.
        if (yaml.length() > 64 * 1024) {
            throw new IllegalArgumentException("Hysteria2 YAML is too large");
        }
        // The server code and config source are reduced to safe tokens, falling back to "node5-kz"
        // and "backend" when blank.
        String serverCode = safeToken(hysteria2.optString("server_code", "node5-kz"), "node5-kz");
        String host = hysteria2.optString("local_socks_host", "127.0.0.1");
        int port = hysteria2.optInt("local_socks_port", ProtocolRunnerConfig.HYSTERIA2_SOCKS_PORT);
        // A non-loopback host throws rather than clearing the profile. "localhost" is accepted in
        // any letter case.
        if (!"127.0.0.1".equals(host) && !"localhost".equalsIgnoreCase(host)) {
            throw new IllegalArgumentException("Hysteria2 SOCKS host must be localhost");
        }
        // An out-of-range port is silently replaced with the default instead of failing.
        if (port <= 0 || port > 65535) {
            port = ProtocolRunnerConfig.HYSTERIA2_SOCKS_PORT;
        }

        File file = Hysteria2ProtocolRunner.getConfigFile(context);
        File dir = file.getParentFile();
        if (dir != null && !dir.exists() && !dir.mkdirs()) {
            throw new IllegalStateException("Cannot create app-private Hysteria2 config dir");
        }
        String nextHash = sha256(yaml);
        SharedPreferences prefs = prefs(context);
        // The file is skipped only when it exists, is non-empty and the hash matches. A deleted
        // file whose hash is still stored is therefore rewritten.
        boolean unchanged = file.exists()
                && file.length() > 0
                && nextHash.equals(prefs.getString(KEY_YAML_HASH, ""));
        if (!unchanged) {
            // The false flag truncates the file, so a shorter YAML leaves no tail from the
            // previous one.
            try (FileOutputStream output = new FileOutputStream(file, false)) {
                output.write(yaml.getBytes(StandardCharsets.UTF_8));
                output.flush();
            }
        }

        prefs.edit()
                .putBoolean(KEY_ENABLED, true)
                .putInt(KEY_DEVICE_ID, deviceId)
                .putString(KEY_SERVER_CODE, serverCode)
                .putString(KEY_LOCAL_SOCKS_HOST, "127.0.0.1")
                .putInt(KEY_LOCAL_SOCKS_PORT, port)
                .putString(KEY_CONFIG_SOURCE, safeToken(hysteria2.optString("config_source", "backend"), "backend"))
                .putBoolean(KEY_XRAY_FALLBACK_ALLOWED, hysteria2.optBoolean("xray_fallback_allowed", true))
                .putLong(KEY_PROFILE_SAVED_AT, System.currentTimeMillis())
                .putString(KEY_YAML_HASH, nextHash)
                .putInt(KEY_LAST_CHECK_DEVICE_ID, deviceId)
                .putLong(KEY_LAST_CHECKED_AT, System.currentTimeMillis())
                .apply();
        Log.d(PERF_TAG, "hysteria2_profile_save status=success device_id=" + deviceId
                + " server_code=" + serverCode
                + " changed=" + !unchanged
                + " duration_ms=" + (SystemClock.elapsedRealtime() - started));
        return true;
    }

    public static ProtocolRunnerConfig backendConfigForSelectedDevice(Context context) {
        if (context == null) {
            return null;
        }
        SharedPreferences prefs = prefs(context);
        if (!prefs.getBoolean(KEY_ENABLED, false)) {
            return null;
        }
        // The profile is bound to one device id. Selecting another device makes this return null
        // without deleting anything.
        int selectedDeviceId = XrayConfigStorage.getSelectedDeviceId(context);
        int savedDeviceId = prefs.getInt(KEY_DEVICE_ID, 0);
        if (selectedDeviceId <= 0 || selectedDeviceId != savedDeviceId) {
            return null;
        }
        File file = Hysteria2ProtocolRunner.getConfigFile(context);
        // Metadata without a non-empty config file is treated as no profile.
        if (!file.exists() || file.length() <= 0) {
            return null;
        }
        return ProtocolRunnerConfig.hysteria2Backend(
                prefs.getString(KEY_SERVER_CODE, "node5-kz"),
                prefs.getString(KEY_LOCAL_SOCKS_HOST, "127.0.0.1"),
                prefs.getInt(KEY_LOCAL_SOCKS_PORT, ProtocolRunnerConfig.HYSTERIA2_SOCKS_PORT),
                prefs.getString(KEY_CONFIG_SOURCE, "backend")
        );
    }

    public static boolean hasBackendProfileForDevice(Context context, int deviceId) {
        if (context == null || deviceId <= 0) {
            return false;
        }
        SharedPreferences prefs = prefs(context);
        return prefs.getBoolean(KEY_ENABLED, false)
                && prefs.getInt(KEY_DEVICE_ID, 0) == deviceId
                && Hysteria2ProtocolRunner.getConfigFile(context).exists()
                && Hysteria2ProtocolRunner.getConfigFile(context).length() > 0;
    }

    public static boolean shouldRefreshBeforeConnect(Context context, int deviceId) {
        if (context == null || deviceId <= 0) {
            return false;
        }
        SharedPreferences prefs = prefs(context);
        int lastDeviceId = prefs.getInt(KEY_LAST_CHECK_DEVICE_ID, 0);
        long lastCheckedAt = prefs.getLong(KEY_LAST_CHECKED_AT, 0L);
        long now = System.currentTimeMillis();
        // Any one condition forces a refresh. For example, if the last check was 11 minutes ago,
        // 660000 > 600000 and this returns true.
        return !hasBackendProfileForDevice(context, deviceId)
                || lastDeviceId != deviceId
                || lastCheckedAt <= 0
                || now - lastCheckedAt > PROFILE_REFRESH_TTL_MS;
    }

    public static boolean isXrayFallbackAllowed(Context context) {
        if (context == null) {
            // Defaults to true both without a context and after clearBackendProfile removed the
            // key.
            return true;
        }
        return prefs(context).getBoolean(KEY_XRAY_FALLBACK_ALLOWED, true);
    }

    public static void markBackendProfileChecked(Context context, int deviceId, String reason) {
        if (context == null || deviceId <= 0) {
            return;
        }
        // Only the last-check pair is updated, which restarts the TTL window without touching the
        // stored profile.
        prefs(context).edit()
                .putInt(KEY_LAST_CHECK_DEVICE_ID, deviceId)
                .putLong(KEY_LAST_CHECKED_AT, System.currentTimeMillis())
                .apply();
        Log.d(PERF_TAG, "hysteria2_profile_checked device_id=" + deviceId + " reason=" + safeToken(reason, "unknown"));
    }

    public static void clearBackendProfile(Context context, String reason) {
        if (context == null) {
            return;
        }
        // Delete failures are only logged and exceptions are swallowed, so the preference cleanup
        // below still runs.
        try {
            File file = Hysteria2ProtocolRunner.getConfigFile(context);
            if (file.exists() && !file.delete()) {
                Log.d(PERF_TAG, "hysteria2_profile_clear file_delete=false reason=" + safeToken(reason, "unknown"));
            }
        } catch (Exception ignored) {
        }
        // The last-check keys are kept. After a clear, shouldRefreshBeforeConnect still returns
        // true because hasBackendProfileForDevice is false.
        prefs(context).edit()
                .remove(KEY_ENABLED)
                .remove(KEY_DEVICE_ID)
                .remove(KEY_SERVER_CODE)
                .remove(KEY_LOCAL_SOCKS_HOST)
                .remove(KEY_LOCAL_SOCKS_PORT)
                .remove(KEY_CONFIG_SOURCE)
                .remove(KEY_XRAY_FALLBACK_ALLOWED)
                .remove(KEY_PROFILE_SAVED_AT)
                .remove(KEY_YAML_HASH)
                .apply();
        Log.d(PERF_TAG, "hysteria2_profile_clear reason=" + safeToken(reason, "unknown"));
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static String safeToken(String value, String fallback) {
        String text = value == null ? "" : value.trim();
        if (text.isEmpty()) {
            return fallback;
        }
        // For example, " node 5/kz " is trimmed to "node 5/kz" and becomes "node_5_kz".
        return text.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    private static String sha256(String value) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] raw = digest.digest(value.getBytes(StandardCharsets.UTF_8));
        StringBuilder out = new StringBuilder(raw.length * 2);
        // Produces lowercase hex with two digits per byte. Values below 16 get a leading '0', so
        // the result is always 64 characters.
        for (byte b : raw) {
            int v = b & 0xff;
            if (v < 16) {
                out.append('0');
            }
            out.append(Integer.toHexString(v));
        }
        return out.toString();
    }
}
