package com.pelririx.android.stats

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Bundle
import app.stats.network.ResponseJson
import com.pelririx.android.stats.ads.AdImpressionProvider
import com.pelririx.android.stats.ads.CustomImpressionProvider
import com.pelririx.android.stats.billing.BillingProvider
import com.pelririx.android.stats.events.Event
import com.pelririx.android.stats.events.InternalEventKey
import com.pelririx.android.stats.exceptions.AdUnitException
import com.pelririx.android.stats.exceptions.InitException
import com.pelririx.android.stats.firebase.getRelevantAdClickedEvents
import com.pelririx.android.stats.firebase.getRelevantAdViewedEvents
import com.pelririx.android.stats.firebase.getRelevantCustomRevenueOccurredEvents
import com.pelririx.android.stats.lifecycle.PelririxActivityLifecycleTracker
import com.pelririx.android.stats.logging.StatsLogger
import com.pelririx.android.stats.logging.logd
import com.pelririx.android.stats.logging.loge
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import stats.worker.SdkState
import stats.worker.initializeCdo
import stats.worker.sendAdClickedEvent
import stats.worker.sendAdImpressionEvent
import stats.worker.sendAdViewedEvent
import stats.worker.sendAttributionEvent
import stats.worker.sendBillingEvent
import stats.worker.sendCustomRevenueEvent
import stats.worker.sendEvent
import stats.worker.sendPurchase
import stats.worker.trackCustomRevenue
import org.json.JSONArray
import org.json.JSONObject

public object PelririxStats {

    const val TAG = "PelririxStats"

    @JvmField
    @Volatile
    var sdkState = SdkState.NOT_INITIALISED

    private var firebaseEventCallback: ((String, Bundle) -> Unit)? = null

    /**
     * List used only when [firebaseEventCallback] is null
     *
     * @see PelririxStats.listenToFirebaseEvents
     * @see PelririxStats.sendFirebaseEvent
     */
    private var earlyFirebaseEventsList: MutableList<Pair<String, Bundle?>> = ArrayList()

    lateinit var applicationContext: Context

    private fun dispatchRetentionEventsIfNeeded() {
        StatsUtils.getRelevantRetentionEvents(applicationContext).forEach {
            sendFirebaseEvent(it.key)
        }
    }

    fun onAdViewed() {
        StatsUtils.onAdViewed(applicationContext).getRelevantAdViewedEvents().forEach {
            sendFirebaseEvent(it.key)
        }
    }

    fun onAdClicked() {
        StatsUtils.onAdClicked(applicationContext).getRelevantAdClickedEvents().forEach {
            sendFirebaseEvent(it.key)
        }
    }

    fun onCustomRevenueOccurred(eventName: String?, eventValue: Double? = 0.0, eventCurrency: String? = "") {
        StatsUtils.onCustomRevenueOccurred(applicationContext).getRelevantCustomRevenueOccurredEvents().forEach {
            sendFirebaseEvent(it.key)
        }

        // The revenue bundle is built only for a non-zero value with a non-empty currency. For
        // example, 1.5 with "USD" gives value=1.5, currency="USD", av_revenue=1.5,
        // av_currency="USD". The defaults (0.0, "") send the bare event. A null eventName throws
        // in sendFirebaseEvent, after the milestone events above have already gone out.
        if (eventValue != null && eventValue != 0.0 && !eventCurrency.isNullOrEmpty()) {
            val bundle = Bundle().apply {
                putDouble("value", eventValue)
                putString("currency", eventCurrency)
                putDouble("av_revenue", eventValue)
                putString("av_currency", eventCurrency)
            }
            sendFirebaseEvent(eventName, bundle)
        } else {
            sendFirebaseEvent(eventName)
        }
    }

