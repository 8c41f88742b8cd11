/*
 * Stores per-device VLESS links and selection state in the private "obtavel" SharedPreferences
 * file, and writes the active client config file from them. Two ids are tracked, and 0 means none
 * for both: the selected device, which comes with cached account state, and the active device,
 * whose link last produced the config file. saveDeviceLink, selectDevice and ensureConfig all end
 * in writeActiveXrayConfig. That method builds the JSON through XrayConfigBuilder with the cached
 * routing policy, and skips the disk write when the SHA-256 of the new text matches the stored
 * hash or the hash of the file on disk. Preference edits use apply, so they are written
 * asynchronously.
 */
package ru.obtavel.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.OffsetDateTime;

import org.json.JSONObject;

public final class XrayConfigStorage {
    private static final String PREFS_NAME = "obtavel";
    private static final String KEY_SELECTED_DEVICE_ID = "selected_device_id";
    private static final String KEY_ACTIVE_DEVICE_ID = "active_device_id";
    /**
     * Hashes of the last config text and of the link it came from, both as lowercase hex SHA-256,
     * which writeActiveXrayConfig uses to detect an unchanged config.
     */
    private static final String KEY_ACTIVE_CONFIG_HASH = "active_xray_config_hash";
    private static final String KEY_ACTIVE_CONFIG_LINK_HASH = "active_xray_config_link_hash";
    private static final String KEY_LAST_CONFIG_SAVED_AT = "last_config_saved_at";
    private static final String KEY_SELECTED_DEVICE_STATE_SAVED_AT = "selected_device_state_saved_at";
    private static final String KEY_SELECTED_DEVICE_IS_ACTIVE = "selected_device_is_active";
    private static final String KEY_SELECTED_DEVICE_STATUS = "selected_device_status";
    private static final String KEY_SELECTED_DEVICE_ENDS_AT = "selected_device_ends_at";
    private static final String KEY_SELECTED_DEVICE_REMAINING_DAYS = "selected_device_remaining_days";
    private static final String PERF_TAG = "obtavel_perf";

    private XrayConfigStorage() {
    }

    /**
     * Builds a per-device key: device 7 maps to "device_7_vless_uri".
     */
    private static String deviceVlessKey(int deviceId) {
        return "device_" + deviceId + "_vless_uri";
    }

    private static String deviceSavedAtKey(int deviceId) {
        return "device_" + deviceId + "_config_saved_at";
    }

