/*
 * Shared last step of event dispatch: the event is stored before the log line and before any
 * upload, and eventName and optionalParams feed only the debug log.
 */
package stats.worker

import android.content.Context
import com.pelririx.android.stats.PelririxStats
import com.pelririx.android.stats.StatsUtils
import com.pelririx.android.stats.events.Event
import com.pelririx.android.stats.events.InternalEventKey
import com.pelririx.android.stats.logging.logd

/**
 * Stores the event; it is uploaded at once unless the caller said otherwise (null counts as at
 * once), and only when initialised.
 */
internal suspend fun PelririxStats.sendEvent(
    context: Context,
    event: Event,
    shouldDispatchImmediately: Boolean?,
    eventName: InternalEventKey,
    optionalParams: Map<String, Any?>?
) {
    StatsUtils.insertEvent(context, event)
    logd { "dispatchEvent: $eventName $optionalParams" }
    // With false the event stays stored until a later upload takes it; the next default dispatch
    // sends both.
    if (shouldDispatchImmediately != false && sdkState == SdkState.INITIALISED) {
        StatsUtils.sendStatsRequest(context)
    }
}
