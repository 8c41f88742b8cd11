package ru.obtavel.android;

import java.util.regex.Pattern;

/**
 * Masks secrets before text reaches a log: VLESS link credentials, UUIDs, Reality keys and
 * password, auth or token values. Other text is left as it is.
 */
public final class DiagnosticsSanitizer {
    private static final String MASK = "***";
    private static final Pattern VLESS_USER = Pattern.compile("(?i)(vless://)[^@\\s/]+@");
    private static final Pattern UUID = Pattern.compile(
            "(?i)\\b[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}\\b");
    private static final Pattern REALITY_PARAM = Pattern.compile("(?i)([?&](?:pbk|sid)=)[^&#\\s]*");
    private static final Pattern SECRET_VALUE = Pattern.compile(
            "(?i)(\"?\\b(?:password|passwd|auth|token)\"?\\s*[:=]\\s*)(\"[^\"]*\"|'[^']*'|[^\\s,;&}]+)");

    private DiagnosticsSanitizer() {
    }

    public static String mask(String text) {
        if (text == null || text.isEmpty()) {
            return text;
        }
        String out = VLESS_USER.matcher(text).replaceAll("$1" + MASK + "@");
        out = UUID.matcher(out).replaceAll(MASK);
        out = REALITY_PARAM.matcher(out).replaceAll("$1" + MASK);
        return SECRET_VALUE.matcher(out).replaceAll("$1" + MASK);
    }
}
