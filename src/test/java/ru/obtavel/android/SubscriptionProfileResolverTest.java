/*
 * Tests SubscriptionProfileResolver, which reduces a subscription body to exactly one vless
 * profile, given either as plain text or as unpadded Base64. It also fetches that body from a
 * wrapper URL, and only over HTTPS. The fetch test runs a local HttpsServer with a freshly
 * generated self-signed certificate. It installs that certificate's SSL context as the
 * process-wide default so the resolver's HttpsURLConnection accepts the server.
 */
package ru.obtavel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Base64;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionProfileResolverTest {
    private static final String PROFILE = "vless://uuid@203.0.113.7:443?security=reality&sni=node4.provider.example#Node%204%20FI";

    @Test
    public void resolvesOnePlainOrBase64Profile() {
        // A "#" comment line and a trojan line are ignored, so the body still counts as holding a
        // single profile.
        SubscriptionProfileResolver.Result plain = SubscriptionProfileResolver.resolveFromBody("# list\n" + PROFILE + "\ntrojan://x@y:1\n");
        assertEquals(PROFILE, plain.vlessUri);
        assertEquals("plain", plain.encoding);
        assertEquals("node4.provider.example", plain.host);
        assertEquals("Node 4 FI", plain.label);

        // The padding is stripped, so the resolver must accept unpadded Base64 and still report
        // one profile.
        String encoded = Base64.getEncoder().encodeToString(PROFILE.getBytes(StandardCharsets.UTF_8)).replace("=", "");
        SubscriptionProfileResolver.Result base64 = SubscriptionProfileResolver.resolveFromBody(encoded);
        assertEquals("base64", base64.encoding);
        assertEquals(PROFILE, base64.vlessUri);
        assertEquals(1, base64.profileCount);
    }

    @Test
    public void rejectsBodiesWithoutExactlyOneProfile() {
        // Each case pairs an input with the exact message it must produce: whitespace only, only a
        // non-vless line, two identical profiles, Base64 that decodes but holds no profile, and a
        // 17-character run that cannot be decoded.
        String[][] cases = {
                {"  ", "subscription_body_empty"},
                {"trojan://x@y:1", "subscription_profile_missing"},
                {PROFILE + "\n" + PROFILE, "subscription_profile_not_single"},
                {"QUJDREVGR0hJSktMTU5PUFFS", "subscription_decode_no_profile"},
                {"AAAAAAAAAAAAAAAAA", "subscription_decode_failed"},
        };
        for (String[] item : cases) {
            // assertThrows returns the thrown exception, which lets its message be compared
            // directly.
            assertEquals(item[1], assertThrows(IllegalArgumentException.class,
                    () -> SubscriptionProfileResolver.resolveFromBody(item[0])).getMessage());
        }
    }

    @Test
    public void fetchesTheWrapperUrlOverHttps() throws Exception {
        // A plain http URL fails with unsupported_subscription_url rather than a fetch error, so
        // it is rejected by its scheme.
        assertEquals("unsupported_subscription_url", assertThrows(IllegalArgumentException.class,
                () -> SubscriptionProfileResolver.resolveFromWrapperUrl("http://127.0.0.1:9/api/client/subscription/public")).getMessage());

        // The test's own self-signed certificate for 127.0.0.1, trusted by this test alone.
        File dir = Files.createTempDirectory("subscription").toFile();
        File store = new File(dir, "server.p12");
        char[] password = "changeit".toCharArray();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=127.0.0.1",
                "-ext", "SAN=ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12",
                "-keystore", store.getPath(), "-storepass", "changeit").inheritIO().start();
        // A non-zero keytool exit would leave no usable keystore, so the test stops here.
        assertEquals(0, keytool.waitFor());
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The same keystore serves as the trust store, so the client trusts exactly this one
        // certificate.
        trust.init(keyStore);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        // This sets the default for every later HttpsURLConnection in the JVM, including the one
        // the resolver opens.
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());

        // Port 0 lets the system choose a free port, which is read back when the URL is built.
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/api/client/subscription/public", exchange -> {
            // Only the exact query "token=ok" gets the profile with status 200; any other query
            // gets a 404 with "not found".
            boolean known = "token=ok".equals(exchange.getRequestURI().getQuery());
            byte[] body = (known ? PROFILE : "not found").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(known ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            String url = "https://127.0.0.1:" + server.getAddress().getPort() + "/api/client/subscription/public?token=";
            assertEquals(PROFILE, SubscriptionProfileResolver.resolveFromWrapperUrl(url + "ok").vlessUri);
            // A non-200 response surfaces as an IllegalStateException whose message carries the
            // status code.
            assertEquals("subscription_fetch_status_404", assertThrows(IllegalStateException.class,
                    () -> SubscriptionProfileResolver.resolveFromWrapperUrl(url + "other")).getMessage());
        } finally {
            // Stopping in finally keeps a failed assertion from leaving the server bound; 0 means
            // no wait for open exchanges.
            server.stop(0);
        }
    }
}
