/*
 * Checks how ProtocolRunnerSelector picks a runner config from stored device data under
 * Robolectric. A saved Xray link gives the xray protocol on local SOCKS port 10808, with a server
 * code the test expects from the link host. A backend Hysteria2 profile saved for the same device
 * takes precedence over that link.
 */
package ru.obtavel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProtocolRunnerSelectorTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Saves LINK for device 3 with its host swapped for the given one, checks the result is still
     * an Xray runner on 10808, and returns its server code.
     */
    private String serverCodeFor(String host) throws Exception {
        XrayConfigStorage.saveDeviceLink(context, 3, XrayConfigStorageTest.LINK.replace("node4.provider.example", host));
        ProtocolRunnerConfig config = ProtocolRunnerSelector.selectConfig(context);
        assertEquals("xray", config.protocolName());
        assertEquals(10808, config.localSocksPort());
        assertTrue(ProtocolRunnerSelector.create(context, config) instanceof XrayProtocolRunner);
        return config.serverCode();
    }

    @Test
    public void xrayServerCodeComesFromTheLinkHost() throws Exception {
        // Even before any link is saved, the selector yields a config, and its server code is
        // "active".
        assertEquals("active", ProtocolRunnerSelector.selectConfig(context).serverCode());
        // "NODE4.other.example" still gives node4-fi, so the code depends on the first host label
        // regardless of case and of the rest of the host.
        assertEquals("node4-fi", serverCodeFor("NODE4.other.example"));
        assertEquals("node5-kz", serverCodeFor("node5.provider.example"));
        // An IP literal host gets no specific code and falls back to "active".
        assertEquals("active", serverCodeFor("203.0.113.9"));
    }

    @Test
    public void backendHysteria2ProfileOfTheSelectedDeviceComesFirst() throws Exception {
        XrayConfigStorage.saveDeviceLink(context, 3, XrayConfigStorageTest.LINK);
        Hysteria2ProfileStorage.saveBackendProfile(context, 3, new JSONObject().put("enabled", true)
                .put("local_socks_port", 10811).put("yaml", "socks5:\n  listen: 127.0.0.1:10811\n"));
        ProtocolRunnerConfig config = ProtocolRunnerSelector.selectConfig(context);
        assertEquals("hysteria2", config.protocolName());
        // The server code is node5-kz although the saved link's host is node4, so the Hysteria2
        // path does not take its code from the link host.
        assertEquals("node5-kz", config.serverCode());
        assertEquals(10811, config.localSocksPort());
        assertTrue(ProtocolRunnerSelector.create(context, config) instanceof Hysteria2ProtocolRunner);

        // Saving a link for device 4 makes that device active, so the device-3 Hysteria2 profile
        // no longer applies and the code comes from the link host again.
        XrayConfigStorage.saveDeviceLink(context, 4, XrayConfigStorageTest.LINK);
        assertEquals("node4-fi", ProtocolRunnerSelector.selectConfig(context).serverCode());
    }
}
