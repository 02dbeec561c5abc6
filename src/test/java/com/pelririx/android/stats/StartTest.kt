/*
 * Checks what initialise sets up and what the lifecycle observers record. setPackage rewrites the
 * install time and requested permissions, so install age drives the day-bucket, retention and
 * permission events. Observers are called directly with the process lifecycle owner where a test
 * needs exact control, and keyNames keeps only names that parse as an InternalEventKey.
 */
package com.pelririx.android.stats

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.work.WorkManager
import app.stats.StatsPrefsMigrator
import app.stats.tracking.DauDayObserver
import app.stats.tracking.SessionObserver
import com.pelririx.android.stats.events.InternalEventKey
import com.pelririx.android.stats.events.InternalEventKey.APP_DAU
import com.pelririx.android.stats.events.InternalEventKey.APP_DAU_DAY_1
import com.pelririx.android.stats.events.InternalEventKey.APP_SESSION
import com.pelririx.android.stats.events.InternalEventKey.APP_SESSION_DURATION
import com.pelririx.android.stats.events.InternalEventKey.DAU
import com.pelririx.android.stats.events.InternalEventKey.FIRST_APP_SESSION_DURATION
import com.pelririx.android.stats.events.InternalEventKey.PERMISSION_CAMERA_GRANTED
import com.pelririx.android.stats.exceptions.InitException
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowApplication
import stats.lifecycle.ApplicationObserver
import stats.worker.SdkState
import stubs.cdo.CdoClientIdProvider

class StartTest : StatsTestBase() {
    private val prefs get() = app.getSharedPreferences("pelririx_stats_pref", 0)
    private val keyNames get() = firebaseNames.filter { InternalEventKey.fromString(it) != null }

