/*
 * Tracks app sessions, their durations and daily active use from app-level resume and pause. A
 * resume more than ten minutes after the last session start begins a new session: it stores the
 * start time and sets a "started" flag. The next pause clears that flag, then reports the time
 * since the start. On the first such pause per install, it also reports the first-session duration
 * unless AppUpdateChecker says the app was updated. Each resume also reports DAU once per UTC day.
 * All state lives in StatsUtils preferences, so it carries across launches.
 */
package app.stats.tracking

import android.app.Activity
import android.content.Context
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.pelririx.android.stats.PelririxStats
import com.pelririx.android.stats.StatsUtils
import com.pelririx.android.stats.events.InternalEventKey
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import stats.lifecycle.AppUpdateChecker

class SessionObserver(activity: Activity) : DefaultLifecycleObserver {
    // The application context, so the observer, kept for the whole process, holds no activity
    private val context: Context = activity.applicationContext

    init {
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
    }

    companion object {
        // A resume after this much time since the last session start begins a new session
        private val SESSION_TIMEOUT_MS = TimeUnit.MINUTES.toMillis(10)

        /**
         * Params go only into the stored event; Firebase receives just the event name.
         */
        private fun sendEvent(
            context: Context,
            event: InternalEventKey,
            params: Map<String, Long>?
        ) {
            val privateEvent = StatsUtils.makeEvent(event, params)
            CoroutineScope(Dispatchers.IO).launch {
                StatsUtils.insertEvent(context, privateEvent)
            }
            PelririxStats.sendFirebaseEvent(event.name)
        }
    }

    override fun onPause(owner: LifecycleOwner) {
        val statsPrefs = StatsUtils.prefs(context)
        // Only the first pause after a new session start reports a duration. The flag is committed
        // as false first, so a later pause in the same session reports nothing.
        if (statsPrefs.prefs.getBoolean("key_new_app_session_started", false)) {
            with(statsPrefs.prefs.edit()) {
                putBoolean("key_new_app_session_started", false)
                commit()
            }
            // For example, a start at 10:00:00 and a pause at 10:03:30 give 210000 ms.
            val sessionDurationMs = System.currentTimeMillis() - statsPrefs.prefs.getLong(
                "last_app_session_timestamp",
                0
            )
            statsPrefs.setLastAppSessionDuration(sessionDurationMs)
            sendEvent(
                context,
                InternalEventKey.APP_SESSION_DURATION,
                mapOf("duration" to sessionDurationMs)
            )
            // The flag is committed before sending, so this event is reported at most once per
            // install.
            if (!statsPrefs.prefs.getBoolean("FIRST_APP_SESSION_DURATION", false) && !AppUpdateChecker.wasAppUpdated(context)) {
                with(statsPrefs.prefs.edit()) {
                    putBoolean("FIRST_APP_SESSION_DURATION", true)
                    commit()
                }
                sendEvent(
                    context,
                    InternalEventKey.FIRST_APP_SESSION_DURATION,
                    mapOf("duration" to sessionDurationMs)
                )
            }
        }
        super.onPause(owner)
    }

    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)
        val currentTimeMillis = System.currentTimeMillis()
        val statsPrefs = StatsUtils.prefs(context)
        val lastAppSessionTimestampMs = statsPrefs.prefs.getLong("last_app_session_timestamp", 0)
        // On first launch the stored timestamp is 0, so the difference exceeds the timeout and a
        // session starts.
        if (currentTimeMillis - lastAppSessionTimestampMs > SESSION_TIMEOUT_MS) {
            with(statsPrefs.prefs.edit()) {
                putBoolean("key_new_app_session_started", true)
                commit()
            }
            // The timestamp changes only when a new session starts, so resumes within ten minutes
            // keep extending the same session.
            statsPrefs.setLastAppSessionTimestamp(currentTimeMillis)
            sendEvent(context, InternalEventKey.APP_SESSION, null)
        }
        val lastDauDateStr = statsPrefs.prefs.getString("last_app_dau_date", null)
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        sdf.timeZone = TimeZone.getTimeZone("UTC")
        val today = sdf.format(Date())
        // A null stored date on first run differs from any date, so the first resume always
        // reports DAU.
        if (lastDauDateStr != today) {
            statsPrefs.setLastAppDauDate(today)
            sendEvent(context, InternalEventKey.APP_DAU, null)
        }
    }
}
