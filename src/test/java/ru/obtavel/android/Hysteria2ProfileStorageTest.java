/*
 * Tests Hysteria2ProfileStorage under Robolectric. A backend profile is tied to one device id and
 * written to Hysteria2ProtocolRunner's config file. Saving a blank or disabled profile deletes
 * that file, and oversized YAML or a foreign socks host is refused. The refresh-before-connect
 * check follows the device id and a ten-minute age.
 */
package ru.obtavel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Hysteria2ProfileStorageTest {
    /**
     * The listen line is where the stored config takes its local SOCKS port, here 10809.
     */
    private static final String YAML = "server: hy.provider.example:443\nsocks5:\n  listen: 127.0.0.1:10809\n";
    private final Context context = RuntimeEnvironment.getApplication();

    private static JSONObject profile(String yaml) throws Exception {
        // The server code "kz node/1" comes back as "kz_node_1", so the space and the slash each
        // become an underscore.
        return new JSONObject().put("enabled", true).put("yaml", yaml).put("server_code", "kz node/1");
    }

    @Test
    public void savedProfileServesOnlyTheSelectedDevice() throws Exception {
        // The device id passed to saveBackendProfile must match the selected one for the config to
        // be returned.
        XrayConfigStorage.setSelectedDeviceId(context, 3);
        assertTrue(Hysteria2ProfileStorage.saveBackendProfile(context, 3, profile(YAML)));
        File yaml = Hysteria2ProtocolRunner.getConfigFile(context);
        // The YAML is written to the file byte for byte.
        assertEquals(YAML, new String(Files.readAllBytes(yaml.toPath()), "UTF-8"));
        ProtocolRunnerConfig config = Hysteria2ProfileStorage.backendConfigForSelectedDevice(context);
        assertEquals("hysteria2", config.protocolName());
        assertEquals("kz_node_1", config.serverCode());
        assertEquals(10809, config.localSocksPort());
        assertEquals("backend", config.configSource());

        // Selecting another device hides the profile without deleting the file.
        XrayConfigStorage.setSelectedDeviceId(context, 4);
        assertNull(Hysteria2ProfileStorage.backendConfigForSelectedDevice(context));

        // A blank YAML returns false and also removes the file saved earlier, so reselecting
        // device 3 finds no config.
        assertFalse(Hysteria2ProfileStorage.saveBackendProfile(context, 3, profile("  ")));
        assertFalse(yaml.exists());
        XrayConfigStorage.setSelectedDeviceId(context, 3);
        assertNull(Hysteria2ProfileStorage.backendConfigForSelectedDevice(context));

        assertTrue(Hysteria2ProfileStorage.saveBackendProfile(context, 3, profile(YAML)));
        // A profile with enabled false is refused in the same way and removes the file as well.
        assertFalse(Hysteria2ProfileStorage.saveBackendProfile(context, 3, profile(YAML).put("enabled", false)));
        assertFalse(yaml.exists());
    }

    @Test
    public void oversizedYamlAndForeignHostAreRefused() throws Exception {
        StringBuilder large = new StringBuilder(YAML);
        // The loop stops at the first length above 65536, so the YAML is just over the 64 KiB
        // limit.
        while (large.length() <= 64 * 1024) {
            large.append("# padding\n");
        }
        assertThrows(IllegalArgumentException.class,
                () -> Hysteria2ProfileStorage.saveBackendProfile(context, 3, profile(large.toString())));
        assertThrows(IllegalArgumentException.class, () -> Hysteria2ProfileStorage.saveBackendProfile(
                context, 3, profile(YAML).put("local_socks_host", "0.0.0.0")));
    }

    @Test
    public void refreshIsDueForAnotherDeviceOrAfterTenMinutes() throws Exception {
        // Robolectric starts each test with empty preferences, so with no profile saved a refresh
        // is due.
        assertTrue(Hysteria2ProfileStorage.shouldRefreshBeforeConnect(context, 3));
        Hysteria2ProfileStorage.saveBackendProfile(context, 3, profile(YAML));
        assertFalse(Hysteria2ProfileStorage.shouldRefreshBeforeConnect(context, 3));
        assertTrue(Hysteria2ProfileStorage.shouldRefreshBeforeConnect(context, 4));

        // Moving the last check back 11 minutes puts it past the ten-minute window.
        context.getSharedPreferences("obtavel", Context.MODE_PRIVATE).edit()
                .putLong("hysteria2_last_checked_at", System.currentTimeMillis() - 11 * 60 * 1000L).commit();
        assertTrue(Hysteria2ProfileStorage.shouldRefreshBeforeConnect(context, 3));
        // Marking the profile checked stores a fresh time, so no refresh is due again.
        Hysteria2ProfileStorage.markBackendProfileChecked(context, 3, "test");
        assertFalse(Hysteria2ProfileStorage.shouldRefreshBeforeConnect(context, 3));

        Hysteria2ProfileStorage.clearBackendProfile(context, "test");
        // After clearing the profile a refresh is due, as it was at the start.
        assertTrue(Hysteria2ProfileStorage.shouldRefreshBeforeConnect(context, 3));
    }
}