    private fun setPackage(installedAgoMs: Long, vararg requestedPermissions: String) {
        val packageInfo = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_META_DATA)
        // Install and update times both sit installedAgoMs in the past; DAYS.toMillis(3) makes the
        // app three days old.
        packageInfo.firstInstallTime = System.currentTimeMillis() - installedAgoMs
        packageInfo.lastUpdateTime = packageInfo.firstInstallTime
        packageInfo.requestedPermissions = arrayOf(*requestedPermissions)
        shadowOf(app.packageManager).installPackage(packageInfo)
    }

    @Test
    fun initialiseStoresTheIdsAndSchedulesTheWorkersOnce() {
        initialise()
        assertEquals(SdkState.INITIALISED, PelririxStats.sdkState)
        assertEquals("test-apid", prefs.getString("apid", null))
        for (work in listOf("pelririx_stats_dispatch", "pelririx_config_dispatch")) {
            assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork(work).get().size)
        }
        // A second initialise with other ids leaves the stored acid as first set.
        PelririxStats.initialise(app, "other-acid", "other-apid")
        assertEquals("test-acid", prefs.getString("acid", null))
    }

    @Test
    fun initialiseTakesTheIdsFromTheManifestElseThrows() {
        // Empty meta-data gives no ids, so initialise without ids throws and the state stays
        // NOT_INITIALISED.
        setMetaData()
        assertThrows(InitException::class.java) { PelririxStats.initialise(app) }
        assertEquals(SdkState.NOT_INITIALISED, PelririxStats.sdkState)
        setMetaData("com.pelririx.android.acid" to "meta-acid", "com.pelririx.android.apid" to "meta-apid")
        PelririxStats.initialise(app)
        assertEquals(SdkState.INITIALISED, PelririxStats.sdkState)
        assertEquals("meta-acid", StatsUtils.prefs(app).getAccountId())
    }

    @Test
    fun onlyTheMainProcessInitialises() {
        // A name with a ":remote" suffix is not the main process: initialise returns without
        // throwing and the state stays NOT_INITIALISED.
        ShadowApplication.setProcessName("${app.packageName}:remote")
        PelririxStats.initialise(app, "acid", "apid")
        assertEquals(SdkState.NOT_INITIALISED, PelririxStats.sdkState)
    }

    @Test
    fun theCdoClientIdIsStoredBeforeInitialising() {
        // Registered under the package name plus ".cdo"; the test awaits INITIALISED instead of
        // asserting it, then expects the provider's client id to be the stored one.
        val cdo = Robolectric.setupContentProvider(CdoClientIdProvider::class.java, "${app.packageName}.cdo")
        initialise()
        await { PelririxStats.sdkState == SdkState.INITIALISED }
        assertEquals(cdo.clientId, StatsUtils.prefs(app).getClientId())
        assertTrue(prefs.getBoolean("is_cdo_clid_received", false))
    }

    @Test
    fun theFirstActivityStartsTheTrackersOnce() {
        initialise()
        // One hour old, requesting camera and audio but granted only the camera, so only
        // PERMISSION_CAMERA_GRANTED is expected.
        setPackage(TimeUnit.HOURS.toMillis(1), Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val registry = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry
        val observers = registry.observerCount
        Robolectric.buildActivity(Activity::class.java).setup()
        // Two activities add only four observers, showing the trackers start once per process.
        Robolectric.buildActivity(Activity::class.java).setup()
        assertEquals(observers + 4, registry.observerCount)
        try {
            // Resuming and then falling back to CREATED drives session start and session end; the
            // stored keys are compared sorted, so their order does not matter.
            registry.currentState = Lifecycle.State.RESUMED
            registry.currentState = Lifecycle.State.CREATED
            val expected = listOf(DAU, APP_SESSION, APP_DAU, APP_DAU_DAY_1, PERMISSION_CAMERA_GRANTED, APP_SESSION_DURATION, FIRST_APP_SESSION_DURATION)
            await { storedEvents().map { it.key }.sorted() == expected.sorted() }
        } finally {
            // The process lifecycle owner outlives the test, so the state is put back even if the
            // await fails.
            registry.currentState = Lifecycle.State.CREATED
        }
    }

    @Test
    fun sessionsStartAfterTheTimeoutAndAppDauGoesOutOncePerDay() {
        initialise()
        setPackage(0)
        val observer = SessionObserver(Robolectric.buildActivity(Activity::class.java).get())
        val owner = ProcessLifecycleOwner.get()
        // Only the first resume and pause report: session and APP_DAU at resume, the two duration
        // events at pause; the second pair falls inside the session timeout and adds nothing.
        observer.onResume(owner)
        observer.onPause(owner)
        observer.onResume(owner)
        observer.onPause(owner)
        assertEquals(listOf("APP_SESSION", "APP_DAU", "APP_SESSION_DURATION", "FIRST_APP_SESSION_DURATION"), keyNames)
        // Eleven minutes back puts the last session past the timeout, so the next resume starts a
        // new session, but APP_DAU, once per day, and the first-duration event are not repeated.
        StatsUtils.prefs(app).setLastAppSessionTimestamp(System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(11))
        observer.onResume(owner)
        observer.onPause(owner)
        assertEquals(listOf("APP_SESSION", "APP_SESSION_DURATION"), keyNames.drop(4))
    }

    @Test
    fun dayBucketsAndDauAreReportedOnce() {
        initialise()
        // Three days old falls in the day 2 to 7 bucket; two rounds of resume and start still give
        // one bucket event and one stored DAU.
        setPackage(TimeUnit.DAYS.toMillis(3))
        val activity = Robolectric.buildActivity(Activity::class.java).get()
        val dayObserver = DauDayObserver(activity)
        val applicationObserver = ApplicationObserver(activity)
        val owner = ProcessLifecycleOwner.get()
        repeat(2) {
            dayObserver.onResume(owner)
            applicationObserver.onStart(owner)
        }
        assertEquals(listOf("APP_DAU_DAY_2_TO_7"), keyNames)
        await { storedEvents().map { it.key }.sorted() == listOf(DAU, InternalEventKey.APP_DAU_DAY_2_TO_7) }
        setPackage(TimeUnit.DAYS.toMillis(31))
        dayObserver.onResume(owner)
        assertEquals(1, keyNames.size)
    }

    @Test
    fun retentionEventsGoOutOnceWhenTheCallbackIsSet() {
        // 7 × 24 + 1 hours puts the install one hour past seven days, giving retention_day_7 and
        // no other retention name.
        setPackage(TimeUnit.HOURS.toMillis(7 * 24 + 1))
        initialise()
        PelririxStats.listenToFirebaseEvents { name, _ -> firebaseEvents.add(name to android.os.Bundle()) }
        assertEquals(listOf("retention_day_7"), firebaseNames.filter { it.startsWith("retention") })
    }

    @Test
    fun legacyPrefsAreMigratedOnce() {
        // A legacy "quick_stats" file holding an apid makes migration needed; opening the SDK
        // prefs runs it and marks it done.
        app.getSharedPreferences("quick_stats", 0).edit().putString("apid", "legacy").commit()
        assertTrue(StatsPrefsMigrator.needsMigration(app, prefs))
        StatsUtils.prefs(app)
        assertTrue(prefs.getBoolean("has_migration_been_done", false))
        assertFalse(StatsPrefsMigrator.needsMigration(app, prefs))
    }

    @Test
    fun theClientIdIsMadeOnce() {
        val statsPrefs = StatsUtils.prefs(app)
        // A fresh prefs object returns the id made by the first read.
        val clientId = statsPrefs.getClientId()
        assertTrue(clientId.startsWith("b1-"))
        assertEquals(39, clientId.length)
        assertEquals(clientId, StatsUtils.prefs(app).getClientId())
    }
}