    public static int getActiveDeviceId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getInt(KEY_ACTIVE_DEVICE_ID, 0);
    }

    public static int getSelectedDeviceId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getInt(KEY_SELECTED_DEVICE_ID, 0);
    }

    /**
     * An id of 0 or below is treated as a deselect, which also drops the cached device state.
     */
    public static void setSelectedDeviceId(Context context, int deviceId) {
        if (deviceId <= 0) {
            clearSelectedDeviceId(context);
            return;
        }
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putInt(KEY_SELECTED_DEVICE_ID, deviceId)
                .apply();
    }

    /**
     * Removes the selected id and every cached state field but keeps the active id and the saved
     * links, so ensureConfig can still fall back to the active device.
     */
    public static void clearSelectedDeviceId(Context context) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .remove(KEY_SELECTED_DEVICE_ID)
                .remove(KEY_SELECTED_DEVICE_IS_ACTIVE)
                .remove(KEY_SELECTED_DEVICE_STATUS)
                .remove(KEY_SELECTED_DEVICE_ENDS_AT)
                .remove(KEY_SELECTED_DEVICE_REMAINING_DAYS)
                .remove(KEY_SELECTED_DEVICE_STATE_SAVED_AT)
                .apply();
    }

    /**
     * Overwrites the whole cached state in one edit and stamps it with the wall-clock time.
     * isSelectedDeviceLocallyBlocked checks for that timestamp. A null status or endsAt is stored
     * as an empty string.
     */
    public static void saveSelectedDeviceState(
            Context context,
            int deviceId,
            boolean active,
            String status,
            int remainingDays,
            String endsAt
    ) {
        if (deviceId <= 0) {
            clearSelectedDeviceId(context);
            return;
        }
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putInt(KEY_SELECTED_DEVICE_ID, deviceId)
                .putBoolean(KEY_SELECTED_DEVICE_IS_ACTIVE, active)
                .putString(KEY_SELECTED_DEVICE_STATUS, status == null ? "" : status)
                .putString(KEY_SELECTED_DEVICE_ENDS_AT, endsAt == null ? "" : endsAt)
                .putInt(KEY_SELECTED_DEVICE_REMAINING_DAYS, remainingDays)
                .putLong(KEY_SELECTED_DEVICE_STATE_SAVED_AT, System.currentTimeMillis())
                .apply();
    }

    /**
     * Returns false when nothing is selected or no state was ever saved. Otherwise the device
     * counts as blocked in three cases: its status, trimmed and lowercased, is one of the five
     * listed words; it is flagged inactive; or endsAt parses to a time not after now.
     * remainingDays is only logged. Example: the status " Expired " becomes "expired", so the
     * result is true with reason "status" even when active is true.
     */
    public static boolean isSelectedDeviceLocallyBlocked(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        int deviceId = prefs.getInt(KEY_SELECTED_DEVICE_ID, 0);
        if (deviceId <= 0 || !prefs.contains(KEY_SELECTED_DEVICE_STATE_SAVED_AT)) {
            return false;
        }

        // When a field is missing, the defaults lean toward not blocked: active is true and
        // remainingDays is 1.
        boolean active = prefs.getBoolean(KEY_SELECTED_DEVICE_IS_ACTIVE, true);
        String status = prefs.getString(KEY_SELECTED_DEVICE_STATUS, "");
        int remainingDays = prefs.getInt(KEY_SELECTED_DEVICE_REMAINING_DAYS, 1);
        String endsAt = prefs.getString(KEY_SELECTED_DEVICE_ENDS_AT, "");
        String normalizedStatus = status == null ? "" : status.trim().toLowerCase();
        boolean statusBlocked = "expired".equals(normalizedStatus)
                || "blocked".equals(normalizedStatus)
                || "disabled".equals(normalizedStatus)
                || "inactive".equals(normalizedStatus)
                || "failed".equals(normalizedStatus);
        boolean endsAtPassed = endsAt != null
                && !endsAt.isEmpty()
                && isPastIsoTime(endsAt);
        boolean blocked = statusBlocked || !active || endsAtPassed;
        // The reason names the first check that matched, tested in the order status, inactive, end
        // time.
        String reason = statusBlocked
                ? "status"
                : !active ? "inactive" : endsAtPassed ? "ends_at_past" : "ok";
        Log.d(PERF_TAG, "device_block_check status=" + normalizedStatus
                + " active=" + active
                + " remainingDays=" + remainingDays
                + " endsAt=" + (endsAt == null ? "" : endsAt)
                + " blocked=" + blocked
                + " reason=" + reason);
        return blocked;
    }

    /**
     * OffsetDateTime.parse needs ISO-8601 text with a zone offset, so a value without one throws
     * and counts as not past. A time equal to now counts as past.
     */
    private static boolean isPastIsoTime(String value) {
        try {
            return OffsetDateTime.parse(value).toInstant().toEpochMilli() <= System.currentTimeMillis();
        } catch (Exception ignored) {
            // Unparseable values are treated as not yet past.
            return false;
        }
    }

    /**
     * Returns an empty string, never null, for an id of 0 or below or for a device with no saved
     * link.
     */
    public static String getSavedLinkForDevice(Context context, int deviceId) {
        if (deviceId <= 0) {
            return "";
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String value = prefs.getString(deviceVlessKey(deviceId), "");
        return value != null ? value : "";
    }

    public static String getActiveSavedLink(Context context) {
        return getSavedLinkForDevice(context, getActiveDeviceId(context));
    }

    /**
     * A zero-length file counts as no config.
     */
    public static boolean hasConfig(Context context) {
        File config = XrayCoreManager.getConfigFile(context);
        return config.exists() && config.length() > 0;
    }

    /**
     * The file is written before any preference changes, so a failed build or write leaves the ids
     * and the saved link as they were. On success both the selected id and the active id point to
     * this device.
     */
    public static File saveDeviceLink(Context context, int deviceId, String vlessUri) throws Exception {
        if (deviceId <= 0) {
            throw new IllegalArgumentException("Bad device id");
        }
        if (vlessUri == null || !vlessUri.startsWith("vless://")) {
            throw new IllegalArgumentException("Config is not a VLESS link");
        }

        File out = writeActiveXrayConfig(context, vlessUri);
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putInt(KEY_SELECTED_DEVICE_ID, deviceId)
                .putInt(KEY_ACTIVE_DEVICE_ID, deviceId)
                .putString(deviceVlessKey(deviceId), vlessUri)
                .putLong(deviceSavedAtKey(deviceId), System.currentTimeMillis())
                .putLong(KEY_LAST_CONFIG_SAVED_AT, System.currentTimeMillis())
                .apply();
        return out;
    }

    /**
     * Both ids are updated before the config is written, so if the write throws, the ids already
     * point to this device. A device with no saved link throws IllegalStateException with a
     * message meant for the user.
     */
    public static File selectDevice(Context context, int deviceId) throws Exception {
        String vlessUri = getSavedLinkForDevice(context, deviceId);
        if (vlessUri == null || !vlessUri.startsWith("vless://")) {
            throw new IllegalStateException("У этого устройства пока нет сохраненного VLESS config. Нажмите «Получить config» у нужного устройства.");
        }
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putInt(KEY_SELECTED_DEVICE_ID, deviceId)
                .putInt(KEY_ACTIVE_DEVICE_ID, deviceId)
                .apply();
        return writeActiveXrayConfig(context, vlessUri);
    }

    /**
     * Picks the config source in this order: the selected device's saved link, which also becomes
     * the active one; then the active device's link; then any non-empty config file already on
     * disk. Throws IllegalStateException with a message for the user when none of these applies.
     * Each link path rebuilds the file, so a change in the routing policy is picked up.
     */
    public static File ensureConfig(Context context) throws Exception {
        int selectedDeviceId = getSelectedDeviceId(context);
        String selectedLink = getSavedLinkForDevice(context, selectedDeviceId);
        if (selectedDeviceId > 0 && selectedLink != null && selectedLink.startsWith("vless://")) {
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    .edit()
                    .putInt(KEY_ACTIVE_DEVICE_ID, selectedDeviceId)
                    .apply();
            return writeActiveXrayConfig(context, selectedLink);
        }

        int activeDeviceId = getActiveDeviceId(context);
        String activeLink = getSavedLinkForDevice(context, activeDeviceId);
        if (activeDeviceId > 0 && activeLink != null && activeLink.startsWith("vless://")) {
            return writeActiveXrayConfig(context, activeLink);
        }

        File config = XrayCoreManager.getConfigFile(context);
        if (config.exists() && config.length() > 0) {
            return config;
        }

        throw new IllegalStateException("Активное устройство не выбрано. Откройте obtaVel, выберите устройство и нажмите «Получить config».");
    }

    /**
     * Builds the config, compares hashes and writes only when something changed, returning the
     * config file either way. Exceptions from building, creating the directory or writing reach
     * the caller.
     */
    private static File writeActiveXrayConfig(Context context, String vlessUri) throws Exception {
        long startedAt = SystemClock.elapsedRealtime();
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Starts from a disabled policy, so a failed cache load still produces a config, only
        // without the policy rule.
        RoutingPolicyManager.RoutingPolicy routingPolicy = RoutingPolicyManager.disabledPolicy("not_loaded");
        try {
            routingPolicy = RoutingPolicyManager.loadCachedPolicy(prefs);
        } catch (Exception ex) {
            Log.w(PERF_TAG, "routing_policy_config_load_failed reason=" + ex.getClass().getSimpleName());
        }
        boolean activeRouting = RoutingPolicyManager.isPolicyActiveForRouting(routingPolicy);
        // A policy that is not active for routing is passed as null, which builds the config with
        // only the private-IP rule.
        JSONObject config = XrayConfigBuilder.buildClientConfigFromVless(vlessUri, activeRouting ? routingPolicy : null);
        Log.d(
                PERF_TAG,
                "routing_policy_config_apply active=" + activeRouting
                        + " mode=" + (routingPolicy == null ? "off" : routingPolicy.mode)
                        + " entries=" + (routingPolicy == null ? 0 : routingPolicy.summary.totalCount)
                        + " local_socks_sniffing=true"
                        + " route_only=true"
                        + " dest_override=http,tls,quic"
        );
        // The hash is taken over this exact indented text, which is the same bytes written to the
        // file below, so it can be compared with the file's hash.
        String configJson = config.toString(2);
        String configHash = sha256(configJson);
        String linkHash = sha256(vlessUri);

        File out = XrayCoreManager.getConfigFile(context);
        File parent = out.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new IllegalStateException("Cannot create config dir: " + parent.getAbsolutePath());
        }

        boolean fileExists = out.exists() && out.length() > 0;
        String oldHash = prefs.getString(KEY_ACTIVE_CONFIG_HASH, "");
        String oldLinkHash = prefs.getString(KEY_ACTIVE_CONFIG_LINK_HASH, "");
        // Fast path: a non-empty file plus stored hashes that match for both the config and the
        // link means the file does not need to be read.
        boolean unchanged = fileExists
                && configHash.equals(oldHash)
                && linkHash.equals(oldLinkHash);
        // When the stored hashes are missing or differ, the file itself is hashed. A match still
        // avoids a rewrite, for example after the preferences were cleared, or when a new link
        // produced identical JSON. If hashing fails, unchanged stays false and the write goes
        // ahead.
        if (!unchanged && fileExists) {
            try {
                unchanged = configHash.equals(sha256(out));
            } catch (Exception ex) {
                Log.d(PERF_TAG, "config_existing_hash_failed exception=" + ex.getClass().getSimpleName());
            }
        }
        Log.d(PERF_TAG, "config_hash_changed " + (unchanged ? "no" : "yes") + " file_exists=" + fileExists);

        // Even when the write is skipped, the hashes and the timestamp are refreshed, so the next
        // call takes the fast path.
        if (unchanged) {
            prefs.edit()
                    .putString(KEY_ACTIVE_CONFIG_HASH, configHash)
                    .putString(KEY_ACTIVE_CONFIG_LINK_HASH, linkHash)
                    .putLong(KEY_LAST_CONFIG_SAVED_AT, System.currentTimeMillis())
                    .apply();
            Log.d(PERF_TAG, "config_write_skipped_unchanged duration_ms=" + (SystemClock.elapsedRealtime() - startedAt));
            return out;
        }

        // With append set to false the file is truncated first, so no bytes from a longer earlier
        // config remain.
        try (FileOutputStream fos = new FileOutputStream(out, false)) {
            fos.write(configJson.getBytes(StandardCharsets.UTF_8));
            fos.flush();
        }

        // The hashes are stored only after the write succeeds, so a failed write cannot make a
        // later call skip writing.
        prefs.edit()
                .putString(KEY_ACTIVE_CONFIG_HASH, configHash)
                .putString(KEY_ACTIVE_CONFIG_LINK_HASH, linkHash)
                .putLong(KEY_LAST_CONFIG_SAVED_AT, System.currentTimeMillis())
                .apply();
        Log.d(PERF_TAG, "config_write_done duration_ms=" + (SystemClock.elapsedRealtime() - startedAt) + " bytes=" + out.length());
        return out;
    }

    private static String sha256(String value) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        return hex(digest.digest(value.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Reads the file in 8192-byte chunks. The loop ends at the -1 end-of-stream value and skips
     * reads of zero bytes.
     */
    private static String sha256(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (FileInputStream fis = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = fis.read(buffer)) >= 0) {
                if (read > 0) {
                    digest.update(buffer, 0, read);
                }
            }
        }
        return hex(digest.digest());
    }

    /**
     * Produces lowercase hex with two characters per byte, 64 in all for a SHA-256 digest.
     * Example: byte -1 masked with 0xff is 255, giving "ff"; byte 10 gives "a", which is padded to
     * "0a".
     */
    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            String part = Integer.toHexString(b & 0xff);
            if (part.length() == 1) {
                sb.append('0');
            }
            sb.append(part);
        }
        return sb.toString();
    }
}
