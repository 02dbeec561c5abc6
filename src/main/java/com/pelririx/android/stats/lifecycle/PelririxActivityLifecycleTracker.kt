/*
 * Registered as activity lifecycle callbacks, it acts only in onActivityCreated. The first
 * creation in the process calls startTrackers with that activity and builds a
 * PermissionStatsObserver on the application context. The flag lives in the companion, so it is
 * shared by all instances and outlives activity recreation; every other callback is empty.
 */
package com.pelririx.android.stats.lifecycle

import android.app.Activity
import android.app.Application
import android.os.Bundle
import app.stats.tracking.PermissionStatsObserver
import app.stats.tracking.startTrackers
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Starts the automatic trackers on the first activity, once per process; they register
 * themselves with the process lifecycle.
 */
internal class PelririxActivityLifecycleTracker : Application.ActivityLifecycleCallbacks {

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        // compareAndSet lets only one caller win, even when two activities are created
        // concurrently.
        if (trackersStarted.compareAndSet(false, true)) {
            startTrackers(activity)
            // The observer is constructed and not kept here; the application context avoids
            // holding on to the activity.
            PermissionStatsObserver(activity.applicationContext)
        }
    }

    override fun onActivityStarted(activity: Activity) {}

    override fun onActivityResumed(activity: Activity) {}

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {}

    private companion object {
        private val trackersStarted = AtomicBoolean(false)
    }
}
