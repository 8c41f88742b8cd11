package ru.obtavel.android;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The split-routing policy: domains and IPs that go straight out instead of through the proxy. It
 * is cached as JSON in the "obtavel" preferences, for example
 * {"mode":"direct","domains":["domain:example.ru"],"ips":["203.0.113.0/24"]}.
 */
public final class RoutingPolicyManager {
    static final String KEY_CACHED_POLICY = "routing_policy_cached_json";
    private static final String MODE_OFF = "off";

    private RoutingPolicyManager() {
    }

    public static final class Summary {
        public final int totalCount;

        Summary(int totalCount) {
            this.totalCount = totalCount;
        }
    }

    public static final class RoutingPolicy {
        public final String mode;
        public final String reason;
        public final List<String> domains;
        public final List<String> ips;
        public final Summary summary;

        RoutingPolicy(String mode, String reason, List<String> domains, List<String> ips) {
            this.mode = mode;
            this.reason = reason;
            this.domains = Collections.unmodifiableList(domains);
            this.ips = Collections.unmodifiableList(ips);
            this.summary = new Summary(domains.size() + ips.size());
        }
    }

    public static RoutingPolicy disabledPolicy(String reason) {
        return new RoutingPolicy(MODE_OFF, reason, new ArrayList<>(), new ArrayList<>());
    }

    /**
     * No cached policy gives the disabled one. Malformed JSON throws, and the caller keeps its
     * disabled policy.
     */
    public static RoutingPolicy loadCachedPolicy(SharedPreferences prefs) throws Exception {
        String cached = prefs == null ? "" : prefs.getString(KEY_CACHED_POLICY, "");
        if (cached == null || cached.trim().isEmpty()) {
            return disabledPolicy("not_cached");
        }
        JSONObject json = new JSONObject(cached);
        String mode = json.optString("mode", MODE_OFF).trim();
        return new RoutingPolicy(mode.isEmpty() ? MODE_OFF : mode, "cached",
                entries(json.optJSONArray("domains")), entries(json.optJSONArray("ips")));
    }

    public static boolean isPolicyActiveForRouting(RoutingPolicy policy) {
        return policy != null && !MODE_OFF.equalsIgnoreCase(policy.mode) && policy.summary.totalCount > 0;
    }

    /**
     * Xray matches a rule only when all its fields match, so the rule carries one field: the
     * domains when the policy has any, else the IPs. Null when there is nothing to route.
     */
    public static JSONObject buildXrayDirectRule(RoutingPolicy policy) throws Exception {
        if (!isPolicyActiveForRouting(policy)) {
            return null;
        }
        JSONObject rule = new JSONObject();
        rule.put("type", "field");
        if (!policy.domains.isEmpty()) {
            rule.put("domain", new JSONArray(policy.domains));
        } else {
            rule.put("ip", new JSONArray(policy.ips));
        }
        rule.put("outboundTag", "direct");
        return rule;
    }

    private static List<String> entries(JSONArray array) {
        List<String> out = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            String value = array.optString(i, "").trim();
            if (!value.isEmpty()) {
                out.add(value);
            }
        }
        return out;
    }
}
