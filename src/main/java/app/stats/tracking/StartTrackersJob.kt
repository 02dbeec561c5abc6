/*
 * Starts the trackers. SessionObserver and DauDayObserver register themselves, so the instances
 * are not kept.
 */
package app.stats.tracking

import android.app.Activity
import stats.lifecycle.ApplicationObserver

internal fun startTrackers(activity: Activity) {
    ApplicationObserver(activity)
    SessionObserver(activity)
    DauDayObserver(activity)
}
