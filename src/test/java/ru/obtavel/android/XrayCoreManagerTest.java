package ru.obtavel.android;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class XrayCoreManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // Manager state is static, so stopping here keeps a running core from one test out of the
        // next.
        XrayCoreManager.stop(context);
    }

    /**
     * Puts a libxray.so with the given shell body into a fresh native library dir.
     */
    private File installCore(String script) throws Exception {
        File dir = Files.createTempDirectory("native").toFile();
        // Mutating the shared application info redirects where XrayCoreManager looks for the core.
        context.getApplicationInfo().nativeLibraryDir = dir.getPath();
        File core = new File(dir, "libxray.so");
        // Null leaves the file absent so the missing-library case can be tested.
        if (script != null) {
            // Files.write creates the file without execute permission; callers grant it when
            // needed.
            Files.write(core.toPath(), ("#!/bin/sh\n" + script + "\n").getBytes(StandardCharsets.UTF_8));
        }
        return core;
    }

    /**
     * The reader thread writes the core's output once start has let go of the lock.
     */
    private void assertLogShows(String expected) throws Exception {
        // Polls up to 40 times at 50 ms, about two seconds, before giving up.
        for (int i = 0; i < 40 && !XrayCoreManager.getLastLogTail(context).contains(expected); i++) {
            Thread.sleep(50);
        }
        // The log tail is the failure message, so a failing run shows what was actually written.
        assertTrue(XrayCoreManager.getLastLogTail(context), XrayCoreManager.getLastLogTail(context).contains(expected));
    }

    @Test
    public void prepareAndStartReportWhatIsMissing() throws Exception {
        File core = installCore(null);
        // Messages are checked by prefix only: first no file, then a file that is not executable,
        // then ready once it is.
        assertTrue(assertThrows(IllegalStateException.class,
                () -> XrayCoreManager.prepare(context)).getMessage().startsWith("Xray native lib missing"));
        core = installCore("exit 0");
        assertTrue(assertThrows(IllegalStateException.class,
                () -> XrayCoreManager.prepare(context)).getMessage().startsWith("Xray native lib not executable"));
        assertTrue(core.setExecutable(true));
        assertTrue(XrayCoreManager.prepare(context).startsWith("Xray готов"));

        // Without a config file, start refuses before launching anything.
        XrayCoreManager.getConfigFile(context).delete();
        assertTrue(assertThrows(IllegalStateException.class,
                () -> XrayCoreManager.start(context)).getMessage().startsWith("Сначала получите config"));
    }

    @Test
    public void earlyExitIsReportedWithItsCodeAndLog() throws Exception {
        // The script echoes its arguments and exits with 3, which start must report as an
        // immediate exit with that code.
        assertTrue(installCore("echo \"core args: $*\"\nexit 3").setExecutable(true));
        Files.write(XrayCoreManager.getConfigFile(context).toPath(), "{}".getBytes(StandardCharsets.UTF_8));
        assertTrue(assertThrows(IllegalStateException.class,
                () -> XrayCoreManager.start(context)).getMessage().startsWith("Xray завершился сразу. Код: 3."));
        assertFalse(XrayCoreManager.isRunning());
        // The echoed arguments confirm the command line is run -config followed by the config
        // path.
        assertLogShows("core args: run -config " + XrayCoreManager.getConfigFile(context).getPath());
    }

    @Test
    public void runningCoreIsStoppedAndItsLogRotated() throws Exception {
        // exec replaces the shell with sleep, so the process stays alive after printing.
        assertTrue(installCore("echo serving\nexec sleep 30").setExecutable(true));
        Files.write(XrayCoreManager.getConfigFile(context).toPath(), "{}".getBytes(StandardCharsets.UTF_8));
        File log = XrayCoreManager.getLogFile(context);
        log.getParentFile().mkdirs();
        try (RandomAccessFile big = new RandomAccessFile(log, "rw")) {
            // A log of 1,000,001 bytes must be moved to xray.log.1 when start runs, and a new,
            // small log started.
            big.setLength(1_000_001L);
        }
        assertTrue(XrayCoreManager.start(context).startsWith("Xray запущен"));
        assertTrue(XrayCoreManager.isRunning());
        assertTrue(new File(log.getParentFile(), "xray.log.1").length() > 1_000_000L);
        assertTrue(log.length() < 1_000_000L);
        assertLogShows("serving");

        XrayCoreManager.stop(context);
        assertFalse(XrayCoreManager.isRunning());
        // Stopping appends a marker line at the end of the log.
        assertTrue(XrayCoreManager.getLastLogTail(context).endsWith("=== xray stopped ===\n"));
    }
}
