/*
 * Drives the public dispatch calls end to end: each test checks the argument and initialisation
 * guards, then initialises and uses await for the background store, upload and Firebase reporting.
 * An empty storedEvents is read as proof that an upload reached the server, where serverEvents
 * shows what arrived.
 */
package com.pelririx.android.stats

import android.os.Bundle
import android.util.Log
import app.ads.GamProvider
import com.pelririx.android.stats.ads.AdFormat
import com.pelririx.android.stats.ads.AdImpressionProvider
import com.pelririx.android.stats.billing.BillingProvider
import com.pelririx.android.stats.events.InternalEventKey
import com.pelririx.android.stats.exceptions.InitException
import com.pelririx.android.stats.firebase.FirebaseKey
import com.pelririx.android.stats.firebase.getRelevantAdClickedEvents
import com.pelririx.android.stats.firebase.getRelevantAdViewedEvents
import com.pelririx.android.stats.firebase.getRelevantCustomRevenueOccurredEvents
import java.io.File
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowLog

class PublicCallsTest : StatsTestBase() {

    /**
     * Params of every stored event with the given key, each parsed as a JSON object; null params
     * parse as an empty object.
     */
    private fun params(key: InternalEventKey) = storedEvents().filter { it.key == key }.map { JSONObject(it.optionalParams ?: "{}") }

    @Test
    fun firebaseEventsSentBeforeTheCallbackAreFlushedInOrder() {
        // Sent before any callback is registered, so they are held and delivered in call order
        // once initialise registers the recording callback.
        PelririxStats.sendFirebaseEvent("first")
        PelririxStats.sendFirebaseEvent("second", null)
        initialise()
        PelririxStats.sendFirebaseEvent("third", Bundle().apply { putString("k", "v") })
        assertEquals(listOf("first", "second", "third"), firebaseNames)
        assertEquals("v", firebaseEvents.last().second.getString("k"))
        assertThrows(IllegalArgumentException::class.java) { PelririxStats.listenToFirebaseEvents(null) }
        assertThrows(IllegalArgumentException::class.java) { PelririxStats.sendFirebaseEvent(null) }
    }

    @Test
    fun dispatchEventStoresAndUploadsIt() {
        // Arguments are checked before initialisation: a null argument gives
        // IllegalArgumentException, and only a valid call reaches the InitException.
        assertThrows(IllegalArgumentException::class.java) { PelririxStats.dispatchEvent(null, InternalEventKey.FIRST_APP_OPEN) }
        assertThrows(IllegalArgumentException::class.java) { PelririxStats.dispatchEvent(app, null) }
        assertThrows(InitException::class.java) { PelririxStats.dispatchEvent(app, InternalEventKey.FIRST_APP_OPEN) }
        initialise()
        // False defers the upload, so the event stays stored and the single stored event can be
        // read back.
        PelririxStats.dispatchEvent(app, InternalEventKey.FIRST_HOME_SCREEN, mapOf("screen" to "home"), false)
        await { storedEvents().size == 1 }
        val event = storedEvents().single()
        assertEquals("home", JSONObject(event.optionalParams!!).getString("screen"))
        // This default dispatch uploads everything stored, including the deferred event, whose id
        // then shows up at the server.
        PelririxStats.dispatchEvent(app, InternalEventKey.FIRST_APP_OPEN)
        await { storedEvents().isEmpty() }
        assertTrue(serverEvents().any { it.getString("id") == event.eventId })
    }

    @Test
    fun customRevenueByNameChecksTheNameAndSendsMilestones() {
        // Here initialisation is checked before the name: a null name gives InitException before
        // initialise and IllegalArgumentException after.
        assertThrows(InitException::class.java) { PelririxStats.dispatchCustomRevenueEvent(null) }
        initialise()
        assertThrows(IllegalArgumentException::class.java) { PelririxStats.dispatchCustomRevenueEvent(null) }
        // A lower-case name and a 256-character name are rejected; "LEVEL_DONE" below passes.
        assertThrows(IllegalArgumentException::class.java) { PelririxStats.dispatchCustomRevenueEvent("lower_case") }
        assertThrows(IllegalArgumentException::class.java) { PelririxStats.dispatchCustomRevenueEvent("A".repeat(256)) }
        PelririxStats.dispatchCustomRevenueEvent("LEVEL_DONE")
        await { firebaseNames.contains("LEVEL_DONE") }
        // The first custom revenue event brings the custom_revenue_1 milestone, reported before
        // the event's own name.
        assertEquals(listOf("custom_revenue_1", "LEVEL_DONE"), firebaseNames)
        await { storedEvents().isEmpty() }
    }

