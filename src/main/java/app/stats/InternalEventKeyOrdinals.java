/*
 * Builds a table once, when the class is loaded, that turns an InternalEventKey ordinal into a
 * small case number, so code holding a key can branch on CASE_NUMBERS[key.ordinal()] with an int
 * switch. The numbers 1 to 35 go one to each named constant, and these are the same 35 names that
 * EventDaoImpl's name switch accepts. The class is abstract and holds only static state.
 */
package app.stats;

import com.pelririx.android.stats.events.InternalEventKey;

public abstract class InternalEventKeyOrdinals {
    /**
     * Indexed by ordinal; a slot holds 1 to 35 for a named constant and stays 0 for any constant
     * not assigned below, so 0 means no listed case.
     */
    public static final int[] CASE_NUMBERS;

    static {
        // Sized from values(), so every ordinal the enum has at run time fits; Java fills a new
        // int array with zeros.
        CASE_NUMBERS = new int[InternalEventKey.values().length];
        // Each assignment has its own try, so a constant missing at run time throws
        // NoSuchFieldError only for its own line; the error is caught, that slot stays 0, and the
        // rest are still filled.
        try {
            // For example, if AD_VIEWED had ordinal 4, CASE_NUMBERS[4] would become 1.
            CASE_NUMBERS[InternalEventKey.AD_VIEWED.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            CASE_NUMBERS[InternalEventKey.PURCHASE_UPDATE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            CASE_NUMBERS[InternalEventKey.PURCHASE_CURRENT.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            CASE_NUMBERS[InternalEventKey.PURCHASE_HISTORY.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            CASE_NUMBERS[InternalEventKey.PRODUCTS.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            CASE_NUMBERS[InternalEventKey.CUSTOM_REVENUE.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            CASE_NUMBERS[InternalEventKey.DAU.ordinal()] = 7;
        } catch (NoSuchFieldError e) {}
        try {
            CASE_NUMBERS[InternalEventKey.AD_CLICKED.ordinal()] = 8;
        } catch (NoSuchFieldError e) {}
        try {
            CASE_NUMBERS[InternalEventKey.AD_IMPRESSION.ordinal()] = 9;
        } catch (NoSuchFieldError e) {}
        try {
            CASE_NUMBERS[InternalEventKey.AD_IMPRESSION_ERROR.ordinal()] = 10;
        } catch (NoSuchFieldError e) {}
        try {
            CASE_NUMBERS[InternalEventKey.AD_PURCHASE.ordinal()] = 11;
        } catch (NoSuchFieldError e) {}
        try {
            CASE_NUMBERS[InternalEventKey.AD_PURCHASE_ERROR.ordinal()] = 12;
        } catch (NoSuchFieldError e) {}
        try {
            CASE_NUMBERS[InternalEventKey.AD_SUBSCRIPTION.ordinal()] = 13;
        } catch (NoSuchFieldError e) {}
        try {
            CASE_NUMBERS[InternalEventKey.AD_SUBSCRIPTION_ERROR.ordinal()] = 14;
        } catch (NoSuchFieldError e) {}
        try {
            CASE_NUMBERS[InternalEventKey.AV_STATS_CONVERSION.ordinal()] = 15;
        } catch (NoSuchFieldError e) {}
        try {
            CASE_NUMBERS[InternalEventKey.FIRST_APP_OPEN.ordinal()] = 16;
        } catch (NoSuchFieldError e) {}
        try {
            CASE_NUMBERS[InternalEventKey.FIRST_HOME_SCREEN.ordinal()] = 17;
        } catch (NoSuchFieldError e) {}
        try {
            CASE_NUMBERS[InternalEventKey.APP_SESSION.ordinal()] = 18;
        } catch (NoSuchFieldError e) {}
        try {
            CASE_NUMBERS[InternalEventKey.APP_SESSION_DURATION.ordinal()] = 19;
        } catch (NoSuchFieldError e) {}
        try {
            CASE_NUMBERS[InternalEventKey.FIRST_APP_SESSION_DURATION.ordinal()] = 20;
        } catch (NoSuchFieldError e) {}
        try {
            // The five APP_DAU keys take the numbers 21 to 25 in a row.
            CASE_NUMBERS[InternalEventKey.APP_DAU.ordinal()] = 21;
        } catch (NoSuchFieldError e) {}
        try {
            CASE_NUMBERS[InternalEventKey.APP_DAU_DAY_1.ordinal()] = 22;
        } catch (NoSuchFieldError e) {}
        try {
            CASE_NUMBERS[InternalEventKey.APP_DAU_DAY_2_TO_7.ordinal()] = 23;
        } catch (NoSuchFieldError e) {}
        try {
            CASE_NUMBERS[InternalEventKey.APP_DAU_DAY_8_TO_14.ordinal()] = 24;
        } catch (NoSuchFieldError e) {}
        try {
            CASE_NUMBERS[InternalEventKey.APP_DAU_DAY_15_TO_30.ordinal()] = 25;
        } catch (NoSuchFieldError e) {}
        try {
            CASE_NUMBERS[InternalEventKey.IAS_PAYWALL_SHOWN.ordinal()] = 26;
        } catch (NoSuchFieldError e) {}
        try {
            CASE_NUMBERS[InternalEventKey.IAS_PAYWALL_NO_SUBSCRIBE.ordinal()] = 27;
        } catch (NoSuchFieldError e) {}
        try {
            // The permission keys take the last numbers, 28 to 35.
            CASE_NUMBERS[InternalEventKey.PERMISSION_LOCATION_GRANTED.ordinal()] = 28;
        } catch (NoSuchFieldError e) {}
        try {
            CASE_NUMBERS[InternalEventKey.PERMISSION_CAMERA_GRANTED.ordinal()] = 29;
        } catch (NoSuchFieldError e) {}
        try {
            CASE_NUMBERS[InternalEventKey.PERMISSION_MICROPHONE_GRANTED.ordinal()] = 30;
        } catch (NoSuchFieldError e) {}
        try {
            CASE_NUMBERS[InternalEventKey.PERMISSION_CONTACTS_GRANTED.ordinal()] = 31;
        } catch (NoSuchFieldError e) {}
        try {
            CASE_NUMBERS[InternalEventKey.PERMISSION_PHONE_GRANTED.ordinal()] = 32;
        } catch (NoSuchFieldError e) {}
        try {
            CASE_NUMBERS[InternalEventKey.PERMISSION_STORAGE_GRANTED.ordinal()] = 33;
        } catch (NoSuchFieldError e) {}
        try {
            CASE_NUMBERS[InternalEventKey.PERMISSION_NOTIFICATION_GRANTED.ordinal()] = 34;
        } catch (NoSuchFieldError e) {}
        try {
            CASE_NUMBERS[InternalEventKey.PERMISSION_SMS_GRANTED.ordinal()] = 35;
        } catch (NoSuchFieldError e) {}
    }
}
