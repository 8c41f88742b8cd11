/*
 * Lifecycle contract for a local protocol process exposing a SOCKS host and port.
 */
package ru.obtavel.android;

public interface ProtocolRunner {
    String start(ProtocolRunnerConfig config) throws Exception;
    String stop();
    boolean isRunning();
    String localSocksHost();
    int localSocksPort();
    String protocolName();
    String safeStatus();
}
