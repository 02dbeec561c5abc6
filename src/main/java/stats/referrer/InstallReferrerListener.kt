/*
 * Handles the InstallReferrerClient setup result and reports the outcome through the callback: the
 * referrer string on success and null on every failure path. On success the referrer is also saved
 * with setInstallReferer. The feature-not-supported, service-unavailable, dead-object and
 * final-disconnect cases each send their own Firebase event. A disconnect triggers one reconnect
 * through the fetcher, limited by the fetcher's shared counter.
 */
package stats.referrer

import android.content.Context
import android.os.DeadObjectException
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.pelririx.android.stats.PelririxStats
import com.pelririx.android.stats.StatsUtils
import com.pelririx.android.stats.logging.logd
import com.pelririx.android.stats.logging.loge

internal class InstallReferrerListener(
    private val client: InstallReferrerClient,
    private val context: Context,
    private val callback: (referrer: String?) -> Unit,
    private val fetcher: InstallReferrerFetcher
) : InstallReferrerStateListener {
    /**
     * Response codes other than these three end the connection and report null.
     */
    override fun onInstallReferrerSetupFinished(responseCode: Int) {
        when (responseCode) {
            InstallReferrerClient.InstallReferrerResponse.OK -> {
                try {
                    // Reading installReferrer queries the connected service; a dead binder shows
                    // up here as a DeadObjectException, which is reported as null.
                    val referrerDetails = client.installReferrer
                    val referrerUrl: String = referrerDetails.installReferrer
                    StatsUtils.prefs(context).setInstallReferer(referrerUrl)
                    logd { referrerMessage(referrerUrl) }
                    callback.invoke(referrerUrl)
                } catch (e: DeadObjectException) {
                    loge(e) { deadObjectMessage(e) }
                    PelririxStats.sendFirebaseEvent("event_referral_dead_object_caught")
                    callback.invoke(null)
                } finally {
                    // This runs after the callback, so the connection stays open until the
                    // callback returns; an exception not caught above still ends the connection
                    // before it propagates.
                    client.endConnection()
                }
            }
            InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED -> {
                logd { featureNotSupportedMessage() }
                PelririxStats.sendFirebaseEvent("event_referral_feature_not_supported")
                callback.invoke(null)
            }
            InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE -> {
                logd { serviceUnavailableMessage() }
                PelririxStats.sendFirebaseEvent("event_referral_service_unavailable")
                callback.invoke(null)
            }
            else -> {
                // Any other code, for example DEVELOPER_ERROR, lands here and sends no Firebase
                // event.
                client.endConnection()
                callback.invoke(null)
            }
        }
    }

    override fun onInstallReferrerServiceDisconnected() {
        // The first disconnect in the process starts a fresh fetch that reuses this callback, and
        // a stored referrer makes that fetch answer at once without connecting. Every later
        // disconnect reports null.
        if (InstallReferrerFetcher.reconnectAttempts == 0) {
            InstallReferrerFetcher.reconnectAttempts += 1
            fetcher.fetchReferrer(context) { callback.invoke(it) }
        } else {
            PelririxStats.sendFirebaseEvent("event_referral_disconnected")
            callback.invoke(null)
        }
    }

    private companion object {
        private fun referrerMessage(referralUrl: String) = "onInstallReferrerSetupFinished: $referralUrl"
        private fun deadObjectMessage(e: DeadObjectException) = e.message ?: "onInstallReferrerSetupFinished: DeadObjectException"
        private fun featureNotSupportedMessage() = "onInstallReferrerSetupFinished: FEATURE_NOT_SUPPORTED"
        private fun serviceUnavailableMessage() = "onInstallReferrerSetupFinished: SERVICE_UNAVAILABLE"

    }

}
