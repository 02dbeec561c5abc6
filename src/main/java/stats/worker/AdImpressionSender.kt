/*
 * Turns an ad impression into a stored AD_IMPRESSION event and passes the same provider on for
 * reporting. Each provider field maps to one event param, and adFormat is stored by its enum name,
 * so BANNER becomes "BANNER".
 */
package stats.worker

import com.pelririx.android.stats.PelririxStats
import com.pelririx.android.stats.StatsUtils
import com.pelririx.android.stats.ads.AdImpressionProvider
import com.pelririx.android.stats.events.InternalEventKey

/**
 * Stores the AD_IMPRESSION event, then reportAdImpressions uploads it and sends the Firebase
 * events.
 */
internal suspend fun PelririxStats.sendAdImpressionEvent(adImpressionProvider: AdImpressionProvider) {
    val event = adImpressionProvider.run {
        StatsUtils.makeEvent(
            InternalEventKey.AD_IMPRESSION,
            mapOf(
                "ad_platform" to adPlatform,
                "ad_source" to adSource,
                "ad_format" to adFormat.name,
                "adunit" to adUnitId,
                "value" to value,
                "precision" to precision,
                "currency" to currency
            )
        )
    }
    // The event is stored before reportAdImpressions runs, so the upload it starts already finds
    // this event.
    StatsUtils.insertEvent(applicationContext, event)
    reportAdImpressions(true, adImpressionProvider)
}
