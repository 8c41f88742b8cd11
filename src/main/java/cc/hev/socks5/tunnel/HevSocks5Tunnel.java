package cc.hev.socks5.tunnel;

import androidx.annotation.NonNull;

import java.io.FileDescriptor;

/**
 * Binding to the hev-socks5-tunnel native library, which moves packets between the TUN device and
 * the SOCKS5 server named in the config. The native start runs the tunnel on its own thread.
 */
public class HevSocks5Tunnel {
	private static final String LIBRARY = "hev-socks5-tunnel";
	private static boolean loaded = false;

	/**
	 * A library that fails to load or to start is reported as a TunnelException, never an Error.
	 */
	public synchronized void startAsync(@NonNull TunnelConfig config, @NonNull FileDescriptor fd) throws TunnelException {
		load();
		int result = nativeStart(config.toYaml(), fd);
		if (result != 0) {
			throw new TunnelException("hev-socks5-tunnel start failed: " + result);
		}
	}

	public synchronized void stop() throws TunnelException {
		load();
		nativeStop();
	}

	private static synchronized void load() throws TunnelException {
		if (loaded) {
			return;
		}
		try {
			System.loadLibrary(LIBRARY);
			loaded = true;
		} catch (Throwable error) {
			throw new TunnelException("Cannot load " + LIBRARY, error);
		}
	}

	private static native int nativeStart(String yaml, FileDescriptor fd);

	private static native void nativeStop();
}
