/*
 * Runs one Xray child process from the app's native library directory, with its JSON config in app
 * files and its working dir and log under a core subdirectory. start first calls prepare, which
 * copies optional geo data assets and checks the binary. It then spawns the process, pipes its
 * merged output into the log on a daemon thread, and waits a fixed delay to catch an immediate
 * exit. The process handle and thread are static state shared under the class lock by start, stop,
 * isRunning and appendLog, and the log is rotated once it passes about one megabyte.
 */
package ru.obtavel.android;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.SystemClock;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.List;

public final class XrayCoreManager {

    /**
     * Threshold checked before each write; a log above it is moved to a ".1" backup or truncated.
     */
    private static final long MAX_LOG_BYTES = 1000000L;
    private static final String PERF_TAG = "obtavel_perf";
    /**
     * Null before the first start and after stop; a non-null handle whose process has exited
     * counts as not running.
     */
    private static Process xrayProcess;
    private static Thread logThread;

    private XrayCoreManager() {
    }

    public static File getCoreDir(Context context) {
        return new File(context.getFilesDir(), "xray-core");
    }

    public static File getXrayFile(Context context) {
        ApplicationInfo appInfo = context.getApplicationInfo();
        // Resolved from the installed native library directory, not the files dir; prepare rejects
        // it if it is absent, empty or not executable.
        return new File(appInfo.nativeLibraryDir, "libxray.so");
    }

    public static File getConfigFile(Context context) {
        return new File(context.getFilesDir(), "xray-client-config.json");
    }

    public static File getLogFile(Context context) {
        return new File(getCoreDir(context), "xray.log");
    }

    public static synchronized boolean isRunning() {
        return xrayProcess != null && xrayProcess.isAlive();
    }

    /**
     * Not synchronized, and also called by start; throws on the first failed check and otherwise
     * returns a status line with path and size.
     */
    public static String prepare(Context context) throws Exception {
        long prepareStart = SystemClock.elapsedRealtime();
        Log.d(PERF_TAG, "xray_prepare_start");
        try {
            File coreDir = getCoreDir(context);

            if (!coreDir.exists() && !coreDir.mkdirs()) {
                throw new IllegalStateException("Cannot create core dir: " + coreDir.getAbsolutePath());
            }

            // A missing asset is skipped; an existing target file is overwritten on every call.
            copyAssetIfExists(context, "xray/geoip.dat", new File(coreDir, "geoip.dat"));
            copyAssetIfExists(context, "xray/geosite.dat", new File(coreDir, "geosite.dat"));

            File xrayFile = getXrayFile(context);

            if (!xrayFile.exists() || xrayFile.length() <= 0) {
                throw new IllegalStateException("Xray native lib missing: " + xrayFile.getAbsolutePath());
            }

            if (!xrayFile.canExecute()) {
                throw new IllegalStateException("Xray native lib not executable: " + xrayFile.getAbsolutePath());
            }

            return "Xray готов: " + xrayFile.getAbsolutePath() +
                    " (" + xrayFile.length() + " bytes)";
        } finally {
            Log.d(PERF_TAG, "xray_prepare_end duration_ms=" + (SystemClock.elapsedRealtime() - prepareStart));
        }
    }

    public static synchronized String start(Context context) throws Exception {
        long startAt = SystemClock.elapsedRealtime();
        // Runs before the running check, so assets are recopied even when Xray is already up.
        prepare(context);

        if (isRunning()) {
            Log.d(PERF_TAG, "xray_process_start_skipped already_running=true duration_ms=" + (SystemClock.elapsedRealtime() - startAt));
            return "Xray уже запущен.";
        }

        File xrayFile = getXrayFile(context);
        File configFile = getConfigFile(context);
        File coreDir = getCoreDir(context);
        File logFile = getLogFile(context);
        rotateLogIfNeeded(logFile);

        if (!configFile.exists() || configFile.length() <= 0) {
            throw new IllegalStateException("Сначала получите config и нажмите «Скопировать config», чтобы создать xray-client-config.json");
        }

        appendLog(logFile, "\n=== starting xray native lib ===\n");
        appendLog(logFile, "binary=" + xrayFile.getAbsolutePath() + "\n");
        appendLog(logFile, "config=" + configFile.getAbsolutePath() + "\n");
        appendLog(logFile, "workdir=" + coreDir.getAbsolutePath() + "\n");

        ProcessBuilder builder = new ProcessBuilder(
                xrayFile.getAbsolutePath(),
                "run",
                "-config",
                configFile.getAbsolutePath()
        );

        builder.directory(coreDir);
        // Merging stderr into stdout lets the single reader thread drain both; an undrained pipe
        // can fill and block the child.
        builder.redirectErrorStream(true);

        // Xray looks up geoip.dat / geosite.dat in the core dir.
        builder.environment().put("XRAY_LOCATION_ASSET", coreDir.getAbsolutePath());

        long processStart = SystemClock.elapsedRealtime();
        Log.d(PERF_TAG, "xray_process_start_start");
        xrayProcess = builder.start();
        Log.d(PERF_TAG, "xray_process_start_end duration_ms=" + (SystemClock.elapsedRealtime() - processStart));

        // The lambda reads the static field when it runs; any read failure, including the field
        // having been cleared, is written to the log as a thread error.
        logThread = new Thread(() -> {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(xrayProcess.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    appendLog(logFile, line + "\n");
                }
            } catch (Exception e) {
                try {
                    appendLog(logFile, "log thread error: " + e.getMessage() + "\n");
                } catch (Exception ignored) {
                }
            }
        });
        // Daemon so it never holds the runtime open; it ends on its own when the process output
        // closes.
        logThread.setDaemon(true);
        logThread.start();

