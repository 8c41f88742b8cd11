package ru.obtavel.android;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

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
        AppDiagnosticsLogger.log(context, "link vless://" + uuid + "@node4.provider.example:443?pbk=PUBKEY1&sid=ab12&sni=a.example#x");
        AppDiagnosticsLogger.log(context, "hysteria2 auth: s3cretpass tls password=\"p w\" token=tok123 mtu=1500");

        String tail = AppDiagnosticsLogger.tail(context, 2);
        for (String secret : new String[] {uuid, "PUBKEY1", "ab12", "s3cretpass", "p w", "tok123"}) {
            assertFalse(secret + " leaked: " + tail, tail.contains(secret));
        }
        assertTrue(tail, tail.contains("@node4.provider.example:443?pbk=***&sid=***&sni=a.example#x"));
        assertTrue(tail, tail.contains("auth: *** tls password=*** token=*** mtu=1500"));
    }
}
