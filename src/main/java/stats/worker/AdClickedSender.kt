/*
 * Stores an ad-click event and then calls PelririxStats.onAdClicked. It starts an upload only when
 * the SDK state is INITIALISED.
 */
package stats.worker

import com.pelririx.android.stats.PelririxStats
import com.pelririx.android.stats.StatsUtils
import com.pelririx.android.stats.events.Event

internal suspend fun PelririxStats.sendAdClickedEvent(event: Event) {
    StatsUtils.insertEvent(applicationContext, event)
    onAdClicked()
    if (sdkState == SdkState.INITIALISED) StatsUtils.sendStatsRequest(applicationContext)
}
