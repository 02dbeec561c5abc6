/*
 * Completes setup for a cdo installation: a valid client id is fetched and saved, requests are
 * initialised and one stats request is sent.
 */
package stats.worker

import app.stats.StatsPrefs
import com.pelririx.android.stats.PelririxStats
import com.pelririx.android.stats.StatsUtils
import com.pelririx.android.stats.logging.logd

internal suspend fun PelririxStats.initializeCdo(statsPrefs: StatsPrefs, acId: String?, apId: String?) {
    logd { "cdo installation detected and clientID is not retrieved yet" }
    // Meanwhile the state is not INITIALISED, so the other functions here that check it skip their
    // stats requests.
    sdkState = SdkState.WAITING_FOR_CDO_ID
    val cdoClientId = StatsUtils.getValidCdoClientId(applicationContext)
    logd { "valid cdo clientID retrieved = $cdoClientId" }
    statsPrefs.setClientId(cdoClientId)
    statsPrefs.markCdoClidReceived()

    StatsUtils.initRequests(applicationContext, acId, apId)
    StatsUtils.sendStatsRequest(applicationContext)

    sdkState = SdkState.INITIALISED
}
