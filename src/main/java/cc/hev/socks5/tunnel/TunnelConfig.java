/*
 * Holds one fixed set of tunnel, SOCKS5 proxy and tuning settings and renders it as YAML text with
 * three top-level sections: tunnel, socks5 and misc. Callers set values on the nested Builder,
 * whose setters keep the current value when given null, blank or out-of-range input. build then
 * copies every field once into final fields. toYamlString, or its alias toYaml, emits the text;
 * the ipv6, username and password lines appear only when those values are non-empty.
 */
package cc.hev.socks5.tunnel;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class TunnelConfig {
	private final String tunnelName;
	private final int mtu;
	private final boolean multiQueue;
	private final String tunnelIpv4;
	private final String tunnelIpv6;
	private final String socks5Address;
	private final int socks5Port;
	private final String socks5Udp;
	private final String socks5Username;
	private final String socks5Password;
	private final String logLevel;
	private final int taskStackSize;
	private final int tcpBufferSize;

	private TunnelConfig(@NonNull Builder builder) {
		this.tunnelName = builder.tunnelName;
		this.mtu = builder.mtu;
		this.multiQueue = builder.multiQueue;
		this.tunnelIpv4 = builder.tunnelIpv4;
		this.tunnelIpv6 = builder.tunnelIpv6;
		this.socks5Address = builder.socks5Address;
		this.socks5Port = builder.socks5Port;
		this.socks5Udp = builder.socks5Udp;
		this.socks5Username = builder.socks5Username;
		this.socks5Password = builder.socks5Password;
		this.logLevel = builder.logLevel;
		this.taskStackSize = builder.taskStackSize;
		this.tcpBufferSize = builder.tcpBufferSize;
	}

	/**
	 * Builds the text line by line, with two-space indentation under each section key; numbers and
	 * booleans are written bare. ipv6 is skipped when null or whitespace-only, and username and
	 * password when empty, so a default Builder yields none of these keys.
	 */
	@NonNull
	public String toYamlString() {
		String yaml = "tunnel:\n";
		yaml += "  name: " + tunnelName + "\n";
		yaml += "  mtu: " + mtu + "\n";
		yaml += "  multi-queue: " + (multiQueue ? "true" : "false") + "\n";
		yaml += "  ipv4: " + tunnelIpv4 + "\n";
		if (tunnelIpv6 != null && !tunnelIpv6.trim().isEmpty()) {
			yaml += "  ipv6: '" + tunnelIpv6 + "'\n";
		}
		yaml += "socks5:\n";
		yaml += "  address: " + socks5Address + "\n";
		yaml += "  port: " + socks5Port + "\n";
		// udp is written single-quoted, even with the default value, so the output line is udp:
		// 'udp'.
		yaml += "  udp: '" + socks5Udp + "'\n";
		if (socks5Username != null && !socks5Username.isEmpty()) {
			// Credentials go through escapeYaml inside single quotes, so a password of it's
			// becomes 'it''s'.
			yaml += "  username: '" + escapeYaml(socks5Username) + "'\n";
		}
		if (socks5Password != null && !socks5Password.isEmpty()) {
			yaml += "  password: '" + escapeYaml(socks5Password) + "'\n";
		}
		yaml += "misc:\n";
		yaml += "  task-stack-size: " + taskStackSize + "\n";
		yaml += "  tcp-buffer-size: " + tcpBufferSize + "\n";
		yaml += "  log-level: " + logLevel + "\n";
		return yaml;
	}

	@NonNull
	public String toYaml() {
		return toYamlString();
	}

	/**
	 * Doubles each apostrophe, which is how YAML escapes it inside a single-quoted scalar; null
	 * maps to an empty string.
	 */
	@NonNull
	private static String escapeYaml(@Nullable String value) {
		if (value == null) {
			return "";
		}
		return value.replace("'", "''");
	}

	/**
	 * The field initialisers are the defaults used when a setter is never called or rejects its
	 * input; each setter returns this for chaining.
	 */
	public static class Builder {
		private String tunnelName = "tun0";
		private int mtu = 1500;
		private boolean multiQueue = false;
		private String tunnelIpv4 = "10.10.0.2";
		/**
		 * Empty means toYamlString omits the ipv6 line.
		 */
		private String tunnelIpv6 = "";
		private String socks5Address = "127.0.0.1";
		private int socks5Port = 10808;
		private String socks5Udp = "udp";
		private String socks5Username = "";
		private String socks5Password = "";
		private String logLevel = "debug";
		private int taskStackSize = 86016;
		private int tcpBufferSize = 65536;

		/**
		 * Trims the value; null or whitespace-only input keeps the current name rather than
		 * clearing it.
		 */
		@NonNull
		public Builder setTunnelName(@Nullable String tunnelName) {
			if (tunnelName != null && !tunnelName.trim().isEmpty()) {
				this.tunnelName = tunnelName.trim();
			}
			return this;
		}

		@NonNull
		public Builder setMtu(int mtu) {
			if (mtu > 0) {
				this.mtu = mtu;
			}
			return this;
		}

		@NonNull
		public Builder setMultiQueue(boolean multiQueue) {
			this.multiQueue = multiQueue;
			return this;
		}

		@NonNull
		public Builder setTunnelIpv4(@Nullable String tunnelIpv4) {
			if (tunnelIpv4 != null && !tunnelIpv4.trim().isEmpty()) {
				this.tunnelIpv4 = tunnelIpv4.trim();
			}
			return this;
		}

		/**
		 * Unlike most string setters here, null or blank input clears the value to empty, which
		 * removes ipv6 from the output.
		 */
		@NonNull
		public Builder setTunnelIpv6(@Nullable String tunnelIpv6) {
			this.tunnelIpv6 = tunnelIpv6 == null ? "" : tunnelIpv6.trim();
			return this;
		}

		@NonNull
		public Builder setSocks5Address(@Nullable String socks5Address) {
			if (socks5Address != null && !socks5Address.trim().isEmpty()) {
				this.socks5Address = socks5Address.trim();
			}
			return this;
		}

		/**
		 * Accepts only 1 to 65535; 0, a negative number or 70000 leaves the previous port in
		 * place.
		 */
		@NonNull
		public Builder setSocks5Port(int socks5Port) {
			if (socks5Port > 0 && socks5Port <= 65535) {
				this.socks5Port = socks5Port;
			}
			return this;
		}

		@NonNull
		public Builder setSocks5Udp(@Nullable String socks5Udp) {
			if (socks5Udp != null && !socks5Udp.trim().isEmpty()) {
				this.socks5Udp = socks5Udp.trim();
			}
			return this;
		}

		/**
		 * The value is stored untrimmed, so spaces in credentials are kept; null becomes empty,
		 * which drops the key.
		 */
		@NonNull
		public Builder setSocks5Username(@Nullable String socks5Username) {
			this.socks5Username = socks5Username == null ? "" : socks5Username;
			return this;
		}

		@NonNull
		public Builder setSocks5Password(@Nullable String socks5Password) {
			this.socks5Password = socks5Password == null ? "" : socks5Password;
			return this;
		}

		@NonNull
		public Builder setLogLevel(@Nullable String logLevel) {
			if (logLevel != null && !logLevel.trim().isEmpty()) {
				this.logLevel = logLevel.trim();
			}
			return this;
		}

		@NonNull
		public Builder setTaskStackSize(int taskStackSize) {
			if (taskStackSize > 0) {
				this.taskStackSize = taskStackSize;
			}
			return this;
		}

		@NonNull
		public Builder setTcpBufferSize(int tcpBufferSize) {
			if (tcpBufferSize > 0) {
				this.tcpBufferSize = tcpBufferSize;
			}
			return this;
		}

		/**
		 * Each call creates a new TunnelConfig snapshot; later setter calls don't change configs
		 * already built.
		 */
		@NonNull
		public TunnelConfig build() {
			return new TunnelConfig(this);
		}
	}
}