    /**
     * Sends the early events stored in [earlyFirebaseEventsList]
     */
    private fun processEarlyFirebaseEvents() {
        if (earlyFirebaseEventsList.isEmpty()) return

        for (event in earlyFirebaseEventsList) {
            // A missing bundle is sent as an empty one, so the callback never receives null.
            val bundle = event.second ?: Bundle()
            // The non-null assertion holds because this is only called from the branch of
            // sendFirebaseEvent where the callback is set.
            firebaseEventCallback!!.invoke(event.first, bundle)

            if (bundle.isEmpty) {
                logd { "firebase event (early): ${event.first}" }
            } else {
                logd { "firebase event (early): ${event.first} with bundle: $bundle" }
            }
        }
        // The queue is cleared only after every event has been delivered. If a callback throws,
        // the queued events stay and are sent again on the next flush.
        earlyFirebaseEventsList.clear()
    }

    /**
     * Sets the AppId.
     *
     * @param apid represents the AppId
     */
    @Deprecated(
        message = "Use initialise(context, acId = ..., apId = ...) instead.",
        replaceWith = ReplaceWith("initialise(application, acId = acid, apId = apid)"),
        level = DeprecationLevel.ERROR
    )
    public fun setApId(apid: String?) {
        StatsUtils.prefs(applicationContext).setAppId(apid)
    }

    /**
     * Sets the AcId.
     *
     * @param acid represents the AcId
     */
    @Deprecated(
        message = "Use initialise(context, acId = ..., apId = ...) instead.",
        replaceWith = ReplaceWith("initialise(context, acId = acid, apId = apid)"),
        level = DeprecationLevel.ERROR
    )
    public fun setAcId(context: Context, acid: String?) {
        StatsUtils.prefs(context).setAccountId(acid)
    }

    /**
     * Allows us to send Firebase events.
     *
     * @param firebaseEventCallback is the implementation of receiving events as callback
     */
    public fun listenToFirebaseEvents(firebaseEventCallback: ((String, Bundle) -> Unit)?) {
        if (firebaseEventCallback != null) {
            // A later call replaces the earlier callback. Retention events go through
            // sendFirebaseEvent, so queued early events are flushed before them.
            this.firebaseEventCallback = firebaseEventCallback
            dispatchRetentionEventsIfNeeded()
        } else {
            throw IllegalArgumentException("Firebase Event Callback is null")
        }
    }

    /**
     * The entry point of our SDK. Only runs in the main process and only once.
     *
     * @param application Android Application instance
     * @param acId        represents the AcId
     * @param apId        represents the AppId
     */
    @Synchronized
    public fun initialise(application: Application, acId: String? = null, apId: String? = null) {
        // This is assigned before the process check, so applicationContext is set even in
        // secondary processes that return early.
        applicationContext = application.applicationContext

        // Only the process whose name equals the application id continues. Other processes never
        // change sdkState, so their dispatch calls throw InitException.
        if (StatsUtils.getProcessName() != StatsUtils.getApplicationId(applicationContext)) {
            logd { "Not main process, returning" }
            return
        }

        // A repeat call after initialisation returns before the lifecycle tracker is registered
        // again.
        if (sdkState != SdkState.NOT_INITIALISED) return

        val statsPrefs = StatsUtils.prefs(applicationContext)
        // This branch leaves sdkState unchanged. Dispatch methods keep throwing InitException
        // until the state leaves NOT_INITIALISED.
        if (StatsUtils.isCdoPresent(applicationContext) && !statsPrefs.prefs.getBoolean("is_cdo_clid_received", false)) {
            CoroutineScope(Dispatchers.IO).launch {
                initializeCdo(statsPrefs, acId, apId)
            }
        } else {
            logd { "init requested" }
            StatsUtils.initRequests(applicationContext, acId, apId)
            sdkState = SdkState.INITIALISED
        }

        application.registerActivityLifecycleCallbacks(PelririxActivityLifecycleTracker())
    }

