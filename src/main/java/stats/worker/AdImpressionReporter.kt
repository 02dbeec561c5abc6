/*
 * Reports ad impressions: when the SDK is initialised it first sends a stats request, then, if ad
 * events are enabled, sends one Firebase event per relevant impression event, each carrying the
 * same ad details read from the provider.
 */
package stats.worker

import android.os.Bundle
import com.pelririx.android.stats.PelririxStats
import com.pelririx.android.stats.StatsUtils
import com.pelririx.android.stats.ads.AdImpressionProvider

internal suspend fun PelririxStats.reportAdImpressions(reportAdEvents: Boolean, impressionDataProvider: AdImpressionProvider) {
    // The stats request is sent whenever initialised, regardless of reportAdEvents.
    if (sdkState == SdkState.INITIALISED)
        StatsUtils.sendStatsRequest(applicationContext)
    if (reportAdEvents) {
        val relevantBroadcasts = StatsUtils.getRelevantAdImpressionEvents()
        relevantBroadcasts.forEach {
            // The apply block makes the provider the receiver, so adPlatform, value, currency and
            // the other fields below come from impressionDataProvider, while it still refers to
            // the current entry.
            impressionDataProvider.apply {
                val bundle = Bundle().apply {
                    putString("ad_platform", adPlatform)
                    putString("ad_source", adSource)
                    putString("ad_format", adFormat.name)
                    putString("ad_unit_name", adUnitId)
                    putDouble("value", value)
                    putString("precision", precision)
                    putDouble("av_revenue", value)
                    putString("av_currency", currency)
                    putString("currency", currency)
                    putString("pelririx_source", "stats_sdk")
                    putString("pelririx_version", "1.4.0.293-SNAPSHOT")
                }
                PelririxStats.sendFirebaseEvent(it.key, bundle)
            }

        }
    }
}