        long readyWaitStart = SystemClock.elapsedRealtime();
        Log.d(PERF_TAG, "xray_ready_wait_start sleep_ms=1200");
        try {
            // The fixed wait is the only readiness check; an interrupt ends it early without
            // error.
            Thread.sleep(1200);
        } catch (InterruptedException ignored) {
        }
        Log.d(PERF_TAG, "xray_ready_wait_end duration_ms=" + (SystemClock.elapsedRealtime() - readyWaitStart) + " alive=" + xrayProcess.isAlive());

        // Only an early exit is detected; a process still alive after the wait counts as started,
        // and exitValue cannot throw here because the process is dead.
        if (!xrayProcess.isAlive()) {
            int code = xrayProcess.exitValue();
            throw new IllegalStateException("Xray завершился сразу. Код: " + code + ". Лог: " + logFile.getAbsolutePath());
        }

        Log.d(PERF_TAG, "xray_start_end duration_ms=" + (SystemClock.elapsedRealtime() - startAt));
        return "Xray запущен. Лог: " + logFile.getName();
    }

    /**
     * destroy does not wait for exit; the stop marker is appended even when no process existed,
     * and a write failure is returned as text rather than thrown.
     */
    public static synchronized String stop(Context context) {
        try {
            if (xrayProcess != null) {
                xrayProcess.destroy();
                xrayProcess = null;
            }
            appendLog(getLogFile(context), "=== xray stopped ===\n");
            return "Xray остановлен.";
        } catch (Exception e) {
            return "Ошибка остановки Xray: " + e.getMessage();
        }
    }

    public static String getLastLogTail(Context context) {
        try {
            File logFile = getLogFile(context);
            if (!logFile.exists()) {
                return "Лог Xray пока пустой.";
            }
            // Loads the whole file, which rotation keeps near one megabyte.
            List<String> lines = Files.readAllLines(logFile.toPath());
            int start = Math.max(0, lines.size() - 30);
            StringBuilder sb = new StringBuilder();
            for (int i = start; i < lines.size(); i++) {
                sb.append(lines.get(i)).append('\n');
            }
            return sb.toString();
        } catch (Exception e) {
            return "Не удалось прочитать лог: " + e.getMessage();
        }
    }

    private static void copyAssetIfExists(Context context, String assetPath, File targetFile) throws Exception {
        // AssetManager.open signals an absent asset with FileNotFoundException; any other I/O
        // error propagates.
        try (InputStream input = context.getAssets().open(assetPath)) {
            copyStream(input, targetFile);
        } catch (FileNotFoundException ignored) {
        }
    }

    private static void copyStream(InputStream input, File targetFile) throws Exception {
        File parent = targetFile.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new IllegalStateException("Cannot create dir: " + parent.getAbsolutePath());
        }

        try (FileOutputStream output = new FileOutputStream(targetFile, false)) {
            byte[] buffer = new byte[65536];
            int read;
            while ((read = input.read(buffer)) >= 0) {
                output.write(buffer, 0, read);
            }
            output.flush();
        }
    }

    /**
     * Shares the class lock with start and stop, so the log thread's writes wait while start holds
     * it, including during its 1200 ms sleep.
     */
    private static synchronized void appendLog(File file, String text) throws Exception {
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            // The mkdirs result is ignored; if it fails, the FileWriter below throws.
            parent.mkdirs();
        }
        rotateLogIfNeeded(file);
        try (FileWriter writer = new FileWriter(file, true)) {
            writer.write(text);
            writer.flush();
        }
    }

    /**
     * All errors are swallowed, so logging never fails because of rotation; if the old backup
     * cannot be deleted, nothing happens and the log keeps growing.
     */
    private static void rotateLogIfNeeded(File file) {
        try {
            // A file of exactly 1000000 bytes is kept; at 1000001 it is rotated.
            if (file == null || !file.exists() || file.length() <= MAX_LOG_BYTES) return;
            File backup = new File(file.getParentFile(), file.getName() + ".1");
            // Truncate in place only when the old backup is gone but renaming still failed.
            if ((!backup.exists() || backup.delete()) && !file.renameTo(backup)) {
                try (FileWriter writer = new FileWriter(file, false)) {
                    writer.write("=== xray log truncated after size limit ===\n");
                    writer.flush();
                }
            }
        } catch (Exception ignored) {
        }
    }
}
