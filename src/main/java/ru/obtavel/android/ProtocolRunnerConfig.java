/*
 * Describes one local proxy run: protocol, server code, local SOCKS host and port, and where the
 * config came from. Instances are built only through the Builder, and the constructor normalises
 * every string with safe, so null or blank values take a default and other text is reduced to a
 * fixed character set. The static factories preset values for xray, for a fixed hysteria2 test
 * run, and for hysteria2 settings supplied by a backend.
 */
package ru.obtavel.android;

public final class ProtocolRunnerConfig {
    public static final int XRAY_SOCKS_PORT = 10808;
    public static final int HYSTERIA2_SOCKS_PORT = 10809;

    private final String protocolName;
    private final String serverCode;
    private final String localSocksHost;
    private final int localSocksPort;
    private final String configSource;

    private ProtocolRunnerConfig(Builder builder) {
        protocolName = safe(builder.protocolName, "xray");
        serverCode = safe(builder.serverCode, "active");
        localSocksHost = safe(builder.localSocksHost, "127.0.0.1");
        // A zero or negative port always falls back to the xray port, even for hysteria2; for
        // example, hysteria2Backend with port 0 ends up on 10808, not 10809.
        localSocksPort = builder.localSocksPort > 0 ? builder.localSocksPort : XRAY_SOCKS_PORT;
        configSource = safe(builder.configSource, "saved_profile");
    }

    /**
     * A null or blank serverCode becomes "active" in the constructor.
     */
    public static ProtocolRunnerConfig xray(String serverCode) {
        return new Builder()
                .setProtocolName("xray")
                .setServerCode(serverCode)
                .setLocalSocksHost("127.0.0.1")
                .setLocalSocksPort(XRAY_SOCKS_PORT)
                .setConfigSource("saved_profile")
                .build();
    }

    public static ProtocolRunnerConfig hysteria2Test() {
        return new Builder()
                .setProtocolName("hysteria2")
                .setServerCode("node4-fi")
                .setLocalSocksHost("127.0.0.1")
                .setLocalSocksPort(HYSTERIA2_SOCKS_PORT)
                .setConfigSource("private_test")
                .build();
    }

    public static ProtocolRunnerConfig hysteria2Backend(
            String serverCode,
            String localSocksHost,
            int localSocksPort,
            String configSource
    ) {
        return new Builder()
                .setProtocolName("hysteria2")
                .setServerCode(serverCode)
                .setLocalSocksHost(localSocksHost)
                .setLocalSocksPort(localSocksPort)
                .setConfigSource(configSource == null || configSource.trim().length() <= 0 ? "backend" : configSource)
                .build();
    }

    public String protocolName() {
        return protocolName;
    }

    public String serverCode() {
        return serverCode;
    }

    public String localSocksHost() {
        return localSocksHost;
    }

    public int localSocksPort() {
        return localSocksPort;
    }

    public String configSource() {
        return configSource;
    }

    /**
     * Both parts have already passed through safe, so the only character outside letters, digits,
     * dot, underscore and hyphen is the slash separator.
     */
    public String safeLabel() {
        return serverCode + "/" + protocolName;
    }

    /**
     * Trims the value and returns the fallback for null or blank input. It then turns every
     * character outside letters, digits, dot, underscore and hyphen into an underscore, so " my
     * host:1 " becomes "my_host_1". This also applies to localSocksHost, where an IPv4 address
     * passes unchanged.
     */
    private static String safe(String value, String fallback) {
        String trimmed = value == null ? "" : value.trim();
        if (trimmed.isEmpty()) {
            return fallback;
        }
        return trimmed.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    /**
     * Unset fields stay null or 0, which leaves each value to the constructor's defaults.
     */
    public static final class Builder {
        private String protocolName;
        private String serverCode;
        private String localSocksHost;
        private int localSocksPort;
        private String configSource;

        public Builder setProtocolName(String protocolName) {
            this.protocolName = protocolName;
            return this;
        }

        public Builder setServerCode(String serverCode) {
            this.serverCode = serverCode;
            return this;
        }

        public Builder setLocalSocksHost(String localSocksHost) {
            this.localSocksHost = localSocksHost;
            return this;
        }

        public Builder setLocalSocksPort(int localSocksPort) {
            this.localSocksPort = localSocksPort;
            return this;
        }

        public Builder setConfigSource(String configSource) {
            this.configSource = configSource;
            return this;
        }

        public ProtocolRunnerConfig build() {
            return new ProtocolRunnerConfig(this);
        }
    }
}