    /**
     * Dispatches an [Event] built from the given key and params
     *
     * @param context         the context used for dispatching
     * @param eventName       the key of the event
     * @param optionalParams  the other event params we send
     * @param shouldDispatchImmediately marks if the [Event] should be sent immediately
     */
    @SuppressLint("VisibleForTests")
    public fun dispatchEvent(
        context: Context?,
        eventName: InternalEventKey?,
        optionalParams: Map<String, Any?>? = null,
        shouldDispatchImmediately: Boolean? = true,
    ) {
        if (context == null) { throw IllegalArgumentException("Context is null") }
        if (eventName == null) { throw IllegalArgumentException("EventName is null") }
        // Checks run in order: context, then eventName, then state. A null argument is reported
        // even before initialisation.
        if (sdkState == SdkState.NOT_INITIALISED) { throw InitException("Please call initialise() before calling dispatchEvent()") }
        val event = StatsUtils.makeEvent(eventName, optionalParams)

        // Validation and event building happen on the caller's thread; only sending moves to IO.
        // Each call creates its own unscoped CoroutineScope, so nothing here cancels the work.
        CoroutineScope(Dispatchers.IO).launch {
            sendEvent(context, event, shouldDispatchImmediately, eventName, optionalParams)
        }
    }

    /**
     * Public API to make it easier for our clients to track their revenue events
     * (without needing to deal with [InternalEventKey])
     *
     * @param eventName the name of the event we need to dispatch
     */
    public fun dispatchCustomRevenueEvent(eventName: String?) {
        // The state is checked before the name, so an uninitialised SDK reports InitException even
        // for a null name.
        if (sdkState == SdkState.NOT_INITIALISED) { throw InitException("Please call initialise() before calling dispatchEvent()") }
        if (eventName == null) { throw IllegalArgumentException("EventName is null") }
        if (!StatsUtils.isValidForm(eventName)) { throw IllegalArgumentException("Event name should contain only uppercase letters (A-Z), digits (0-9), and underscores (_)") }
        if (!StatsUtils.isWithin255CharLength(eventName)) { throw IllegalArgumentException("Event name should not be longer then 256 chars") }

        val event = StatsUtils.makeCustomRevenueEvent(eventName.uppercase())
        CoroutineScope(Dispatchers.IO).launch {
            sendCustomRevenueEvent(event, eventName)
        }
    }

    /**
     * Public API to make it easier for our clients to track their revenue events
     * (without needing to deal with [InternalEventKey])
     *
     * @param eventName the name of the event we need to dispatch
     * @param eventValue the value of the event we need to dispatch
     * @param eventCurrency the currency of the event we need to dispatch - must be a valid three-letter currency code
     */
    public fun dispatchCustomRevenueEvent(eventName: String?, eventValue: Double?, eventCurrency: String?) {
        if (sdkState == SdkState.NOT_INITIALISED) { throw InitException("Please call initialise() before calling dispatchEvent()") }
        if (eventName.isNullOrBlank()) { throw IllegalArgumentException("Event name should not be null or blank") }
        if (!StatsUtils.isValidForm(eventName)) { throw IllegalArgumentException("Event name should contain only uppercase letters (A-Z), digits (0-9), and underscores (_)") }
        if (!StatsUtils.isWithin255CharLength(eventName)) { throw IllegalArgumentException("Event name should not be longer then 256 chars") }
        if (eventCurrency.isNullOrBlank()) { throw IllegalArgumentException("Event currency should is null or blank") }
        if (!StatsUtils.isThreeLetters(eventCurrency)) { throw IllegalArgumentException("Event currency should be 3 letters!") }
        if (!StatsUtils.isValidCurrency(eventCurrency)) { throw IllegalArgumentException("Unknown currency, please use a valid currency!") }
        // NaN is rejected, but positive or negative infinity passes this check.
        if (eventValue == null || eventValue.isNaN()) { throw IllegalArgumentException("Event value is null or not a number") }
        // Name and currency are uppercased only after validation, so the checks see the caller's
        // original text.
        val event = StatsUtils.makeCustomRevenueEvent(eventName.uppercase(), eventValue, eventCurrency.uppercase())
        CoroutineScope(Dispatchers.IO).launch {
            trackCustomRevenue(event, eventName, eventValue, eventCurrency)
        }
    }

