/*
 * Follows events from storage to the server and back: storage order and content, deletion driven
 * by the server's response, the workers run directly through TestListenableWorkerBuilder, failure
 * handling in sendStatsRequest, and the install referrer listener driven by a client with fixed
 * answers.
 */
package com.pelririx.android.stats

import android.os.Bundle
import android.util.Log
import androidx.work.testing.TestListenableWorkerBuilder
import app.stats.network.RequestState
import app.stats.network.ResponseJson
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerClient.InstallReferrerResponse
import com.android.installreferrer.api.InstallReferrerStateListener
import com.android.installreferrer.api.ReferrerDetails
import com.pelririx.android.stats.events.InternalEventKey
import com.pelririx.android.stats.workers.ConfigDispatchWorker
import com.pelririx.android.stats.workers.StatsDispatchWorker
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowLog
import stats.referrer.InstallReferrerFetcher
import stats.referrer.InstallReferrerListener
import stats.worker.processStatsResponse

class UploadTest : StatsTestBase() {

    /**
     * Stores one event per key, without params, in the given order.
     */
    private fun store(vararg keys: InternalEventKey) = db { keys.forEach { StatsUtils.insertEvent(app, StatsUtils.makeEvent(it, null)) } }

    @Test
    fun storedEventsAreReadBackAndOnlyTheAcknowledgedOnesDeleted() {
        // Set before inserting, so the stored events carry "group-1" as cgid.
        StatsUtils.prefs(app).setCustomGroupId("group-1")
        db { StatsUtils.insertEvent(app, StatsUtils.makeEvent(InternalEventKey.AD_VIEWED, mapOf("adunit" to "u1"))) }
        store(InternalEventKey.DAU, InternalEventKey.APP_SESSION)
        val stored = storedEvents()
        assertEquals(listOf(InternalEventKey.AD_VIEWED, InternalEventKey.DAU, InternalEventKey.APP_SESSION), stored.map { it.key })
        assertEquals("group-1", stored[0].cgid)
        // asJson puts the params at the event's top level, so adunit reads directly.
        assertEquals("u1", stored[0].asJson().getString("adunit"))
        // Acknowledges the first two events; processStatsResponse deletes exactly those and keeps
        // APP_SESSION.
        val acknowledged = ResponseJson { put("stats", JSONObject().put("events", JSONArray(stored.take(2).map { it.asJson() }))) }
        db { processStatsResponse(acknowledged, app) }
        assertEquals(listOf(stored[2].eventId), storedEvents().map { it.eventId })
        // A stats object without an events array throws JSONException and deletes nothing.
        assertThrows(JSONException::class.java) { db { processStatsResponse(ResponseJson { put("stats", JSONObject()) }, app) } }
        assertEquals(1, storedEvents().size)
    }

    @Test
    fun theStatsWorkerUploadsTheStoredEvents() {
        initialise()
        store(InternalEventKey.DAU, InternalEventKey.FIRST_APP_OPEN)
        val ids = storedEvents().map { it.eventId }
        // doWork runs here directly, so the upload finishes before the checks.
        db { TestListenableWorkerBuilder.from(app, StatsDispatchWorker::class.java).build().doWork() }
        assertTrue(storedEvents().isEmpty())
        // Filtered by id because the server, started once per run, also holds events from earlier
        // tests.
        val sent = serverEvents().filter { it.getString("id") in ids }
        assertEquals(2, sent.size)
    }

    @Test
    fun anEmptyStoreSendsNothingAndAFailedUploadKeepsTheEvents() {
        ShadowLog.setLoggable(PelririxStats.TAG, Log.DEBUG)
        // A path under the server where the stats request fails, as the ERROR log below shows.
        initialise(server = "$serverUrl/missing")
        // With the store empty, sendStatsRequest logs and sends nothing.
        db { StatsUtils.sendStatsRequest(app) }
        assertTrue(ShadowLog.getLogsForTag(PelririxStats.TAG).any { it.msg.endsWith("Not sending stats as DB is empty") })
        store(InternalEventKey.DAU)
        db { StatsUtils.sendStatsRequest(app) }
        // After the failed request the event is still stored and isSending is false again.
        assertTrue(ShadowLog.getLogsForTag(PelririxStats.TAG).any { it.type == Log.ERROR && it.msg.startsWith("stats request failed") })
        assertEquals(1, storedEvents().size)
        assertFalse(RequestState.isSending)
    }

    @Test
    fun theConfigWorkerStoresTheSettingsAndFetchesReferrerAndAdvertisingId() {
        initialise()
        db { TestListenableWorkerBuilder.from(app, ConfigDispatchWorker::class.java).build().doWork() }
        val prefs = app.getSharedPreferences("pelririx_stats_pref", 0)
        // The worker stores the config the server was started with: cgid group-7 and upload limit
        // 500.
        assertEquals("group-7", prefs.getString("cgid", null))
        assertEquals(500, prefs.getInt("upload_limit", 0))
        // Waits for the three config-time referral and advertising-id names; no advertising id
        // ends up stored.
        await {
            allFirebaseNames.containsAll(
                listOf("event_referral_feature_not_supported", "event_referral_from_scheduled_config", "event_avdid_from_scheduled_config")
            )
        }
        assertNull(prefs.getString("advertising_id", null))
    }

    /**
     * Ready at once, connects without calling back, records endConnection, and always answers the
     * fixed referrer under "install_referrer".
     */
    private class StandInReferrerClient(private val referrer: String) : InstallReferrerClient() {
        var ended = false
        override fun isReady() = true
        override fun startConnection(listener: InstallReferrerStateListener) {}
        override fun endConnection() {
            ended = true
        }
        override fun getInstallReferrer() = ReferrerDetails(Bundle().apply { putString("install_referrer", referrer) })
    }

    @Test
    fun theReferrerListenerStoresTheReferrerAndReconnectsOnce() {
        initialise()
        val answers = mutableListOf<String?>()
        val client = StandInReferrerClient("utm_source=test")
        val listener = InstallReferrerListener(client, app, { answers.add(it) }, InstallReferrerFetcher())
        // FEATURE_NOT_SUPPORTED answers null; OK answers the referrer and ends the connection.
        listener.onInstallReferrerSetupFinished(InstallReferrerResponse.FEATURE_NOT_SUPPORTED)
        listener.onInstallReferrerSetupFinished(InstallReferrerResponse.OK)
        assertEquals(listOf(null, "utm_source=test"), answers)
        assertTrue(client.ended)
        // A later fetch answers the referrer the listener stored.
        InstallReferrerFetcher().fetchReferrer(app) { answers.add("stored: $it") }
        assertEquals("stored: utm_source=test", answers.last())

        // The first disconnect leaves the referrer as the latest answer; the second answers null
        // and sends event_referral_disconnected, the one reconnect attempt having been used.
        listener.onInstallReferrerServiceDisconnected()
        assertEquals("utm_source=test", answers.last())
        listener.onInstallReferrerServiceDisconnected()
        assertNull(answers.last())
        assertTrue(allFirebaseNames.contains("event_referral_disconnected"))

        // DEVELOPER_ERROR also answers null once and ends the connection.
        val refused = StandInReferrerClient("")
        val refusedAnswers = mutableListOf<String?>()
        InstallReferrerListener(refused, app, { refusedAnswers.add(it) }, InstallReferrerFetcher())
            .onInstallReferrerSetupFinished(InstallReferrerResponse.DEVELOPER_ERROR)
        assertEquals(listOf<String?>(null), refusedAnswers)
        assertTrue(refused.ended)
    }
}
