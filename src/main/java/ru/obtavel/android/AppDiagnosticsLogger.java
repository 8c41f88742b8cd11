/*
 * Keeps a rolling diagnostics log as one newline-joined string in private preferences, capped at
 * the newest 400 lines. log appends a line made of a UTC timestamp plus the trimmed message passed
 * through DiagnosticsSanitizer.mask, while tail returns the last lines, masked again. Both methods
 * take the same lock around their preference read, so log's read, append and rewrite steps don't
 * interleave with each other in this process.
 */
package ru.obtavel.android;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public final class AppDiagnosticsLogger {
    private static final String PREFS_NAME = "obtavel_diagnostics";
    private static final String KEY_LINES = "rolling_log_lines";
    private static final int MAX_LINES = 400;
    private static final Object LOCK = new Object();

    private AppDiagnosticsLogger() {
    }

    public static void log(Context context, String message) {
        if (context == null || message == null || message.trim().isEmpty()) {
            return;
        }
        synchronized (LOCK) {
            // Any failure while reading or writing the preferences is swallowed, so a diagnostics
            // call never throws into its caller.
            try {
                SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                List<String> lines = splitLines(prefs.getString(KEY_LINES, ""));
                lines.add(timestamp() + " " + DiagnosticsSanitizer.mask(message.trim()));
                // With 400 lines stored, adding one gives 401, so from is 1 and the oldest line is
                // dropped.
                int from = Math.max(0, lines.size() - MAX_LINES);
                StringBuilder out = new StringBuilder();
                for (int index = from; index < lines.size(); index++) {
                    if (out.length() > 0) out.append('\n');
                    out.append(lines.get(index));
                }
                prefs.edit().putString(KEY_LINES, out.toString()).apply();
            } catch (Exception ignored) {
            }
        }
    }

    public static String tail(Context context, int maxLines) {
        if (context == null) return "";
        synchronized (LOCK) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            List<String> lines = splitLines(prefs.getString(KEY_LINES, ""));
            int from = Math.max(0, lines.size() - Math.max(1, maxLines));
            StringBuilder out = new StringBuilder();
            for (int index = from; index < lines.size(); index++) {
                if (out.length() > 0) out.append('\n');
                out.append(lines.get(index));
            }
            return DiagnosticsSanitizer.mask(out.toString());
        }
    }

    private static List<String> splitLines(String value) {
        List<String> result = new ArrayList<>();
        if (value == null || value.isEmpty()) return result;
        // Splits on LF or CRLF and drops empty pieces, so blank lines never count toward the cap.
        String[] parts = value.split("\\r?\\n");
        for (String part : parts) {
            if (part != null && !part.isEmpty()) {
                result.add(part);
            }
        }
        return result;
    }

    private static String timestamp() {
        // A fresh formatter is built on each call. The literal 'Z' is only accurate because the
        // next line forces the zone to UTC.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        return formatter.format(new Date());
    }
}
