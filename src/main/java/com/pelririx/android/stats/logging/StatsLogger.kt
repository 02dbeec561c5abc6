/*
 * Writes the SDK's debug and error messages to two optional sinks. The first is Logcat, chosen on
 * each call by Log.isLoggable on PelririxStats.TAG; the second is an append-only file set by
 * enableFileWriting. logd and loge are the entry points, and they take a lambda so the message is
 * built only when a sink is on. The file reference is shared volatile state that each call reads
 * once.
 */
package com.pelririx.android.stats.logging

import android.content.Context
import android.util.Log
import com.pelririx.android.stats.PelririxStats
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Debug output goes to Logcat when the tag is loggable at DEBUG
 * (`adb shell setprop log.tag.PelririxStats DEBUG`), and to a file in the app's files folder while
 * file writing is on.
 */
object StatsLogger {

    private const val LOG_FILE_NAME = "pelririx_stats.log"

    @Volatile
    private var logFile: File? = null

    fun isDebugEnabled(): Boolean = Log.isLoggable(PelririxStats.TAG, Log.DEBUG)

    fun enableFileWriting(context: Context, enabled: Boolean) {
        // Disabling drops only the reference; an existing file stays on disk.
        logFile = if (enabled) File(context.filesDir, LOG_FILE_NAME) else null
    }

    fun log(priority: Int, e: Throwable?, buildMessage: () -> String) {
        val debug = isDebugEnabled()
        // Read once so that a concurrent enableFileWriting cannot switch files midway through a
        // call.
        val file = logFile
        if (!debug && file == null) return
        val message = buildMessage()
        if (debug) {
            // Logcat gets the full stack trace, while the file line gets only the throwable's
            // toString.
            Log.println(priority, PelririxStats.TAG, if (e == null) message else "$message\n${Log.getStackTraceString(e)}")
        }
        if (file != null) {
            // A new formatter is made on each call because SimpleDateFormat is not thread-safe;
            // the time is the device's local time.
            val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(Date())
            // Any priority other than ERROR is written as D.
            val level = if (priority == Log.ERROR) "E" else "D"
            // Appends are serialised on the logger object, so concurrent lines from this process
            // do not interleave.
            synchronized(this) {
                file.appendText("$time $level $message${e?.let { " ($it)" } ?: ""}\n")
            }
        }
    }
}

fun logd(message: () -> String) = StatsLogger.log(Log.DEBUG, null, message)

fun loge(e: Throwable? = null, message: () -> String) = StatsLogger.log(Log.ERROR, e, message)
