// The README's example: an app that uses the SDK, run under Robolectric as its host.
// Run with the README's example command; it prints what the app and the stats server saw.
package example

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Looper
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.work.testing.WorkManagerTestInitHelper
import com.pelririx.android.stats.PelririxStats
import com.pelririx.android.stats.events.InternalEventKey
import java.net.URL
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The stats server's base URL, overridable with the example.server system property; it goes into
 * the manifest meta-data that StatsUtils.post reads.
 */
val server: String = System.getProperty("example.server", "http://127.0.0.1:8080")

class ExampleApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // Must run before initialise, so the meta-data and WorkManager exist when the SDK
        // schedules work and sends requests.
        setUpAsTheMergedManifestWould(this)
        PelririxStats.initialise(this, acId = "example-acid", apId = "example-apid")
        // Each event meant for Firebase is only printed, together with its bundle.
        PelririxStats.listenToFirebaseEvents { name, bundle -> println("Firebase event: $name $bundle") }
    }
}

class ExampleActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Dispatches one event of each kind while the activity is created, so all of them happen
        // on the first launch.
        PelririxStats.dispatchEvent(this, InternalEventKey.FIRST_HOME_SCREEN, mapOf("screen" to "home"))
        PelririxStats.dispatchAdViewedEvent("home-banner")
        PelririxStats.dispatchCustomRevenueEvent("LEVEL_COMPLETE", 0.99, "USD")
        PelririxStats.dispatchAdImpressionEvent(0.02, "USD", "example-network")
    }
}

/**
 * What an app's merged manifest gives: the meta-data with the stats server's address, and the
 * start-up of WorkManager and ProcessLifecycleOwner.
 */
fun setUpAsTheMergedManifestWould(context: Context) {
    val packageInfo = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_META_DATA)
    // Sets the meta-data on the fetched package info; installing that info again through
    // Robolectric's shadow makes later GET_META_DATA lookups return it.
    packageInfo.applicationInfo!!.metaData = Bundle().apply { putString("com.pelririx.android.server", server) }
    shadowOf(context.packageManager).installPackage(packageInfo)
    WorkManagerTestInitHelper.initializeTestWorkManager(context)
    // Initialises ProcessLifecycleOwner through its internal init method, found by reflection, so
    // trackers can register with the process lifecycle.
    ProcessLifecycleOwner::class.java.getDeclaredMethod("init\$lifecycle_process", Context::class.java).invoke(null, context)
}

@RunWith(RobolectricTestRunner::class)
@Config(application = ExampleApplication::class)
class ExampleAppRun {
    @Test
    fun run() {
        // setup() takes the activity through create, start and resume, which runs
        // ExampleActivity.onCreate.
        val activity = Robolectric.buildActivity(ExampleActivity::class.java).setup()
        // Forty rounds of draining the main looper and sleeping 50 ms, about two seconds in all,
        // give background inserts and uploads time to finish while main-thread tasks keep running.
        repeat(40) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        activity.pause().stop()
        // Advances the paused main looper by one second, so delayed tasks posted on stopping get
        // to run.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        // An event dispatched after the activity has stopped; the following second of sleep gives
        // it time before the server is queried.
        PelririxStats.dispatchEvent(activity.get(), InternalEventKey.FIRST_APP_OPEN)
        Thread.sleep(1000)
        println("Events the stats server stored and acknowledged:")
        // Fetches the server's stored events with a plain GET and prints the body.
        println(URL("$server/events").readText())
    }
}
