package ru.obtavel.android;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;

public final class SubscriptionProfileResolver {
    /**
     * Both timeouts are in milliseconds and are passed straight to HttpURLConnection.
     */
    private static final int CONNECT_TIMEOUT_MS = 5_000;
    private static final int READ_TIMEOUT_MS = 10_000;
    /**
     * 262,144 bytes; it caps the downloaded body and also the length of text that looksLikeBase64
     * will accept.
     */
    private static final int MAX_BODY_BYTES = 256 * 1024;

    /**
     * profileCount is always 1, because resolveFromBody throws for any other count; encoding is
     * "plain" or "base64", and host or label may be empty.
     */
    public static final class Result {
        public final String vlessUri;
        public final String encoding;
        public final int profileCount;
        public final String host;
        public final String label;

        private Result(String vlessUri, String encoding, int profileCount, String host, String label) {
            this.vlessUri = vlessUri;
            this.encoding = encoding;
            this.profileCount = profileCount;
            this.host = host;
            this.label = label;
        }
    }

    private SubscriptionProfileResolver() {
    }

    /**
     * Requires https, a non-empty host, and at most 4096 characters after trimming. The exact
     * public path passes for any host; otherwise the path must start with /sub/ on one of the two
     * listed hosts. A syntax error makes URI.create throw, which is caught and returns false.
     */
    public static boolean isLikelyWrapperSubscriptionUrl(String subscriptionUrl) {
        if (subscriptionUrl == null) {
            return false;
        }
        String trimmed = subscriptionUrl.trim();
        if (trimmed.isEmpty() || trimmed.length() > 4096) {
            return false;
        }
        try {
            URI uri = URI.create(trimmed);
            String scheme = uri.getScheme() != null ? uri.getScheme().toLowerCase(Locale.ROOT) : "";
            String host = uri.getHost() != null ? uri.getHost().toLowerCase(Locale.ROOT) : "";
            String path = uri.getPath() != null ? uri.getPath() : "";
            if (!"https".equals(scheme) || host.isEmpty()) {
                return false;
            }
            if ("/api/client/subscription/public".equals(path)) {
                return true;
            }
            return path.startsWith("/sub/")
                    && (host.equals("api.provider.example") || host.equals("provider.example"))
                    && !host.equals("panel.provider.example");
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * An unsupported URL is rejected before any network access happens.
     */
    public static Result resolveFromWrapperUrl(String subscriptionUrl) throws Exception {
        if (!isLikelyWrapperSubscriptionUrl(subscriptionUrl)) {
            throw new IllegalArgumentException("unsupported_subscription_url");
        }
        return resolveFromBody(fetchBody(subscriptionUrl));
    }

    public static Result resolveFromBody(String body) {
        DecodedBody decoded = decodeBody(body);
        List<String> entries = extractVlessEntries(decoded.body);
        if (entries.isEmpty()) {
            throw new IllegalArgumentException("subscription_profile_missing");
        }
        if (entries.size() > 1) {
            throw new IllegalArgumentException("subscription_profile_not_single");
        }
        String profile = entries.get(0);
        return new Result(profile, decoded.encoding, entries.size(), extractHost(profile), extractLabel(profile));
    }

    public static String extractHostFromProfile(String profile) {
        if (profile == null || !profile.trim().toLowerCase(Locale.ROOT).startsWith("vless://")) {
            return "";
        }
        return extractHost(profile.trim());
    }

    private static String fetchBody(String subscriptionUrl) throws Exception {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(subscriptionUrl).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            // With redirects off, a 3xx reply fails the 2xx check below, e.g. as
            // subscription_fetch_status_302.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Accept", "text/plain,*/*;q=0.1");
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                throw new IllegalStateException("subscription_fetch_status_" + status);
            }
            try (InputStream stream = connection.getInputStream()) {
                return readLimited(stream);
            }
        } finally {
            // The finally block runs on both the success path and the exception path, so the
            // connection is disconnected either way.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The running total is checked before writing: 32 full 8192-byte reads reach exactly 262,144
     * and pass, but one more byte throws. The collected bytes are decoded as UTF-8.
     */
    private static String readLimited(InputStream stream) throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int total = 0;
        int read;
        while ((read = stream.read(buffer)) >= 0) {
            total += read;
            if (total > MAX_BODY_BYTES) {
                throw new IllegalStateException("subscription_body_too_large");
            }
            output.write(buffer, 0, read);
        }
        return output.toString(StandardCharsets.UTF_8.name());
    }

    private static DecodedBody decodeBody(String raw) {
        String trimmed = raw != null ? raw.trim() : "";
        if (trimmed.isEmpty()) {
            throw new IllegalArgumentException("subscription_body_empty");
        }
        if (trimmed.toLowerCase(Locale.ROOT).contains("vless://")) {
            return new DecodedBody(trimmed, "plain");
        }
        // Non-base64 text is passed on as plain, and extractVlessEntries then finds no profiles in
        // it.
        if (!looksLikeBase64(trimmed)) {
            return new DecodedBody(trimmed, "plain");
        }
        String compact = trimmed.replaceAll("\\s+", "");
        // Restore missing base64 padding.
        int rem = compact.length() % 4;
        if (rem != 0) {
            // Example: 18 characters gives rem 2, so "==" is appended to make 20.
            compact = compact + "====".substring(rem);
        }
        String body;
        try {
            // The basic decoder does not accept line separators, which is why whitespace was
            // removed above.
            byte[] decoded = Base64.getDecoder().decode(compact);
            body = new String(decoded, StandardCharsets.UTF_8).trim();
        } catch (IllegalArgumentException ignored) {
            throw new IllegalArgumentException("subscription_decode_failed");
        }
        if (!body.toLowerCase(Locale.ROOT).contains("vless://")) {
            throw new IllegalArgumentException("subscription_decode_no_profile");
        }
        return new DecodedBody(body, "base64");
    }

    /**
     * After whitespace is stripped, the text must be 16 to 262,144 characters of the standard
     * alphabet, with up to two trailing '='; the URL-safe '-' and '_' fail this test.
     */
    private static boolean looksLikeBase64(String value) {
        String compact = value.replaceAll("\\s+", "");
        return compact.length() >= 16 && compact.length() <= MAX_BODY_BYTES && compact.matches("^[A-Za-z0-9+/]+={0,2}$");
    }

    private static List<String> extractVlessEntries(String body) {
        List<String> result = new ArrayList<>();
        if (body == null || body.trim().isEmpty()) {
            return result;
        }
        for (String line : body.split("\\R")) {
            String trimmed = line != null ? line.trim() : "";
            if (trimmed.toLowerCase(Locale.ROOT).startsWith("vless://")) {
                result.add(trimmed);
            }
        }
        return result;
    }

    private static String extractHost(String vlessUri) {
        try {
            URI uri = URI.create(vlessUri);
            String host = uri.getHost() != null ? uri.getHost().toLowerCase(Locale.ROOT) : "";
            // sni is preferred; the host parameter is used only when sni fails the firstHostLike
            // test.
            String sni = firstHostLike(queryParam(uri, "sni"), queryParam(uri, "host"));
            // Use the sni/host parameter only when the server host is missing or an IP literal.
            return !sni.isEmpty() && (host.isEmpty() || isIpLiteral(host)) ? sni : host;
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Matches the exact key prefix in the raw query, and the first match wins. The value is
     * URL-decoded, trimmed and lowercased; an empty value gives "".
     */
    private static String queryParam(URI uri, String key) {
        String query = uri.getRawQuery();
        if (query == null || query.isEmpty() || key == null || key.isEmpty()) {
            return "";
        }
        String prefix = key + "=";
        for (String part : query.split("&")) {
            if (part != null && part.startsWith(prefix)) {
                return decodeComponent(part.substring(prefix.length())).trim().toLowerCase(Locale.ROOT);
            }
        }
        return "";
    }

    /**
     * URLDecoder also turns '+' into a space; a malformed % escape throws and gives "".
     */
    private static String decodeComponent(String value) {
        try {
            return URLDecoder.decode(value == null ? "" : value, StandardCharsets.UTF_8.name());
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Takes the first value that is 3 to 255 characters long, contains a dot and uses only
     * [a-z0-9.-]; "localhost" is rejected because it has no dot.
     */
    private static String firstHostLike(String... values) {
        if (values == null) {
            return "";
        }
        for (String value : values) {
            String trimmed = value != null ? value.trim().toLowerCase(Locale.ROOT) : "";
            if (trimmed.length() <= 2 || trimmed.length() > 255) {
                continue;
            }
            if (trimmed.contains(".") && trimmed.matches("^[a-z0-9.-]+$")) {
                return trimmed;
            }
        }
        return "";
    }

    private static boolean isIpLiteral(String value) {
        return value != null && (value.matches("^\\d{1,3}(\\.\\d{1,3}){3}$") || value.contains(":"));
    }

    /**
     * The label is the URL-decoded, trimmed fragment, e.g. #My%20Server becomes "My Server"; a
     * missing fragment or a parse error gives "".
     */
    private static String extractLabel(String vlessUri) {
        try {
            String fragment = URI.create(vlessUri).getRawFragment();
            if (fragment == null || fragment.trim().isEmpty()) {
                return "";
            }
            return URLDecoder.decode(fragment, StandardCharsets.UTF_8.name()).trim();
        } catch (Exception ignored) {
            return "";
        }
    }

    private static final class DecodedBody {
        final String body;
        final String encoding;

        DecodedBody(String body, String encoding) {
            this.body = body;
            this.encoding = encoding;
        }
    }
}