    @Test
    fun customRevenueWithValueChecksTheCurrencyAndSendsTheRevenueBundle() {
        initialise()
        // Even the three-letter "ABC" is rejected while lower-case "usd" passes, so the check is
        // more than length and letters.
        for (currency in listOf(null, " ", "US", "US1", "ABC")) {
            assertThrows(IllegalArgumentException::class.java) { PelririxStats.dispatchCustomRevenueEvent("SALE", 1.5, currency) }
        }
        assertThrows(IllegalArgumentException::class.java) { PelririxStats.dispatchCustomRevenueEvent("SALE", Double.NaN, "USD") }
        PelririxStats.dispatchCustomRevenueEvent("SALE", 1.5, "usd")
        await { firebaseNames.contains("SALE") }
        val bundle = firebaseEvents.last().second
        // Value and currency reach the Firebase bundle under av_revenue and av_currency, the
        // currency unchanged in case.
        assertEquals(1.5, bundle.getDouble("av_revenue"), 0.0)
        assertEquals("usd", bundle.getString("av_currency"))
        await { storedEvents().isEmpty() }
    }

    @Test
    fun adViewsAndClicksAreCountedStoredAndUploaded() {
        assertThrows(InitException::class.java) { PelririxStats.dispatchAdViewedEvent("unit") }
        assertThrows(InitException::class.java) { PelririxStats.dispatchAdClickedEvent("unit") }
        // At this server address the events stay stored, which the count of two below needs.
        initialise(server = "http://127.0.0.1:9")
        PelririxStats.dispatchAdViewedEvent("unit-1")
        PelririxStats.dispatchAdClickedEvent(null)
        await { storedEvents().size == 2 && firebaseNames.size == 2 }
        assertEquals("unit-1", params(InternalEventKey.AD_VIEWED).single().getString("adunit"))
        // Each first view or click sends its _1 milestone; they are compared as a set, so their
        // order does not matter.
        assertEquals(setOf("ad_viewed_1", "ad_clicked_1"), firebaseNames.toSet())
        val prefs = app.getSharedPreferences("pelririx_stats_pref", 0)
        assertEquals(1L, prefs.getLong("ad_view_count", 0))
        assertEquals(1L, prefs.getLong("ad_click_count", 0))
    }

    @Test
    fun milestonesAreDueOnlyAtTheirCounts() {
        // The milestone lookups take the running count: 5 views and 10 clicks each give one key,
        // while 6 views or 2 custom revenue events give none.
        assertEquals(listOf(FirebaseKey.AdViewed5), 5L.getRelevantAdViewedEvents())
        assertEquals(listOf(FirebaseKey.AdClicked10), 10L.getRelevantAdClickedEvents())
        assertEquals(emptyList<FirebaseKey>(), 6L.getRelevantAdViewedEvents() + 2L.getRelevantCustomRevenueOccurredEvents())
    }

    @Test
    fun adImpressionsAreStoredAndReportedToFirebase() {
        // A null value or a null currency fails even before initialise, so argument checks come
        // first.
        assertThrows(IllegalArgumentException::class.java) { PelririxStats.dispatchAdImpressionEvent(null, "USD") }
        assertThrows(IllegalArgumentException::class.java) { PelririxStats.dispatchAdImpressionEvent(0.2, null, "max") }
        initialise()
        // GamProvider.instance shows up as ad_platform "gam" in the Firebase bundle.
        PelririxStats.dispatchAdImpressionEvent(
            AdImpressionProvider(GamProvider.instance, "network", AdFormat.BANNER, "unit-9", 0.25, "exact", "EUR")
        )
        await { firebaseNames.size == 2 }
        assertEquals(listOf("ad_impression", "av_ad_impression"), firebaseNames)
        val bundle = firebaseEvents.first { it.first == "ad_impression" }.second
        assertEquals("gam", bundle.getString("ad_platform"))
        assertEquals("BANNER", bundle.getString("ad_format"))
        assertEquals(0.25, bundle.getDouble("value"), 0.0)
        await { storedEvents().isEmpty() }
        // The uploaded event carries the ad unit under the same "adunit" key that
        // sendAdImpressionEvent writes.
        assertEquals("unit-9", serverEvents().last { it.getString("name") == "AD_IMPRESSION" }.getString("adunit"))
    }

