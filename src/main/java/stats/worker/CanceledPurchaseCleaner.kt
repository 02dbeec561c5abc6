/*
 * Deletes stored events for canceled orders: StatsUtils turns both id lists into an IAP collection
 * and a subscription collection, and each non-null id deletes its event and sends the matching
 * cancellation event to Firebase.
 */
package stats.worker

import android.content.Context
import com.pelririx.android.stats.PelririxStats
import com.pelririx.android.stats.StatsUtils
import com.pelririx.android.stats.firebase.FirebaseKey

internal suspend fun PelririxStats.cleanCanceledPurchases(
    context: Context,
    iapCanceledPurchasesOrderIds: List<String?>,
    subsCanceledPurchasesOrderIds: List<String?>
) {
    val (iapOrderIds, subscriptionOrderIds) = StatsUtils.extractCanceledPurchasesOrderIdSets(context, iapCanceledPurchasesOrderIds, subsCanceledPurchasesOrderIds)

    iapOrderIds.forEach {
        // Null ids are skipped, so they send no cancellation event.
        it?.let {
            StatsUtils.deleteIapEvent(context, it)
            PelririxStats.sendFirebaseEvent(FirebaseKey.IapCancelled.key)
        }
    }

    subscriptionOrderIds.forEach {
        it?.let {
            StatsUtils.deleteSubEvent(context, it)
            PelririxStats.sendFirebaseEvent(FirebaseKey.SubCancelled.key)
        }
    }
}
