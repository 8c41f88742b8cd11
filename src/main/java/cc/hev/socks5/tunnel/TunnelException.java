/*
 * Checked exception for tunnel failures, carrying a message, an underlying cause, or both.
 */
package cc.hev.socks5.tunnel;

import androidx.annotation.NonNull;

public class TunnelException extends Exception {

	public TunnelException(@NonNull String message) {
		super(message);
	}

	public TunnelException(@NonNull String message, @NonNull Throwable cause) {
		super(message, cause);
	}

	public TunnelException(@NonNull Throwable cause) {
		super(cause);
	}
}
