package ru.obtavel.android;

import static org.junit.Assert.assertEquals;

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
    static final String LINK = "vless://1b0c8f3e-5a2d-4e6f-9a7b-0c1d2e3f4a5b@node4.provider.example:443"
            + "?security=reality&type=xhttp&pbk=PUB&sid=ab&sni=cdn.example&path=%2Fx#Node%204";
    private final Context context = RuntimeEnvironment.getApplication();

    private static JSONArray rules(File config) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(config.toPath()), "UTF-8"))
                .getJSONObject("routing").getJSONArray("rules");
    }

    @Test
    public void cachedRoutingPolicyGoesFirstInTheWrittenConfig() throws Exception {
        File config = XrayConfigStorage.saveDeviceLink(context, 3, LINK);
        assertEquals(1, rules(config).length());

        context.getSharedPreferences("obtavel", Context.MODE_PRIVATE).edit()
                .putString("routing_policy_cached_json", "{\"mode\":\"direct\",\"domains\":[\"domain:example.ru\"],\"ips\":[]}")
                .commit();
        XrayConfigStorage.ensureConfig(context);
        JSONArray rules = rules(config);
        assertEquals(2, rules.length());
        assertEquals("direct", rules.getJSONObject(0).getString("outboundTag"));
        assertEquals("domain:example.ru", rules.getJSONObject(0).getJSONArray("domain").getString(0));
        assertEquals("geoip:private", rules.getJSONObject(1).getJSONArray("ip").getString(0));

        context.getSharedPreferences("obtavel", Context.MODE_PRIVATE).edit()
                .putString("routing_policy_cached_json", "{\"mode\":\"off\",\"domains\":[\"domain:example.ru\"]}")
                .commit();
        XrayConfigStorage.ensureConfig(context);
        assertEquals(1, rules(config).length());
    }
}
