/*
 * Tests XrayConfigStorage, which turns a saved vless link into an Xray JSON config file. It tracks
 * selected and active device ids in the "obtavel" shared preferences. It puts rules from a cached
 * routing policy ahead of the default rule, and it decides whether the selected device is locally
 * blocked. Tests write preference keys directly to simulate state set elsewhere, then reread the
 * config file from disk after each ensureConfig call.
 */
package ru.obtavel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class XrayConfigStorageTest {
    /**
     * Reality over xhttp, with an "extra" JSON object percent-encoded in the query;
     * ProtocolRunnerSelectorTest reuses this link and swaps its host.
     */
    static final String LINK = "vless://1b0c8f3e-5a2d-4e6f-9a7b-0c1d2e3f4a5b@node4.provider.example:443"
            + "?security=reality&type=xhttp&pbk=PUB&sid=ab&sni=cdn.example&path=%2Fx"
            + "&extra=%7B%22xPaddingBytes%22%3A%22100-1000%22%2C%22mode%22%3A%22packet-up%22%7D#Node%204";
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Parses the written file and returns its routing.rules array.
     */
    private static JSONArray rules(File config) throws Exception {
        return new JSONObject(read(config))
                .getJSONObject("routing").getJSONArray("rules");
    }

    @Test
    public void cachedRoutingPolicyGoesFirstInTheWrittenConfig() throws Exception {
        File config = XrayConfigStorage.saveDeviceLink(context, 3, LINK);
        // A link alone yields a single rule, which the later checks show is the geoip:private one.
        assertEquals(1, rules(config).length());

        // commit writes synchronously, so the following ensureConfig sees the cached policy.
        context.getSharedPreferences("obtavel", Context.MODE_PRIVATE).edit()
                .putString("routing_policy_cached_json", "{\"mode\":\"direct\",\"domains\":[\"domain:example.ru\"],\"ips\":[]}")
                .commit();
        XrayConfigStorage.ensureConfig(context);
        JSONArray rules = rules(config);
        assertEquals(2, rules.length());
        // With mode "direct", the policy's domains become a rule for the direct outbound placed
        // before the default rule.
        assertEquals("direct", rules.getJSONObject(0).getString("outboundTag"));
        assertEquals("domain:example.ru", rules.getJSONObject(0).getJSONArray("domain").getString(0));
        assertEquals("geoip:private", rules.getJSONObject(1).getJSONArray("ip").getString(0));

        // Mode "off" drops the policy rule even though domains are present, leaving one rule.
        context.getSharedPreferences("obtavel", Context.MODE_PRIVATE).edit()
                .putString("routing_policy_cached_json", "{\"mode\":\"off\",\"domains\":[\"domain:example.ru\"]}")
                .commit();
        XrayConfigStorage.ensureConfig(context);
        assertEquals(1, rules(config).length());
    }

    @Test
    public void savedLinkBecomesTheXrayConfig() throws Exception {
        JSONObject config = new JSONObject(read(XrayConfigStorage.saveDeviceLink(context, 3, LINK)));
        JSONObject inbound = config.getJSONArray("inbounds").getJSONObject(0);
        assertEquals("127.0.0.1", inbound.getString("listen"));
        // The local SOCKS inbound listens on loopback port 10808, the port
        // ProtocolRunnerSelectorTest expects for Xray.
        assertEquals(10808, inbound.getInt("port"));
        JSONObject proxy = config.getJSONArray("outbounds").getJSONObject(0);
        assertEquals("proxy", proxy.getString("tag"));
        JSONObject server = proxy.getJSONObject("settings").getJSONArray("vnext").getJSONObject(0);
        // The server address is the link host, while the sni value feeds both the reality
        // serverName and the xhttp host.
        assertEquals("node4.provider.example", server.getString("address"));
        assertEquals("1b0c8f3e-5a2d-4e6f-9a7b-0c1d2e3f4a5b", server.getJSONArray("users").getJSONObject(0).getString("id"));
        JSONObject stream = proxy.getJSONObject("streamSettings");
        assertEquals("PUB", stream.getJSONObject("realitySettings").getString("publicKey"));
        assertEquals("cdn.example", stream.getJSONObject("realitySettings").getString("serverName"));
        JSONObject xhttp = stream.getJSONObject("xhttpSettings");
        assertEquals("/x", xhttp.getString("path"));
        assertEquals("cdn.example", xhttp.getString("host"));
        // Mode and xPaddingBytes come from the decoded "extra" JSON in the link.
        assertEquals("packet-up", xhttp.getString("mode"));
        assertEquals("100-1000", xhttp.getString("xPaddingBytes"));
        // Saving a link also makes that device the active one.
        assertEquals(3, XrayConfigStorage.getActiveDeviceId(context));
        assertThrows(IllegalArgumentException.class, () -> XrayConfigStorage.saveDeviceLink(context, 4, "trojan://x@y:1"));
    }

    @Test
    public void linkWithoutPortAndWithEncodedSignsInItsName() throws Exception {
        String link = "vless://1b0c8f3e-5a2d-4e6f-9a7b-0c1d2e3f4a5b@node4.provider.example?security=reality#50%25%2B1";
        JSONObject config = new JSONObject(read(XrayConfigStorage.saveDeviceLink(context, 3, link)));
        JSONObject server = config.getJSONArray("outbounds").getJSONObject(0)
                .getJSONObject("settings").getJSONArray("vnext").getJSONObject(0);
        // With no port in the link, the server port defaults to 443.
        assertEquals(443, server.getInt("port"));
        // %25 decodes to "%" and %2B to "+", giving the name "50%+1".
        assertEquals("50%+1", XrayConfigBuilder.parseVlessUri(link).getString("name"));
    }

    @Test
    public void ensureConfigFollowsSelectedThenActiveThenFile() throws Exception {
        // With nothing saved, ensureConfig fails, and so does selecting device 9, which has no
        // link.
        assertThrows(IllegalStateException.class, () -> XrayConfigStorage.ensureConfig(context));
        assertThrows(IllegalStateException.class, () -> XrayConfigStorage.selectDevice(context, 9));

        // Both devices write the same file, so its content shows which device won; selecting
        // device 3 brings back the node4 host.
        File config = XrayConfigStorage.saveDeviceLink(context, 3, LINK);
        XrayConfigStorage.saveDeviceLink(context, 4, LINK.replace("node4.", "node5."));
        XrayConfigStorage.selectDevice(context, 3);
        assertTrue(read(config).contains("node4.provider.example"));

        // An unchanged config is not rewritten.
        assertTrue(config.setLastModified(1_000_000_000L));
        XrayConfigStorage.ensureConfig(context);
        assertEquals(1_000_000_000L, config.lastModified());

        XrayConfigStorage.clearSelectedDeviceId(context);
        // With no selected device, the active_device_id preference decides, here device 4 and its
        // node5 host.
        context.getSharedPreferences("obtavel", Context.MODE_PRIVATE).edit().putInt("active_device_id", 4).commit();
        XrayConfigStorage.ensureConfig(context);
        assertTrue(read(config).contains("node5.provider.example"));

        // With neither a selected nor an active id, ensureConfig falls back to the existing file
        // and returns it.
        context.getSharedPreferences("obtavel", Context.MODE_PRIVATE).edit().remove("active_device_id").commit();
        assertEquals(config, XrayConfigStorage.ensureConfig(context));
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    @Test
    public void selectedDeviceStateDecidesTheLocalBlock() {
        assertFalse(XrayConfigStorage.isSelectedDeviceLocallyBlocked(context));
        // These statuses block regardless of case and surrounding spaces, as " Blocked " shows.
        for (String status : new String[] {"expired", " Blocked ", "disabled", "inactive", "failed"}) {
            XrayConfigStorage.saveSelectedDeviceState(context, 5, true, status, 3, "");
            assertTrue(status, XrayConfigStorage.isSelectedDeviceLocallyBlocked(context));
        }
        XrayConfigStorage.saveSelectedDeviceState(context, 5, false, "active", 3, "");
        // A false second argument blocks even with status "active".
        assertTrue(XrayConfigStorage.isSelectedDeviceLocallyBlocked(context));
        XrayConfigStorage.saveSelectedDeviceState(context, 5, true, "active", 3, "2020-01-01T00:00:00Z");
        // Status "active" with true, 3 and an ISO end time already past also blocks.
        assertTrue(XrayConfigStorage.isSelectedDeviceLocallyBlocked(context));
        // With 0, none of a future end time with an offset, a past time not in ISO form, or an
        // empty end time blocks.
        for (String endsAt : new String[] {"2999-01-01T00:00:00+03:00", "2020-01-01 00:00", ""}) {
            XrayConfigStorage.saveSelectedDeviceState(context, 5, true, "active", 0, endsAt);
            assertFalse(endsAt, XrayConfigStorage.isSelectedDeviceLocallyBlocked(context));
        }
        XrayConfigStorage.saveSelectedDeviceState(context, 5, true, "expired", 0, "");
        // Clearing the selection lifts the block even though the saved status is "expired", and
        // the selected id then reads 0.
        XrayConfigStorage.clearSelectedDeviceId(context);
        assertFalse(XrayConfigStorage.isSelectedDeviceLocallyBlocked(context));
        assertEquals(0, XrayConfigStorage.getSelectedDeviceId(context));
    }
}
