package ru.obtavel.android;

import java.net.URI;
import java.net.URLDecoder;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public final class XrayConfigBuilder {
    private XrayConfigBuilder() {
    }

    /**
     * Returns a new sniffing object on each call, so a caller can attach or change it without
     * affecting any other config.
     */
    public static JSONObject buildLocalSocksSniffingConfig() throws Exception {
        JSONObject sniffing = new JSONObject();
        sniffing.put("enabled", true);

        JSONArray destOverride = new JSONArray();
        destOverride.put("http");
        destOverride.put("tls");
        destOverride.put("quic");
        sniffing.put("destOverride", destOverride);
        sniffing.put("routeOnly", true);
        return sniffing;
    }

    public static JSONObject parseVlessUri(String vlessUri) throws Exception {
        if (vlessUri == null || !vlessUri.startsWith("vless://")) {
            throw new IllegalArgumentException("Not a VLESS link");
        }

        URI uri = new URI(vlessUri);
        JSONObject out = new JSONObject();
        out.put("scheme", uri.getScheme());
        out.put("raw", vlessUri);
        out.put("uuid", uri.getUserInfo() == null ? "" : uri.getUserInfo());
        out.put("host", uri.getHost());
        // A link without a port yields -1 here. It is not stored, so buildXrayConfig uses 443.
        if (uri.getPort() != -1) {
            out.put("port", uri.getPort());
        }
        // The raw fragment is decoded once, so an encoded "%" or "+" stays as written.
        String fragment = uri.getRawFragment();
        out.put("name", fragment == null ? "obtaVel" : URLDecoder.decode(fragment, "UTF-8"));

        JSONObject params = new JSONObject();
        String rawQuery = uri.getRawQuery();
        if (rawQuery != null && !rawQuery.isEmpty()) {
            // Example trace: the query "security=reality&&path=%2Fa&flag" gives
            // security="reality", skips the empty pair, sets path="/a", and sets flag="" because
            // it has no "=". A repeated key keeps its last value, since put overwrites the earlier
            // one.
            String[] pairs = rawQuery.split("&");
            for (String pair : pairs) {
                if (pair == null || pair.isEmpty()) {
                    continue;
                }
                // The limit of 2 keeps any later "=" inside the value, so "x=a=b" gives key "x"
                // and value "a=b".
                String[] kv = pair.split("=", 2);
                String key = URLDecoder.decode(kv[0], "UTF-8");
                // URLDecoder turns "+" into a space as well as decoding "%XX" escapes.
                String value = kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "";
                params.put(key, value);
            }
        }
        out.put("params", params);
        return out;
    }

    /**
     * Builds the config with no routing policy, so routing holds only the private-IP direct rule.
     */
    public static JSONObject buildClientConfigFromVless(String vlessUri) throws Exception {
        JSONObject parsed = parseVlessUri(vlessUri);
        return buildXrayConfig(parsed);
    }

    public static JSONObject buildClientConfigFromVless(String vlessUri, RoutingPolicyManager.RoutingPolicy routingPolicy) throws Exception {
        JSONObject parsed = parseVlessUri(vlessUri);
        JSONObject config = buildXrayConfig(parsed);
        applyRoutingPolicy(config, routingPolicy);
        return config;
    }

    /**
     * Reads the fields written by parseVlessUri and falls back to defaults for any that are
     * missing: port 443, security "reality", network "xhttp", path "/", mode "stream-up",
     * fingerprint "chrome" and spiderX "/". getJSONObject throws if "params" is absent, so an
     * input built by hand must include it even when it is empty.
     */
    public static JSONObject buildXrayConfig(JSONObject parsed) throws Exception {
        JSONObject params = parsed.getJSONObject("params");
        String uuid = parsed.optString("uuid", "");
        String host = parsed.optString("host", "");
        int port = parsed.optInt("port", 443);

        String security = params.optString("security", "reality");
        String type = params.optString("type", "xhttp");
        String path = params.optString("path", "/");
        String xhttpHost = params.optString("host", "");
        String mode = params.optString("mode", "stream-up");
        String extra = params.optString("extra", "");

        String sni = params.optString("sni", "");
        String fingerprint = params.optString("fp", "chrome");
        String publicKey = params.optString("pbk", "");
        String shortId = params.optString("sid", "");
        String spiderX = params.optString("spx", "/");

        JSONObject root = new JSONObject();

        JSONObject log = new JSONObject();
        log.put("loglevel", "warning");
        root.put("log", log);

        JSONArray inbounds = new JSONArray();
        JSONObject socksInbound = new JSONObject();
        socksInbound.put("tag", "socks");
        socksInbound.put("listen", "127.0.0.1");
        socksInbound.put("port", ProtocolRunnerConfig.XRAY_SOCKS_PORT);
        socksInbound.put("protocol", "socks");

        JSONObject socksSettings = new JSONObject();
        socksSettings.put("auth", "noauth");
        socksSettings.put("udp", true);
        socksInbound.put("settings", socksSettings);
        socksInbound.put("sniffing", buildLocalSocksSniffingConfig());
        inbounds.put(socksInbound);
        root.put("inbounds", inbounds);

        JSONArray outbounds = new JSONArray();

        JSONObject proxy = new JSONObject();
        proxy.put("tag", "proxy");
        proxy.put("protocol", "vless");

        JSONObject settings = new JSONObject();
        JSONArray vnext = new JSONArray();
        JSONObject server = new JSONObject();
        server.put("address", host);
        server.put("port", port);

        JSONArray users = new JSONArray();
        JSONObject user = new JSONObject();
        user.put("id", uuid);
        user.put("encryption", "none");
        user.put("security", "auto");
        users.put(user);
        server.put("users", users);
        vnext.put(server);
        settings.put("vnext", vnext);
        proxy.put("settings", settings);

        JSONObject streamSettings = new JSONObject();
        streamSettings.put("network", type);
        streamSettings.put("security", security);

        // realitySettings is added whatever the security value is.
        JSONObject realitySettings = new JSONObject();
        realitySettings.put("show", false);
        realitySettings.put("fingerprint", fingerprint);
        realitySettings.put("serverName", sni);
        realitySettings.put("publicKey", publicKey);
        realitySettings.put("shortId", shortId);
        realitySettings.put("spiderX", spiderX);
        streamSettings.put("realitySettings", realitySettings);

        JSONObject xhttpSettings = new JSONObject();
        xhttpSettings.put("path", path);
        xhttpSettings.put("mode", mode);
        // The header host prefers the query's "host" value and falls back to sni; when both are
        // empty, no host key is written.
        if (!xhttpHost.isEmpty()) {
            xhttpSettings.put("host", xhttpHost);
        } else if (!sni.isEmpty()) {
            xhttpSettings.put("host", sni);
        }
        xhttpSettings.put("headers", new JSONObject());

        // Runs after path, mode, host and headers are set, so any of those keys in the extra JSON
        // replaces the value taken from the link.
        flattenExtraIntoXhttpSettings(extra, xhttpSettings);

        streamSettings.put("xhttpSettings", xhttpSettings);
        proxy.put("streamSettings", streamSettings);
        outbounds.put(proxy);

        JSONObject direct = new JSONObject();
        direct.put("tag", "direct");
        direct.put("protocol", "freedom");
        direct.put("settings", new JSONObject());
        outbounds.put(direct);

        JSONObject block = new JSONObject();
        block.put("tag", "block");
        block.put("protocol", "blackhole");
        block.put("settings", new JSONObject());
        outbounds.put(block);

        root.put("outbounds", outbounds);

        // Routing starts with one rule that sends geoip:private addresses to the "direct" tag,
        // which must match the tag of the freedom outbound above.
        JSONObject routing = new JSONObject();
        routing.put("domainStrategy", "AsIs");
        JSONArray rules = new JSONArray();
        JSONObject privateRule = new JSONObject();
        privateRule.put("type", "field");
        JSONArray privateIps = new JSONArray();
        privateIps.put("geoip:private");
        privateRule.put("ip", privateIps);
        privateRule.put("outboundTag", "direct");
        rules.put(privateRule);
        routing.put("rules", rules);
        root.put("routing", routing);

        return root;
    }

    private static void flattenExtraIntoXhttpSettings(String extra, JSONObject xhttpSettings) {
        if (extra == null || extra.trim().isEmpty()) {
            return;
        }
        try {
            // The whole string is parsed before the copy loop starts, so a malformed string adds
            // no keys at all. Values are copied as parsed, including nested objects.
            JSONObject extraJson = new JSONObject(extra);
            Iterator<String> keys = extraJson.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                xhttpSettings.put(key, extraJson.get(key));
            }
        } catch (Exception ignored) {
            // Malformed extra JSON is ignored; the basic settings stay in place.
        }
    }

    /**
     * Leaves the config unchanged when no rule is produced or when the config has no routing
     * object. Otherwise it rebuilds the rules array with the policy rule first and the earlier
     * rules after it in their old order, dropping any null entries.
     */
    private static void applyRoutingPolicy(JSONObject config, RoutingPolicyManager.RoutingPolicy routingPolicy) throws Exception {
        JSONObject routingRule = RoutingPolicyManager.buildXrayDirectRule(routingPolicy);
        if (routingRule == null) {
            return;
        }
        JSONObject routing = config.optJSONObject("routing");
        if (routing == null) {
            return;
        }
        JSONArray oldRules = routing.optJSONArray("rules");
        JSONArray newRules = new JSONArray();
        newRules.put(routingRule);
        if (oldRules != null) {
            for (int i = 0; i < oldRules.length(); i++) {
                Object rule = oldRules.opt(i);
                if (rule != null) {
                    newRules.put(rule);
                }
            }
        }
        routing.put("rules", newRules);
    }
}
