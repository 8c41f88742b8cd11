package stubs;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;

/**
 * Stand-in for the TUN device under Robolectric, registered by tests with
 * {@code @Config(shadows = ShadowVpnServiceBuilder.class)}. Robolectric's VpnService.Builder cannot
 * parse addresses, cannot exclude apps and establishes no interface; this one accepts those calls,
 * records the excluded packages, and establish() opens a temporary file as the interface.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    private static final List<String> disallowedApplications = new ArrayList<>();

    @RealObject
    private VpnService.Builder builder;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        return builder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) {
        synchronized (disallowedApplications) {
            disallowedApplications.add(packageName);
        }
        return builder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        File tun = File.createTempFile("tun", ".dev");
        tun.deleteOnExit();
        return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
    }

    public static List<String> disallowedApplications() {
        synchronized (disallowedApplications) {
            return new ArrayList<>(disallowedApplications);
        }
    }

    @Resetter
    public static void reset() {
        synchronized (disallowedApplications) {
            disallowedApplications.clear();
        }
    }
}
