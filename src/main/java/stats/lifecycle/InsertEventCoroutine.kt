/*
 * Suspending wrapper that hands an event and its activity straight to StatsUtils.insertEvent.
 */
package stats.lifecycle

import android.app.Activity
import com.pelririx.android.stats.StatsUtils
import com.pelririx.android.stats.events.Event

internal suspend fun insertEvent(
    activity: Activity,
    event: Event
) {
    StatsUtils.insertEvent(activity, event)
}
