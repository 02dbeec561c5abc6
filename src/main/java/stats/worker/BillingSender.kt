/*
 * Each string in purchasesJson is parsed into a JSONObject, so one malformed string throws before
 * anything is stored. The event key comes from the provider's type. Cancelled-purchase cleaning
 * runs after the store and any upload, whether or not the SDK is initialised.
 */
package stats.worker

import com.pelririx.android.stats.PelririxStats
import com.pelririx.android.stats.StatsUtils
import com.pelririx.android.stats.billing.BillingProvider
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stores the billing event with its purchases, uploads it when initialised, then cleans the
 * cancelled purchases.
 */
internal suspend fun PelririxStats.sendBillingEvent(billingProvider: BillingProvider) {
    val purchases = JSONArray(billingProvider.purchasesJson.map { JSONObject(it) })
    val event = StatsUtils.makeEvent(billingProvider.type.eventKey, mapOf("purchases" to purchases))
    StatsUtils.insertEvent(applicationContext, event)
    if (sdkState == SdkState.INITIALISED) StatsUtils.sendStatsRequest(applicationContext)
    cleanCanceledPurchases(
        applicationContext,
        billingProvider.iapCanceledPurchasesOrderIds,
        billingProvider.subsCanceledPurchasesOrderIds
    )
}
