/*
 * WorkManager background job that sends the config request and then fills in two stored values
 * when they are missing: the install referrer and the advertising id. A failed config request is
 * logged and does not stop the later steps, and the job reports success either way.
 */
package com.pelririx.android.stats.workers

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerParameters
import com.pelririx.android.stats.PelririxStats
import com.pelririx.android.stats.StatsUtils
import com.pelririx.android.stats.logging.logd
import com.pelririx.android.stats.logging.loge
import stats.referrer.InstallReferrerFetcher

internal class ConfigDispatchWorker(
    private val appContext: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(appContext, workerParams) {

    override suspend fun doWork(): Result {
        logd { configRequestLabel() }

        try {

            StatsUtils.sendConfigRequest(appContext)
        } catch (e: Exception) {
            loge(e) { errorMessage(e) }
        }

        // Null or blank counts as missing, and the fetch finishes asynchronously, so its callback
        // can run after doWork has already returned.
        val referrer = StatsUtils.prefs(appContext).prefs.getString("install_referer", null);
        if(referrer == null || referrer.isBlank()){
            InstallReferrerFetcher().fetchReferrer(appContext){
                logd { referralLogMessage(it) }
                PelririxStats.sendFirebaseEvent("event_referral_from_scheduled_config")
            }
        }

        // The advertising id gets the same missing check; the lookup's callback only logs the
        // value and sends an analytics event.
        val advId = StatsUtils.prefs(appContext).prefs.getString("advertising_id", null);
        if(advId == null || advId.isBlank()){
            StatsUtils.getAdvertiserId(appContext) {
                logd { advIdLogMessage(it) }
                PelririxStats.sendFirebaseEvent("event_avdid_from_scheduled_config")
            }
        }

        return Result.success()
    }

    companion object {
        private fun configRequestLabel() = "Doing Config request"
        private fun referralLogMessage(referral: String?) = "doWork: fetching referral from scheduled config. Referral=$referral"
        private fun advIdLogMessage(advId: String?) = "doWork: fetching advertisement id from scheduled config. Advid=$advId"
        private fun errorMessage(e: Exception) = e.message ?: "ConfigDispatchWorker doWork: exception"
    }
}
