package com.pelririx.android.stats.events

/**
 * A row of the iapevent table: the order id of a reported purchase.
 */
class IapEvent(val id: Int, val orderId: String?)
