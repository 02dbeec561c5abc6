/*
 * Carries one billing event, pairing the kind of billing update with the purchase JSON strings and
 * the cancelled order ids; every list defaults to empty.
 */
package com.pelririx.android.stats.billing

import com.pelririx.android.stats.events.InternalEventKey

/**
 * One billing event: which kind it is, the original JSON of its purchases, and the order ids of
 * the in-app purchases and subscriptions that were cancelled.
 */
class BillingProvider(
    val type: Type,
    val purchasesJson: List<String> = emptyList(),
    val iapCanceledPurchasesOrderIds: List<String?> = emptyList(),
    val subsCanceledPurchasesOrderIds: List<String?> = emptyList()
) {
    /**
     * Each type maps to the InternalEventKey of the same name.
     */
    enum class Type(val eventKey: InternalEventKey) {
        PURCHASE_UPDATE(InternalEventKey.PURCHASE_UPDATE),
        PURCHASE_CURRENT(InternalEventKey.PURCHASE_CURRENT),
        PURCHASE_HISTORY(InternalEventKey.PURCHASE_HISTORY),
        PRODUCTS(InternalEventKey.PRODUCTS)
    }
}
