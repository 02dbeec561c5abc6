/*
 * Stores an attribution event through the given context and uploads it at once only when
 * initialised; otherwise it waits in the store.
 */
package stats.worker

import android.content.Context
import com.pelririx.android.stats.PelririxStats
import com.pelririx.android.stats.StatsUtils
import com.pelririx.android.stats.events.Event

internal suspend fun PelririxStats.sendAttributionEvent(context: Context, event: Event) {
    StatsUtils.insertEvent(context, event)
    if (sdkState == SdkState.INITIALISED) StatsUtils.sendStatsRequest(context)
}