    @Test
    fun purchasesAreRecordedOnceAndCancelledOnesCleaned() {
        assertThrows(InitException::class.java) { PelririxStats.reportPurchase("{}") }
        initialise(server = "http://127.0.0.1:9")
        assertThrows(JSONException::class.java) { PelririxStats.reportPurchase("{not json") }
        // The stored AD_PURCHASE params hold this JSON under "purchase", as read back below.
        PelririxStats.reportPurchase("""{"orderId":"GPA.1","productId":"coins"}""")
        await { storedEvents().size == 1 }
        // Same order id again, so nothing new is stored; with no condition to await, the sleep
        // gives the background work time before the single-event check.
        PelririxStats.reportPurchase("""{"orderId":"GPA.1","productId":"coins"}""")
        Thread.sleep(200)
        assertEquals("coins", params(InternalEventKey.AD_PURCHASE).single().getJSONObject("purchase").getString("productId"))

        // Three cancelled iap ids: GPA.1, recorded above, an unknown id and null; only one
        // iap_cancelled event follows.
        PelririxStats.dispatchBillingEvent(
            BillingProvider(BillingProvider.Type.PURCHASE_UPDATE, listOf("""{"orderId":"GPA.2"}"""), listOf("GPA.1", "GPA.unknown", null))
        )
        await { firebaseNames.contains("iap_cancelled") }
        assertEquals(1, firebaseNames.count { it == "iap_cancelled" })
        assertEquals("GPA.2", params(InternalEventKey.PURCHASE_UPDATE).single().getJSONArray("purchases").getJSONObject(0).getString("orderId"))
        // After the cleaning, GPA.1 no longer appears in the first set extracted for it.
        assertTrue(db { StatsUtils.extractCanceledPurchasesOrderIdSets(app, listOf("GPA.1"), emptyList()) }.first.isEmpty())
    }

    @Test
    fun attributionDataDropsNullKeysAndIsUploaded() {
        initialise()
        // A HashMap takes a null key; the unchecked cast lets it pass where the map type forbids
        // nulls.
        val data = HashMap<String?, Any>().apply { put("campaign", "spring"); put(null, "dropped") }
        @Suppress("UNCHECKED_CAST")
        PelririxStats.dispatchAttributionData(app, PelririxStats.AttributionDataType.APP_OPEN, data as Map<String, Any>)
        await { serverEvents().any { it.getString("name") == "AV_STATS_CONVERSION" } }
        val sent = serverEvents().last { it.getString("name") == "AV_STATS_CONVERSION" }
        assertEquals("appsflyer_app_open", sent.getString("av_stats_attribution_provider"))
        // The null-key entry is dropped, so exactly one pair remains in the uploaded attribution
        // data.
        assertEquals("""{"campaign":"spring"}""", sent.getJSONObject("av_stats_attribution_data").toString())
        assertThrows(IllegalArgumentException::class.java) { PelririxStats.dispatchAttributionData(app, null, emptyMap()) }
    }

    @Test
    fun debugLogsGoToLogcatAndTheLogFile() {
        assertFalse(PelririxStats.isDebug())
        ShadowLog.setLoggable(PelririxStats.TAG, Log.DEBUG)
        assertTrue(PelririxStats.isDebug())
        // A null flag turns file writing on; false below turns it off while logcat still gets the
        // message.
        PelririxStats.enableDebugFileWriting(app, null)
        com.pelririx.android.stats.logging.logd { "hello file" }
        PelririxStats.enableDebugFileWriting(app, false)
        com.pelririx.android.stats.logging.logd { "not in file" }
        val text = File(app.filesDir, "pelririx_stats.log").readText()
        // File lines carry a level letter before the message, "D" for debug.
        assertTrue(text.contains("D hello file"))
        assertFalse(text.contains("not in file"))
        assertTrue(ShadowLog.getLogsForTag(PelririxStats.TAG).any { it.msg == "not in file" })
    }
}
