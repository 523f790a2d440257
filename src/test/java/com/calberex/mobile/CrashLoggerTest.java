/*
 * Robolectric tests of the crash logger. An uncaught exception on a worker thread must be reported
 * as JSON to the endpoint named by the crash.report.url property, written to the crash log, and
 * passed to the previously installed default handler. logInfo must append lines to the log in the
 * app's internal and external files directories.
 */
package com.calberex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Environment;

import crashlog.CrashLogServer;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CrashLoggerTest {

    private static String read(File file) throws Exception {
        return Files.readString(file.toPath());
    }

    @Test
    public void uncaughtExceptionIsLoggedReportedAndHandedOn() throws Exception {
        CrashLogServer endpoint = new CrashLogServer();
        // The property and the earlier default handler are set before application.onCreate() runs
        // again, so the handler installed there sees both.
        System.setProperty("crash.report.url", endpoint.url());
        List<Throwable> handedOn = new CopyOnWriteArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> handedOn.add(throwable));
        Application application = RuntimeEnvironment.getApplication();
        application.onCreate();

        IllegalStateException crash = new IllegalStateException("card reader jammed");
        Thread worker = new Thread(() -> {
            throw crash;
        }, "pos-worker");
        worker.start();
        // An uncaught exception handler runs on the dying thread, so join returns after it has
        // run. The report may still be in flight, hence the 15-second poll, which gives null and
        // fails the test if nothing arrives.
        worker.join();

        JSONObject report = endpoint.reports.poll(15, TimeUnit.SECONDS);
        endpoint.stop();
        System.clearProperty("crash.report.url");
        assertEquals("Uncaught Exception in [pos-worker]", report.getString("error_title"));
        assertTrue(report.getString("stack_trace").startsWith("java.lang.IllegalStateException: card reader jammed"));
        assertTrue(report.has("device") && report.has("android_version") && report.has("sdk_int"));
        String log = read(new File(application.getFilesDir(), "acme_crash.log"));
        assertTrue(log.contains("Error Title: Uncaught Exception in [pos-worker]"));
        assertTrue(log.contains("Message: card reader jammed"));
        // The same exception object must reach the handler installed before onCreate.
        assertEquals(List.of(crash), handedOn);
    }

    @Test
    public void logInfoAppendsLinesToTheAppAndExternalFiles() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        CrashLogger.INSTANCE.logInfo(application, "shift opened");
        CrashLogger.INSTANCE.logInfo(application, "shift closed");

        for (File dir : new File[] {application.getFilesDir(), application.getExternalFilesDir(null)}) {
            String log = read(new File(dir, "acme_crash.log"));
            assertTrue(log.contains("INFO: CrashLogger initialized"));
            // Lines end in a newline and keep the order of the logInfo calls.
            assertTrue(log.indexOf("INFO: shift opened\n") < log.indexOf("INFO: shift closed\n"));
        }
        assertTrue(read(new File(application.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
                "acme_terminal_crash.log")).contains("INFO: shift closed\n"));
        // The Downloads copy goes to the app's own external directory, not to the shared public
        // one.
        assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "acme_terminal_crash.log").exists());
    }
}
