/*
 * Lists the event names handed to the app's Firebase callback and groups them into milestone
 * lists. The Long extensions below match a counter from StatsUtils (onAdViewed, onAdClicked,
 * onCustomRevenueOccurred) against the marks. StatsUtils.getRelevantRetentionEvents matches the
 * day since install against retentionMilestones. Keys without a milestone keep the default mark 0,
 * which no counter reaches because the counters start at 1.
 */
package com.pelririx.android.stats.firebase

/**
 * The names of the events the SDK hands to the app's Firebase callback. [mark] is the count (or,
 * for retention, the day since install) at which a milestone event is due.
 */
enum class FirebaseKey(val key: String, val mark: Long = 0) {
    IapCancelled("iap_cancelled"),
    SubCancelled("sub_cancelled"),
    AdImpression("ad_impression"),
    AvAdImpression("av_ad_impression"),
    AdViewed1("ad_viewed_1", 1),
    AdViewed5("ad_viewed_5", 5),
    AdViewed10("ad_viewed_10", 10),
    AdViewed25("ad_viewed_25", 25),
    AdClicked1("ad_clicked_1", 1),
    AdClicked5("ad_clicked_5", 5),
    AdClicked10("ad_clicked_10", 10),
    CustomRevenue1("custom_revenue_1", 1),
    CustomRevenue5("custom_revenue_5", 5),
    CustomRevenue10("custom_revenue_10", 10),
    RetentionDay1("retention_day_1", 1),
    RetentionDay3("retention_day_3", 3),
    RetentionDay7("retention_day_7", 7),
    RetentionDay30("retention_day_30", 30);

    companion object {
        /**
         * Only these lists are searched, so a key left out of them is never returned as a
         * milestone.
         */
        val adViewedMilestones = listOf(AdViewed1, AdViewed5, AdViewed10, AdViewed25)
        val adClickedMilestones = listOf(AdClicked1, AdClicked5, AdClicked10)
        val customRevenueMilestones = listOf(CustomRevenue1, CustomRevenue5, CustomRevenue10)
        val retentionMilestones = listOf(RetentionDay1, RetentionDay3, RetentionDay7, RetentionDay30)
        val adImpressionEvents = listOf(AdImpression, AvAdImpression)
    }
}

/**
 * The milestone events due at this count: each count is reached once, so each event is due once.
 */
fun Long.getRelevantAdViewedEvents() = FirebaseKey.adViewedMilestones.filter { it.mark == this }

/**
 * A count of 5 gives [AdClicked5]; a count of 2 gives an empty list.
 */
fun Long.getRelevantAdClickedEvents() = FirebaseKey.adClickedMilestones.filter { it.mark == this }

/**
 * A count of 10 gives [CustomRevenue10]; counts above 10 give nothing.
 */
fun Long.getRelevantCustomRevenueOccurredEvents() = FirebaseKey.customRevenueMilestones.filter { it.mark == this }
