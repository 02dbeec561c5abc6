/*
 * Triggers a stats request using the SDK's application context.
 */
package stats.worker

import com.pelririx.android.stats.PelririxStats
import com.pelririx.android.stats.StatsUtils

internal suspend fun PelririxStats.sendPendingStats() = StatsUtils.sendStatsRequest(PelririxStats.applicationContext)
