package stats.worker

import com.pelririx.android.stats.PelririxStats
import com.pelririx.android.stats.events.Event

/**
 * A custom revenue event without a value: the defaults of onCustomRevenueOccurred.
 */
internal suspend fun PelririxStats.sendCustomRevenueEvent(event: Event, eventName: String) =
    trackCustomRevenue(event, eventName, 0.0, "")
