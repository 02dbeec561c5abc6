/*
 * Stores an ad-viewed event and runs onAdViewed, then uploads at once only when initialised;
 * otherwise the event stays stored for a later upload.
 */
package stats.worker

import com.pelririx.android.stats.PelririxStats
import com.pelririx.android.stats.StatsUtils
import com.pelririx.android.stats.events.Event

internal suspend fun PelririxStats.sendAdViewedEvent(event: Event) {
    StatsUtils.insertEvent(applicationContext, event)
    onAdViewed()
    if (sdkState == SdkState.INITIALISED) StatsUtils.sendStatsRequest(applicationContext)
}
