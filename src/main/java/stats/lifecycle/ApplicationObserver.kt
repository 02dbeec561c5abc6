/*
 * Registers itself with the process-wide lifecycle on construction and, on each process start,
 * calls StatsUtils.addDausIfMissing with the application context. Only a weak reference to that
 * context is kept; if it has been cleared, the call is skipped and a debug line is logged instead.
 */
package stats.lifecycle

import android.app.Activity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.pelririx.android.stats.PelririxStats
import com.pelririx.android.stats.StatsUtils
import com.pelririx.android.stats.logging.logd
import com.pelririx.android.stats.logging.loge
import java.lang.ref.WeakReference

internal class ApplicationObserver(activity: Activity) : DefaultLifecycleObserver {
    private val contextRef = WeakReference(activity.applicationContext)

    init {
        // ProcessLifecycleOwner dispatches onStart when the first activity starts after the app
        // was fully in the background, not once per activity.
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
    }

    override fun onStart(owner: LifecycleOwner) {
        super.onStart(owner)
        contextRef.get()?.let { context ->
            try {
                StatsUtils.addDausIfMissing(context)
            } catch (e: Exception) {
                loge(e) { startErrorMessage(e) }
                PelririxStats.sendFirebaseEvent("event_dau_caught")
            }
        } ?: logMissingContext()

    }

    private companion object {
        private fun startErrorMessage(e: Exception) = e.message ?: "ApplicationObserver onStart: exception"
        private fun noContextMessage() = "onStart: no context. Can't send DAU"
        private fun logMissingContext() = logd { noContextMessage() }
    }
}
