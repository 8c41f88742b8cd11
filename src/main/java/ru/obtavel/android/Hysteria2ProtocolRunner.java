/*
 * Runs the Hysteria2 client as a child process behind the ProtocolRunner interface. start checks
 * the executable in the native library dir, requires a backend-sourced config whose YAML exposes a
 * loopback socks5 listen address, and launches "client -c <config>". A daemon thread copies the
 * merged output into a size-rotated log, and start waits 1400 ms before failing if the process
 * already exited. The process and log thread are static, so every instance shares them.
 * localSocksHost and localSocksPort report the address parsed from the file, not from the
 * ProtocolRunnerConfig.
 */
package ru.obtavel.android;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.SystemClock;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

public final class Hysteria2ProtocolRunner implements ProtocolRunner {
    private static final String TAG = "Hysteria2ProtocolRunner";
    private static final String PERF_TAG = "obtavel_perf";
    private static final String BINARY_NAME = "libhysteria2.so";
    private static final String CONFIG_NAME = "hysteria2-client.yaml";
    /**
     * When the log exceeds 1000000 bytes, rotateLogIfNeeded moves it to a ".1" backup.
     */
    private static final long MAX_LOG_BYTES = 1_000_000L;

    private final Context appContext;
    private ProtocolRunnerConfig activeConfig = ProtocolRunnerConfig.hysteria2Test();
    /**
     * These start with the default values and are replaced only after a successful validateConfig
     * in start.
     */
    private String resolvedLocalSocksHost = "127.0.0.1";
    private int resolvedLocalSocksPort = ProtocolRunnerConfig.HYSTERIA2_SOCKS_PORT;
    private static Process hysteriaProcess;
    private static Thread logThread;

    public Hysteria2ProtocolRunner(Context context) {
        this.appContext = context.getApplicationContext();
    }

    public static File getCoreDir(Context context) {
        return new File(context.getFilesDir(), "hysteria2-core");
    }

    public static File getBinaryFile(Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        // prepare requires this file to exist, be non-empty and be executable.
        return new File(applicationInfo.nativeLibraryDir, BINARY_NAME);
    }

    /**
     * The config sits directly in filesDir, outside the core dir. Hysteria2ProfileStorage writes
     * it.
     */
    public static File getConfigFile(Context context) {
        return new File(context.getFilesDir(), CONFIG_NAME);
    }

    public static File getLogFile(Context context) {
        return new File(getCoreDir(context), "hysteria2.log");
    }

    @Override
    public synchronized String start(ProtocolRunnerConfig config) throws Exception {
        // A null argument falls back to ProtocolRunnerConfig.hysteria2Test().
        activeConfig = config == null ? ProtocolRunnerConfig.hysteria2Test() : config;
        long started = SystemClock.elapsedRealtime();
        // prepare runs before the running check, so a missing or non-executable binary throws even
        // while a process is alive.
        prepare(appContext);

        // With a process already alive, the new config is not validated and the resolved endpoint
        // keeps its old values.
        if (isRunning()) {
            return "Hysteria2 already running.";
        }

        File binary = getBinaryFile(appContext);
        File configFile = getConfigFile(appContext);
        File coreDir = getCoreDir(appContext);
        File log = getLogFile(appContext);

        // The config is validated before launching. The endpoint fields change only once it
        // passes.
        SocksEndpoint endpoint = validateConfig(configFile, activeConfig);
        resolvedLocalSocksHost = endpoint.host;
        resolvedLocalSocksPort = endpoint.port;
        rotateLogIfNeeded(log);
        appendLog(log, "\n=== starting hysteria2 android runner ===\n");
        appendLog(log, "binary=" + binary.getAbsolutePath() + "\n");
        appendLog(log, "config=" + configFile.getAbsolutePath() + "\n");

        ProcessBuilder builder = new ProcessBuilder(binary.getAbsolutePath(), "client", "-c", configFile.getAbsolutePath());
        builder.directory(coreDir);
        // Stderr is merged into stdout so the single reader thread drains both streams and the
        // child doesn't stall on a full pipe.
        builder.redirectErrorStream(true);
        long processStarted = SystemClock.elapsedRealtime();
        Log.d(PERF_TAG, "hysteria2_process_start_start");
        hysteriaProcess = builder.start();
        Log.d(PERF_TAG, "hysteria2_process_start_end duration_ms=" + (SystemClock.elapsedRealtime() - processStarted));

        // The thread reads until the stream ends when the process exits or is destroyed. It writes
        // each line through DiagnosticsSanitizer.mask and records only the exception class on
        // failure.
        logThread = new Thread(() -> {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(hysteriaProcess.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    appendLog(log, DiagnosticsSanitizer.mask(line) + "\n");
                }
            } catch (Exception error) {
                try {
                    appendLog(log, "log thread error: " + error.getClass().getSimpleName() + "\n");
                } catch (Exception ignored) {
                }
            }
        }, "obtavel-hysteria2-log");
        // As a daemon, the thread does not keep the VM alive.
        logThread.setDaemon(true);
        logThread.start();

