/*
 * Each test starts from resetSdk and usually calls initialise, which points the SDK at the server
 * from serverUrl through meta-data and records every Firebase event into firebaseEvents.
 * Background results are read with storedEvents, db and serverEvents, and await polls for them
 * while running the main looper.
 */
package com.pelririx.android.stats

import android.app.Application
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import app.stats.network.RequestState
import com.pelririx.android.stats.events.Event
import com.pelririx.android.stats.lifecycle.PelririxActivityLifecycleTracker
import java.net.URL
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stats.referrer.InstallReferrerFetcher
import stats.worker.SdkState

/**
 * Resets the SDK's process-wide state before each test (Robolectric keeps statics across tests),
 * and gives the app's meta-data, the stand-in stats server and the Firebase events received.
 */
@RunWith(RobolectricTestRunner::class)
abstract class StatsTestBase {
    val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Guarded by its own lock in the recording callback and in allFirebaseNames.
     */
    val firebaseEvents = mutableListOf<Pair<String, Bundle>>()
    /** The Firebase events received, less the "event_" ones that the config worker sends at initialise. */
    val firebaseNames get() = allFirebaseNames.filterNot { it.startsWith("event_") }
    /**
     * Copies the names under the lock, so callers get a snapshot.
     */
    val allFirebaseNames get() = synchronized(firebaseEvents) { firebaseEvents.map { it.first } }

    @Before
    fun resetSdk() {
        // The fields below are private statics reached by reflection; clearing them lets each test
        // start uninitialised, with no queued Firebase events and no started trackers.
        PelririxStats.sdkState = SdkState.NOT_INITIALISED
        static(StatsUtils::class.java, "database").set(null, null)
        static(PelririxStats::class.java, "firebaseEventCallback").set(null, null)
        (static(PelririxStats::class.java, "earlyFirebaseEventsList").get(null) as MutableList<*>).clear()
        (static(PelririxActivityLifecycleTracker::class.java, "trackersStarted").get(null) as AtomicBoolean).set(false)
        // isSending and reconnectAttempts go back to their start values, which the upload and
        // referrer tests rely on.
        RequestState.isSending = false
        InstallReferrerFetcher.reconnectAttempts = 0
        // A fresh test WorkManager, so unique work from an earlier test isn't counted.
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
    }

    fun setMetaData(vararg entries: Pair<String, String>) {
        val packageInfo = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_META_DATA)
        // Replaces the whole meta-data bundle: keys not passed are gone, so setMetaData() with no
        // entries clears the server and the ids.
        packageInfo.applicationInfo!!.metaData = Bundle().apply { entries.forEach { putString(it.first, it.second) } }
        shadowOf(app.packageManager).installPackage(packageInfo)
    }

    /** Initialises with ids given, the server set, and a Firebase callback that records events. */
    fun initialise(server: String = serverUrl) {
        setMetaData("com.pelririx.android.server" to server)
        PelririxStats.initialise(app, "test-acid", "test-apid")
        PelririxStats.listenToFirebaseEvents { name, bundle -> synchronized(firebaseEvents) { firebaseEvents.add(name to bundle) } }
    }

    fun storedEvents(): List<Event> = runBlocking(Dispatchers.IO) { StatsUtils.getEvents(app) }

    fun <T> db(block: suspend () -> T): T = runBlocking(Dispatchers.IO) { block() }

    /** Waits for the SDK's background work, running the main looper meanwhile. */
    fun await(condition: () -> Boolean) {
        // Up to 200 rounds with 25 ms sleeps, about five seconds, before failing.
        repeat(200) {
            // Under Robolectric, work posted to the main looper runs only when idled, so each
            // round idles it first.
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(25)
        }
        fail("condition not met in time")
    }

    /** The events the stand-in server has stored. */
    fun serverEvents(): List<JSONObject> {
        // The server lists each stored upload with the event under "event".
        val stored = JSONArray(URL("$serverUrl/events").readText())
        return (0 until stored.length()).map { stored.getJSONObject(it).getJSONObject("event") }
    }

    private fun static(owner: Class<*>, name: String) = owner.getDeclaredField(name).apply { isAccessible = true }

    companion object {
        /** The stats server stand-in, started once for the whole run. */
        val serverUrl: String by lazy {
            // Started once per run; the cgid and upload-limit arguments are the values
            // UploadTest's config test reads back from prefs.
            val process = ProcessBuilder("node", "stubs/stats-server.js", "0", "cgid=group-7", "upload-limit=500")
                .redirectErrorStream(true).start()
            // The shutdown hook stops the node process when the JVM exits.
            Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
            // The server's first output line announces its port after "listening on ".
            val port = process.inputStream.bufferedReader().readLine().removePrefix("listening on ")
            "http://127.0.0.1:$port"
        }
    }
}
