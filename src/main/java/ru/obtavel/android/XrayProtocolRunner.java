/*
 * Adapts XrayCoreManager to the ProtocolRunner interface and keeps only the application context.
 * start records the config and ensures the client config file through XrayConfigStorage before
 * starting the process. Every other call goes to the static manager, so all instances see the same
 * process.
 */
package ru.obtavel.android;

import android.content.Context;

public final class XrayProtocolRunner implements ProtocolRunner {

    private final Context appContext;
    private ProtocolRunnerConfig activeConfig = ProtocolRunnerConfig.xray("active");

    public XrayProtocolRunner(Context context) {
        this.appContext = context.getApplicationContext();
    }

    @Override
    public String start(ProtocolRunnerConfig config) throws Exception {
        // A null config falls back to the default "active" Xray config; the SOCKS host and port
        // are reported from it, not from the running process.
        activeConfig = config == null ? ProtocolRunnerConfig.xray("active") : config;
        XrayConfigStorage.ensureConfig(appContext);
        return XrayCoreManager.start(appContext);
    }

    @Override
    public String stop() {
        return XrayCoreManager.stop(appContext);
    }

    @Override
    public boolean isRunning() {
        return XrayCoreManager.isRunning();
    }

    @Override
    public String localSocksHost() {
        return activeConfig.localSocksHost();
    }

    @Override
    public int localSocksPort() {
        return activeConfig.localSocksPort();
    }

    @Override
    public String protocolName() {
        return "xray";
    }

    @Override
    public String safeStatus() {
        return isRunning() ? "running" : "stopped";
    }
}
