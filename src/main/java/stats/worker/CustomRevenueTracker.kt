/*
 * Records a custom revenue event: it is stored, the revenue callback is invoked, and if the SDK is
 * initialised a stats request is sent on the main dispatcher.
 */
package stats.worker

import com.pelririx.android.stats.PelririxStats
import com.pelririx.android.stats.StatsUtils
import com.pelririx.android.stats.events.Event
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun PelririxStats.trackCustomRevenue(
    event: Event,
    eventName: String,
    eventValue: Double?,
    eventCurrency: String
) {
    StatsUtils.insertEvent(applicationContext, event)
    onCustomRevenueOccurred(eventName, eventValue, eventCurrency)
    if (sdkState == SdkState.INITIALISED) {
        withContext(Dispatchers.Main) {
            StatsUtils.sendStatsRequest(applicationContext)
        }
    }
}
