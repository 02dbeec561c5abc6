/*
 * Deduplicates purchases by order id before storing an AD_PURCHASE event, bridging two
 * callback-style DAO calls into this suspend function.
 */
package stats.worker

import com.pelririx.android.stats.PelririxStats
import com.pelririx.android.stats.StatsUtils
import com.pelririx.android.stats.events.IapEvent
import com.pelririx.android.stats.events.InternalEventKey
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import org.json.JSONObject

/**
 * Records the purchase's order id once in the iapevent table and stores its AD_PURCHASE event; a
 * purchase already recorded is not sent again.
 */
internal suspend fun PelririxStats.sendPurchase(purchaseJson: JSONObject) {
    val orderId = purchaseJson.getJSONObject("purchase").optString("orderId")
    val dao = StatsUtils.database(applicationContext).iapEventDao()
    // The block returns the DAO's own return value; under the stdlib contract that is either the
    // result or the suspended marker, after which the wrapped continuation resumes here.
    val recorded = suspendCoroutineUninterceptedOrReturn<Boolean?> { dao.hasOrderId(orderId, PurchaseContinuation(it)) }
    // Null counts as not recorded. Reporting "GPA.1" twice stores one event, because the second
    // call returns here.
    if (recorded == true) return
    suspendCoroutineUninterceptedOrReturn<Any?> { dao.insertIapEvent(IapEvent(0, orderId), PurchaseContinuation(it)) }
    val params = purchaseJson.keys().asSequence().associateWith { purchaseJson.get(it) }
    StatsUtils.insertEvent(applicationContext, StatsUtils.makeEvent(InternalEventKey.AD_PURCHASE, params))
    if (sdkState == SdkState.INITIALISED) StatsUtils.sendStatsRequest(applicationContext)
}
