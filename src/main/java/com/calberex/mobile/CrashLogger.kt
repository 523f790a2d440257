/*
 * Records crashes and informational messages to logcat and to append-only log files, and can post
 * crash details to a backend over HTTP. init installs a process-wide uncaught-exception handler
 * that passes each crash through logAndReport, then hands it to whatever handler was installed
 * before. logAndReport builds one text report, logs it, writes it through writeToFile, starts a
 * background thread and blocks briefly.
 */
package com.calberex.mobile

import android.content.Context
import android.os.Build
import android.os.Environment
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

object CrashLogger {
    private const val TAG = "AcmeCrashLogger"
    private const val REPORT_URL = "https://acme.example/api/v1/terminal/crash-log"

    fun init(context: Context) {
        // The previous handler is read before it is replaced so the new one can delegate to it;
        // when none was set, the ?. call skips delegation.
        val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            logAndReport(context, "Uncaught Exception in [${thread.name}]", throwable)
            defaultHandler?.uncaughtException(thread, throwable)
        }
        logInfo(context, "CrashLogger initialized on ${Build.MANUFACTURER} ${Build.MODEL} (Android ${Build.VERSION.RELEASE}, SDK ${Build.VERSION.SDK_INT})")
    }

    fun logAndReport(context: Context?, title: String, throwable: Throwable?) {
        // Android returns an empty string for a null throwable, so a null throwable still gives a
        // report, with an empty stack trace and a "null" message line.
        val stackTrace = Log.getStackTraceString(throwable)
        val timestamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
        // trimIndent drops the blank first and last lines of the template, so the report starts at
        // the separator line.
        val message = """
            
            ================== CRASH REPORT ==================
            Timestamp: $timestamp
            Device: ${Build.MANUFACTURER} ${Build.MODEL} (${Build.DEVICE})
            Android Version: ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})
            Error Title: $title
            Message: ${throwable?.message}
            Stack Trace:
            $stackTrace
            ==================================================
            
        """.trimIndent()

        Log.e(TAG, message)
        // With a null context the report still reaches logcat and the background thread, but no
        // file is written.
        if (context != null) {
            writeToFile(context, message)
        }

        // Send crash report to the backend asynchronously
        Thread(DispatchRunnable(title, 0, stackTrace)).start()

        // Short blocking delay after starting the report thread
        try {
            // Holds the calling thread for 1.5 seconds; in init's handler this happens before the
            // previous handler receives the crash, and an interrupt is swallowed.
            Thread.sleep(1500)
        } catch (e: Throwable) {
            // ignore
        }
    }

    fun logInfo(context: Context, message: String) {
        val timestamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
        // The trailing newline keeps consecutive info entries on separate lines in the appended
        // files.
        val formatted = "[$timestamp] INFO: $message\n"
        Log.i(TAG, formatted)
        writeToFile(context, formatted)
    }

    /**
     * Appends the same text to up to three files, each in its own try block, so a failure or a
     * missing directory skips only that target.
     */
    private fun writeToFile(context: Context, message: String) {
        // 1. App-internal storage
        try {
            val internalFile = File(context.filesDir, "acme_crash.log")
            FileOutputStream(internalFile, true).use { os ->
                os.write(message.toByteArray(Charsets.UTF_8))
            }
        } catch (e: Throwable) {
            // ignore
        }

        // 2. App-specific external files directory
        try {
            val externalAppDir = context.getExternalFilesDir(null)
            if (externalAppDir != null) {
                val externalFile = File(externalAppDir, "acme_crash.log")
                FileOutputStream(externalFile, true).use { os ->
                    os.write(message.toByteArray(Charsets.UTF_8))
                }
            }
        } catch (e: Throwable) {
            // ignore
        }

        // 3. App-specific Downloads directory, kept out of the shared folders other apps can read
        try {
            val downloadsDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
            // A null directory skips this target; a missing one is created first, and the write is
            // skipped if creation fails.
            if (downloadsDir != null && (downloadsDir.exists() || downloadsDir.mkdirs())) {
                val downloadsFile = File(downloadsDir, "acme_terminal_crash.log")
                FileOutputStream(downloadsFile, true).use { os ->
                    os.write(message.toByteArray(Charsets.UTF_8))
                }
            }
        } catch (e: Throwable) {
            // ignore
        }
    }

    /**
     * Lets Java callers invoke this as a static method.
     */
    @JvmStatic
    fun sendCrashReport(title: String, stackTrace: String) {
        var connection: HttpURLConnection? = null
        try {
            val deviceInfo = JSONObject().apply {
                put("device", "${Build.MANUFACTURER} ${Build.MODEL} (${Build.PRODUCT})")
                put("android_version", Build.VERSION.RELEASE)
                put("sdk_int", Build.VERSION.SDK_INT)
                put("error_title", title)
                put("stack_trace", stackTrace)
            }

            // The report endpoint can be pointed elsewhere with the crash.report.url system property.
            val url = URL(System.getProperty("crash.report.url") ?: REPORT_URL)
            connection = url.openConnection() as HttpURLConnection
            connection.apply {
                requestMethod = "POST"
                setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                setRequestProperty("Accept", "application/json")
                // Connecting and reading each give up after 5 seconds, which bounds how long the
                // reporting thread can hang.
                connectTimeout = 5000
                readTimeout = 5000
                doOutput = true
            }

            val inputBytes = deviceInfo.toString().toByteArray(Charsets.UTF_8)
            val os = connection.outputStream
            os.write(inputBytes)
            os.flush()
            os.close()

            // Reading the code completes the request; the status is only logged, so a non-2xx
            // reply is not treated as a failure.
            val responseCode = connection.responseCode
            Log.d(TAG, "Crash report sent to server: HTTP $responseCode")
        } catch (e: Throwable) {
            // Any failure, including a malformed override URL or a timeout, is logged here, so
            // this method never throws.
            Log.e(TAG, "Failed to send crash report: ${e.message}")
        } finally {
            try { connection?.disconnect() } catch (e: Throwable) {}
        }
    }
}