    public fun dispatchAdViewedEvent(adUnitId: String?) {
        if (sdkState == SdkState.NOT_INITIALISED) { throw InitException("Please call initialise() before calling dispatchAdViewedEvent()") }
        // A null or empty ad unit is only logged. The event is still dispatched with that value
        // under "adunit". The exception is thrown and caught only so the log carries a stack
        // trace.
        if (adUnitId.isNullOrEmpty()) {
            try {
                throw AdUnitException("Ad unit string cannot be null or empty")
            } catch (e: AdUnitException) {
                loge(e) { e.message ?: "dispatchAdViewedEvent: AdUnitException" }
            }
        }
        val event = StatsUtils.makeEvent(InternalEventKey.AD_VIEWED, mapOf("adunit" to adUnitId))
        CoroutineScope(Dispatchers.IO).launch {
            sendAdViewedEvent(event)
        }
    }

    public fun dispatchAdClickedEvent(adUnitId: String?) {
        if (sdkState == SdkState.NOT_INITIALISED) { throw InitException("Please call initialise() before calling dispatchAdClickedEvent()") }
        // Same rule as dispatchAdViewedEvent: an invalid ad unit is logged, not rejected.
        if (adUnitId.isNullOrEmpty()) {
            try {
                throw AdUnitException("Ad unit string cannot be null or empty")
            } catch (e: AdUnitException) {
                loge(e) { e.message ?: "dispatchAdViewedEvent: AdUnitException" }
            }
        }
        val event = StatsUtils.makeEvent(InternalEventKey.AD_CLICKED, mapOf("adunit" to adUnitId))
        CoroutineScope(Dispatchers.IO).launch {
            sendAdClickedEvent(event)
        }
    }

    /**
     * @param originalJson is a JSONObject with the original purchase data
     */
    public fun reportPurchase(originalJson: String?) {
        if (sdkState == SdkState.NOT_INITIALISED) { throw InitException("Please call initialise() before calling reportPurchase()") }
        if (originalJson.isNullOrBlank()) { throw IllegalArgumentException("The originalJson should not be null or blank") }
        // Malformed JSON throws JSONException here on the caller's thread, before anything is
        // queued.
        val json = JSONObject(originalJson)
        val purchaseJson = ResponseJson {
            put("purchase", json)
            // "details" is always an empty array.
            put("details", JSONArray())
        }
        CoroutineScope(Dispatchers.IO).launch {
            sendPurchase(purchaseJson)
        }
    }

    /**
     * Methods for tracking billing events.
     *
     * @param billingProvider is an model which contains event details
     */
    public fun dispatchBillingEvent(billingProvider: BillingProvider?) {
        // Unlike the other dispatch methods, this does not check sdkState, so it can be called
        // before initialise.
        if (billingProvider == null) { throw IllegalArgumentException("Billing Provider is null") }
        CoroutineScope(Dispatchers.IO).launch {
            sendBillingEvent(billingProvider)
        }
    }

    /**
     * Methods for ad events tracking.
     *
     * @param adImpressionProvider is a model with ad provider and it's info, such as currency value and etc.
     */
    public fun dispatchAdImpressionEvent(adImpressionProvider: AdImpressionProvider?) {
        // There is no sdkState check here either. The two convenience overloads below end up here.
        if (adImpressionProvider == null) { throw IllegalArgumentException("Ad Impression Provider is null") }
        CoroutineScope(Dispatchers.IO).launch {
            sendAdImpressionEvent(adImpressionProvider)
        }
    }

