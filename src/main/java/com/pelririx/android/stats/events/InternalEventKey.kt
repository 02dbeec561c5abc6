/*
 * Names every kind of event the SDK stores. The constant's name is what EventInsertAdapter writes
 * to the event_name column and what Event.asJson sends as the name. fromString turns a stored name
 * back into a key.
 */
package com.pelririx.android.stats.events

/**
 * The keys of the stored events; the order is the one app.stats.InternalEventKeyOrdinals numbers.
 */
enum class InternalEventKey {
    /**
     * Rows hold the name, not the ordinal, so after a constant is renamed, fromString maps the
     * rows written before to null.
     */
    AD_VIEWED,
    PURCHASE_UPDATE,
    PURCHASE_CURRENT,
    PURCHASE_HISTORY,
    PRODUCTS,
    CUSTOM_REVENUE,
    DAU,
    AD_CLICKED,
    AD_IMPRESSION,
    AD_IMPRESSION_ERROR,
    AD_PURCHASE,
    AD_PURCHASE_ERROR,
    AD_SUBSCRIPTION,
    AD_SUBSCRIPTION_ERROR,
    AV_STATS_CONVERSION,
    FIRST_APP_OPEN,
    FIRST_HOME_SCREEN,
    APP_SESSION,
    APP_SESSION_DURATION,
    FIRST_APP_SESSION_DURATION,
    APP_DAU,
    APP_DAU_DAY_1,
    APP_DAU_DAY_2_TO_7,
    APP_DAU_DAY_8_TO_14,
    APP_DAU_DAY_15_TO_30,
    IAS_PAYWALL_SHOWN,
    IAS_PAYWALL_NO_SUBSCRIBE,
    PERMISSION_LOCATION_GRANTED,
    PERMISSION_CAMERA_GRANTED,
    PERMISSION_MICROPHONE_GRANTED,
    PERMISSION_CONTACTS_GRANTED,
    PERMISSION_PHONE_GRANTED,
    PERMISSION_STORAGE_GRANTED,
    PERMISSION_NOTIFICATION_GRANTED,
    PERMISSION_SMS_GRANTED;

    /**
     * fromString compares exactly and scans every entry: "DAU" gives DAU, while "dau" gives null.
     */
    companion object {
        /**
         * Returns null for a name that is no key.
         */
        fun fromString(name: String): InternalEventKey? = entries.firstOrNull { it.name == name }
    }
}