        long readyWaitStarted = SystemClock.elapsedRealtime();
        Log.d(PERF_TAG, "hysteria2_ready_wait_start sleep_ms=1400");
        try {
            // A fixed wait with no readiness probe, followed only by an alive check. An interrupt
            // ends the wait early.
            Thread.sleep(1400);
        } catch (InterruptedException ignored) {
        }
        Log.d(PERF_TAG, "hysteria2_ready_wait_end duration_ms=" + (SystemClock.elapsedRealtime() - readyWaitStarted)
                + " alive=" + hysteriaProcess.isAlive());
        if (!hysteriaProcess.isAlive()) {
            // exitValue is only read after isAlive returned false.
            int code = hysteriaProcess.exitValue();
            throw new IllegalStateException("Hysteria2 exited early with code " + code + ". Log: " + log.getAbsolutePath());
        }
        Log.d(PERF_TAG, "hysteria2_start_end duration_ms=" + (SystemClock.elapsedRealtime() - started));
        return "Hysteria2 started. Log: " + log.getName();
    }

    @Override
    public synchronized String stop() {
        try {
            if (hysteriaProcess != null) {
                // After destroy the reference is cleared, and the log thread ends once its read
                // reaches end of stream or fails.
                hysteriaProcess.destroy();
                hysteriaProcess = null;
            }
            // The stop marker is appended even when no process was running.
            appendLog(getLogFile(appContext), "=== hysteria2 stopped ===\n");
            return "Hysteria2 stopped.";
        } catch (Exception error) {
            return "Error stopping Hysteria2: " + error.getClass().getSimpleName();
        }
    }

    @Override
    public synchronized boolean isRunning() {
        return hysteriaProcess != null && hysteriaProcess.isAlive();
    }

    @Override
    public String localSocksHost() {
        return resolvedLocalSocksHost;
    }

    @Override
    public int localSocksPort() {
        return resolvedLocalSocksPort;
    }

    @Override
    public String protocolName() {
        return "hysteria2";
    }

    @Override
    public String safeStatus() {
        // Checks run in a fixed order: config file, then binary, then liveness.
        if (!getConfigFile(appContext).exists()) {
            return "missing_private_config";
        }
        if (!getBinaryFile(appContext).exists()) {
            return "missing_runner_binary";
        }
        return isRunning() ? "running" : "ready";
    }

    private static void prepare(Context context) throws Exception {
        File coreDir = getCoreDir(context);
        if (!coreDir.exists() && !coreDir.mkdirs()) {
            throw new IllegalStateException("Cannot create Hysteria2 core dir: " + coreDir.getAbsolutePath());
        }

        File binary = getBinaryFile(context);
        if (!binary.exists() || binary.length() <= 0) {
            throw new IllegalStateException("Hysteria2 native runner missing: " + binary.getAbsolutePath());
        }
        if (!binary.canExecute()) {
            throw new IllegalStateException("Hysteria2 runner is not executable: " + binary.getAbsolutePath());
        }
    }

    private static SocksEndpoint validateConfig(File config, ProtocolRunnerConfig runnerConfig) throws Exception {
        // Only a "hysteria2" config whose source is "backend" passes. Anything else throws before
        // the file is read.
        if (!isBackendProfile(runnerConfig)) {
            throw new IllegalStateException("Hysteria2 private test runner is disabled in release builds");
        }
        if (!config.exists() || config.length() <= 0) {
            throw new IllegalStateException("Missing private Hysteria2 test config");
        }
        if (config.length() > 64 * 1024) {
            throw new IllegalStateException("Hysteria2 test config is unexpectedly large");
        }

        List<String> lines = Files.readAllLines(config.toPath(), StandardCharsets.UTF_8);
        SocksEndpoint endpoint = findSocksEndpoint(lines);
        if (endpoint == null) {
            throw new IllegalStateException("Hysteria2 config must expose a local SOCKS5 listener");
        }
        if (!"127.0.0.1".equals(endpoint.host) && !"localhost".equals(endpoint.host)) {
            throw new IllegalStateException("Hysteria2 SOCKS5 listener must bind to localhost");
        }
        return endpoint;
    }

    private static boolean isBackendProfile(ProtocolRunnerConfig config) {
        return config != null
                && "hysteria2".equals(config.protocolName())
                && "backend".equals(config.configSource());
    }

    private static final class SocksEndpoint {
        final String host;
        final int port;

        SocksEndpoint(String host, int port) {
            this.host = "localhost".equals(host) ? "127.0.0.1" : host;
            this.port = port;
        }
    }

    // Scans the YAML for a "listen:" entry nested under a "socks5:" block.
    private static SocksEndpoint findSocksEndpoint(List<String> lines) {
        boolean inSocks5 = false;
        int socksIndent = -1;
        for (String rawLine : lines) {
            String line = stripYamlComment(rawLine);
            if (line.trim().isEmpty()) {
                continue;
            }
            int indent = countLeadingSpaces(line);
            String trimmed = line.trim();
            if (trimmed.matches("socks5\\s*:.*")) {
                inSocks5 = true;
                socksIndent = indent;
                continue;
            }
            // A "listen:" line does not close the block even at or left of the socks5 indent, so
            // it is still taken as the SOCKS address.
            if (inSocks5 && indent <= socksIndent && !trimmed.startsWith("listen:")) {
                inSocks5 = false;
            }
            if (inSocks5 && trimmed.startsWith("listen:")) {
                String value = unquote(trimmed.substring("listen:".length()).trim());
                SocksEndpoint endpoint = parseEndpoint(value);
                if (endpoint != null) {
                    return endpoint;
                }
            }
        }
        return null;
    }

    private static SocksEndpoint parseEndpoint(String value) {
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        String trimmed = value.trim();
        int colon = trimmed.lastIndexOf(':');
        if (colon <= 0 || colon >= trimmed.length() - 1) {
            return null;
        }
        String host = trimmed.substring(0, colon).trim();
        String portText = trimmed.substring(colon + 1).trim();
        try {
            int port = Integer.parseInt(portText);
            if (port <= 0 || port > 65535) {
                return null;
            }
            return new SocksEndpoint(host, port);
        } catch (NumberFormatException error) {
            return null;
        }
    }

    private static String stripYamlComment(String line) {
        if (line == null) {
            return "";
        }
        boolean inSingle = false;
        boolean inDouble = false;
        // A '#' inside single or double quotes is kept. For example, listen: "a#b" # note becomes
        // listen: "a#b" followed by a space.
        for (int i = 0; i < line.length(); i++) {
            char ch = line.charAt(i);
            if (ch == '\'' && !inDouble) {
                inSingle = !inSingle;
            } else if (ch == '"' && !inSingle) {
                inDouble = !inDouble;
            } else if (ch == '#' && !inSingle && !inDouble) {
                return line.substring(0, i);
            }
        }
        return line;
    }

    private static int countLeadingSpaces(String line) {
        int count = 0;
        // Only spaces count, so a tab-indented line has indent 0.
        while (count < line.length() && line.charAt(count) == ' ') {
            count++;
        }
        return count;
    }

    private static String unquote(String value) {
        // Null and one-character values are returned unchanged.
        if (value == null || value.length() < 2) {
            return value;
        }
        char first = value.charAt(0);
        char last = value.charAt(value.length() - 1);
        if ((first == '\'' && last == '\'') || (first == '"' && last == '"')) {
            return value.substring(1, value.length() - 1);
        }
        return value;
    }

    /**
     * The static lock serializes writes from the reader thread and from start and stop. Rotation
     * is checked before every write.
     */
    private static synchronized void appendLog(File log, String text) throws Exception {
        File dir = log.getParentFile();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        rotateLogIfNeeded(log);
        try (FileWriter writer = new FileWriter(log, true)) {
            writer.write(text);
            writer.flush();
        }
    }

    private static void rotateLogIfNeeded(File log) {
        try {
            if (log == null || !log.exists() || log.length() <= MAX_LOG_BYTES) {
                return;
            }
            File backup = new File(log.getParentFile(), log.getName() + ".1");
            // If the old backup is absent or deleted, the log is renamed to the backup. If that
            // rename fails, the log is truncated in place with a marker line.
            if ((!backup.exists() || backup.delete()) && !log.renameTo(backup)) {
                try (FileWriter writer = new FileWriter(log, false)) {
                    writer.write("=== hysteria2 log truncated after size limit ===\n");
                    writer.flush();
                }
            }
        } catch (Exception ignored) {
        }
    }

    public static boolean isDebugTestEnabled(Context context) {
        // Returns false for every context.
        return false;
    }
}
