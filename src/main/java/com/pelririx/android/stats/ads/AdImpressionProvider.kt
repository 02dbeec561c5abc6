/*
 * Holds the fields of one ad impression, fixed at construction. The class is open so that
 * CustomImpressionProvider can fill the fields it lacks with empty strings and AdFormat.UNKNOWN.
 */
package com.pelririx.android.stats.ads

/**
 * One ad impression and its revenue, as reportAdImpressions hands it to the Firebase callback.
 * The platform is one of the tagged providers in app.ads, or any name through
 * [CustomImpressionProvider].
 */
open class AdImpressionProvider(
    val adPlatform: String,
    val adSource: String,
    val adFormat: AdFormat,
    val adUnitId: String,
    val value: Double,
    val precision: String,
    val currency: String
) {
    /**
     * Takes the platform name from the provider's tag, so both constructors give the same object
     * for the same name.
     */
    constructor(
        adProvider: AdProvider,
        adSource: String,
        adFormat: AdFormat,
        adUnitId: String,
        value: Double,
        precision: String,
        currency: String
    ) : this(adProvider.tag, adSource, adFormat, adUnitId, value, precision, currency)
}

/**
 * UNKNOWN is the format CustomImpressionProvider always uses.
 */
enum class AdFormat {
    BANNER, INTERSTITIAL, REWARDED, NATIVE, UNKNOWN
}

/**
 * An impression known only by its value and currency.
 */
class CustomImpressionProvider(value: Double, currency: String, adPlatform: String = "") :
    AdImpressionProvider(adPlatform, "", AdFormat.UNKNOWN, "", value, "", currency)
