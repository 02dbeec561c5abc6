/*
 * Reports how many days the app has been installed, once per day bucket, each time the whole app
 * comes to the foreground. Creating the observer registers it with the process lifecycle, so
 * callers only construct it. On each resume it takes the time since first install, maps it to a
 * bucket event, and checks a preferences flag named after that event. A bucket not yet flagged is
 * marked, stored through StatsUtils on an IO coroutine, and sent by name to PelririxStats.
 */
package app.stats.tracking

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager.NameNotFoundException
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.pelririx.android.stats.PelririxStats
import com.pelririx.android.stats.StatsUtils
import com.pelririx.android.stats.events.InternalEventKey
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class DauDayObserver(activity: Activity) : DefaultLifecycleObserver {
    // The application context, so the observer, kept for the whole process, holds no activity
    private val context: Context = activity.applicationContext

    /**
     * ProcessLifecycleOwner calls onResume when the app as a whole enters the foreground, not for
     * each activity; addObserver must run on the main thread.
     */
    init {
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
    }

    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)
        checkInstallTimeAndLogEvents(context)
    }

    private fun checkInstallTimeAndLogEvents(context: Context) {
        // A failed package lookup yields 0, and a clock set before the install time yields a
        // negative value; the positive check below skips logging in both cases.
        val timeSinceInstall = try {
            val packageInfo = context.applicationContext.packageManager.getPackageInfo(
                context.packageName,
                0
            )
            System.currentTimeMillis() - packageInfo.firstInstallTime
        } catch (e: NameNotFoundException) {
            e.printStackTrace()
            0L
        }
        if (timeSinceInstall > 0) {
            // The install day counts as day 1
            val daysSinceInstall = TimeUnit.MILLISECONDS.toDays(timeSinceInstall).toInt() + 1
            // For example, 23 hours gives toDays 0, so day 1; 3 days 5 hours gives 3 + 1 = 4, so
            // the 2–7 bucket; day 31 or later maps to null and nothing is logged.
            val eventToLog = when (daysSinceInstall) {
                1 -> InternalEventKey.APP_DAU_DAY_1
                in 2..7 -> InternalEventKey.APP_DAU_DAY_2_TO_7
                in 8..14 -> InternalEventKey.APP_DAU_DAY_8_TO_14
                in 15..30 -> InternalEventKey.APP_DAU_DAY_15_TO_30
                else -> null
            }
            val prefs = StatsUtils.prefs(context)
            // Each day bucket is reported only once; the flag is stored under the event's name
            if (eventToLog != null && prefs.prefs.getBoolean(eventToLog.name, false).not()) {
                // commit() writes the flag synchronously before the event is sent, so the bucket
                // stays marked even if the later insert fails.
                with(prefs.prefs.edit()) {
                    putBoolean(eventToLog.name, true)
                    commit()
                }
                val event = StatsUtils.makeEvent(eventToLog, null)
                // A fresh scope is created for each event, so the insert is not tied to the
                // observer; the Firebase send below runs at once on the calling thread.
                CoroutineScope(Dispatchers.IO).launch {
                    StatsUtils.insertEvent(context, event)
                }
                PelririxStats.sendFirebaseEvent(eventToLog.name)
            }
        }
    }
}
