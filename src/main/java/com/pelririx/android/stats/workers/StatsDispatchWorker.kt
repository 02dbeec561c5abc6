/*
 * WorkManager background job that sends the stats request once per run and logs any exception the
 * request throws.
 */
package com.pelririx.android.stats.workers

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerParameters
import com.pelririx.android.stats.StatsUtils
import com.pelririx.android.stats.logging.logd
import com.pelririx.android.stats.logging.loge

internal class StatsDispatchWorker(
    private val appContext: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(appContext, workerParams) {

    override suspend fun doWork(): Result {
        logd { requestLabel() }

        try {
            StatsUtils.sendStatsRequest(appContext)
        } catch (e: Exception) {
            loge(e) { errorMessage(e) }
        }

        // A caught failure still ends as success, so WorkManager does not retry this run.
        return Result.success()
    }

    companion object {
        private fun requestLabel() = "Doing Stats request"
        private fun errorMessage(e: Exception) = e.message ?: "StatsDispatchWorker doWork: exception"
    }
}