    /**
     * Methods for ad events tracking.
     *
     * @param adPlatform the name of the ad platform
     */
    public fun dispatchAdImpressionEvent(value: Double?, currency: String?, adPlatform: String? = ""){
        if (value == null) {
            throw IllegalArgumentException("Value argument is null")
        }

        if (currency == null) {
            throw IllegalArgumentException("Currency argument is null")
        }

        // A null adPlatform becomes "". A call with only value and currency resolves to the
        // two-parameter overload, not this one.
        dispatchAdImpressionEvent(CustomImpressionProvider(value, currency, adPlatform = adPlatform ?: ""))
    }

    /**
     * Methods for ad events tracking.
     *
     * @param value the revenue value of the impression
     * @param currency the currency of the value
     */
    public fun dispatchAdImpressionEvent(value: Double?, currency: String?){
        if (value == null) {
            throw IllegalArgumentException("Value argument is null")
        }

        if (currency == null) {
            throw IllegalArgumentException("Currency argument is null")
        }

        dispatchAdImpressionEvent(CustomImpressionProvider(value, currency))
    }

    /**
     * Returns if debug mode is enabled or not
     *
     * @return Boolean representing if debug is enabled
     */
    public fun isDebug(): Boolean {
        return StatsLogger.isDebugEnabled()
    }

    /**
     * Enables writing logs to physical files (Android O and above only)
     *
     * @param context of your application
     * @param enabled flag to enable or disable writing, treated as true when null
     */
    @SuppressLint("VisibleForTests")
    public fun enableDebugFileWriting(context: Context?, enabled: Boolean?) {
        // With a null context, or below Android O, the call does nothing and raises no error.
        if (context != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A null flag counts as enabling file writing.
            StatsUtils.enableFileWriting(context, enabled ?: true)
        }
    }

    /**
     * @param eventName for naming events
     * @param bundle    to store data related to events
     */
    @Synchronized
    public fun sendFirebaseEvent(eventName: String?, bundle: Bundle? = Bundle()) {
        val eventBundle = bundle ?: Bundle()
        if (eventName == null) {
            throw IllegalArgumentException("Event Name is null")
        }
        if (firebaseEventCallback == null) {
            // Until a callback is registered, events wait here. A later listenToFirebaseEvents
            // call does not flush them by itself; they go out on the next sendFirebaseEvent.
            earlyFirebaseEventsList.add(Pair(eventName, eventBundle))
        } else {
            // Queued events are flushed before the current one so the callback receives events in
            // the order they were sent. Because this method is synchronized, the queue is never
            // read and appended at the same time.
            processEarlyFirebaseEvents()
            firebaseEventCallback?.invoke(eventName, eventBundle)
            if (eventBundle.isEmpty) {
                logd { "firebase event: $eventName" }
            } else {
                logd { "firebase event: $eventName with bundle: $eventBundle" }
            }
        }
    }

    public fun dispatchAttributionData(
        context: Context?,
        type: AttributionDataType?,
        dataMap: Map<String, Any>?
    ) {
        if (context == null) { throw IllegalArgumentException("Context is null") }
        if (type == null) { throw IllegalArgumentException("Attribution type is null") }
        if (dataMap == null) { throw IllegalArgumentException("Attribution data map is null") }

        val map = HashMap<String, Any>()
        // The when is exhaustive over AttributionDataType, so adding a constant will not compile
        // until it is mapped here.
        val appsFlyerParam = when(type) {
            AttributionDataType.DEFERRED_DEEP_LINK -> "appsflyer_deferred_deep_linking"
            AttributionDataType.APP_OPEN -> "appsflyer_app_open"
        }
        map["av_stats_attribution_provider"] = appsFlyerParam
        // Entries with null keys are dropped before the map is attached to the event.
        map["av_stats_attribution_data"] = StatsUtils.removeNullKeyEntriesFromMap(dataMap)

        val event = StatsUtils.makeEvent(
            InternalEventKey.AV_STATS_CONVERSION,
            map
        )

        CoroutineScope(Dispatchers.IO).launch {
            sendAttributionEvent(context, event)
        }

    }

    public enum class AttributionDataType {
        DEFERRED_DEEP_LINK, APP_OPEN
    }
}
