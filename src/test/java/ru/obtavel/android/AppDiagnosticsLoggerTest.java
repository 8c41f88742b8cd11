/*
 * Runs AppDiagnosticsLogger and VpnBypassApps under Robolectric. It checks that logged text comes
 * back masked, that the log keeps a window of the newest 400 lines, and what the bypass snapshot
 * reports.
 */
package ru.obtavel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppDiagnosticsLoggerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void secretsComeBackMasked() {
        String uuid = "1b0c8f3e-5a2d-4e6f-9a7b-0c1d2e3f4a5b";
        // The UUID sits in the VLESS user part, and pbk and sid carry the Reality key and id; sni
        // is not masked and must survive.
        AppDiagnosticsLogger.log(context, "link vless://" + uuid + "@node4.provider.example:443?pbk=PUBKEY1&sid=ab12&sni=a.example#x");
        // Covers the three secret forms: a colon with a space, a quoted value with "=", and a bare
        // value with "="; mtu is not a secret key.
        AppDiagnosticsLogger.log(context, "hysteria2 auth: s3cretpass tls password=\"p w\" token=tok123 mtu=1500");

        String tail = AppDiagnosticsLogger.tail(context, 2);
        for (String secret : new String[] {uuid, "PUBKEY1", "ab12", "s3cretpass", "p w", "tok123"}) {
            assertFalse(secret + " leaked: " + tail, tail.contains(secret));
        }
        assertTrue(tail, tail.contains("@node4.provider.example:443?pbk=***&sid=***&sni=a.example#x"));
        // The quoted value "p w" is replaced together with its quotes, giving password=***.
        assertTrue(tail, tail.contains("auth: *** tls password=*** token=*** mtu=1500"));
    }

    @Test
    public void keepsTheNewest400LinesAndTailsTheNewestN() {
        for (int i = 1; i <= 405; i++) {
            AppDiagnosticsLogger.log(context, "line " + i);
        }
        AppDiagnosticsLogger.log(context, "   ");
        // A count above what is stored returns every kept line.
        String[] all = AppDiagnosticsLogger.tail(context, 1000).split("\n");
        assertEquals(400, all.length);
        // endsWith is used because each stored line has a prefix before the message.
        assertTrue(all[0].endsWith(" line 6"));
        String[] last = AppDiagnosticsLogger.tail(context, 2).split("\n");
        assertEquals(2, last.length);
        assertTrue(last[0].endsWith(" line 404"));
        assertTrue(last[1].endsWith(" line 405"));
    }

    @Test
    public void bypassSnapshotListsInstalledAndMissingCandidates() throws Exception {
        PackageInfo installed = new PackageInfo();
        installed.packageName = "ru.rzd.pass";
        shadowOf(context.getPackageManager()).installPackage(installed);
        JSONObject snapshot = VpnBypassApps.diagnosticsSnapshot(context);
        // Exactly one candidate is installed, so missing_count is one less than the candidate
        // count, and nothing has been applied because no connect has run.
        assertEquals(VpnBypassApps.DEFAULT_BYPASS_PACKAGES.length, snapshot.getInt("candidate_count"));
        assertFalse(snapshot.getBoolean("applied_once"));
        assertEquals("ru.rzd.pass", snapshot.getJSONArray("installed_matched_packages").getString(0));
        assertEquals(VpnBypassApps.DEFAULT_BYPASS_PACKAGES.length - 1, snapshot.getInt("missing_count"));
        assertEquals(0, snapshot.getInt("applied_count"));
    }
}
