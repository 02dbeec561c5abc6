/*
 * Builds a stats request from stored events: every event is converted to JSON and sent on the IO
 * dispatcher, or, if none are stored, the sending flag is cleared.
 */
package stats.worker

import android.content.Context
import app.stats.network.RequestState
import com.pelririx.android.stats.PelririxStats
import com.pelririx.android.stats.StatsUtils
import com.pelririx.android.stats.StatsUtils.sendStatsRequest
import com.pelririx.android.stats.logging.logd
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun PelririxStats.generateStatsRequest(context: Context) {
    val events = StatsUtils.getEvents(context)
    val jsonEvents: ArrayList<JSONObject> = arrayListOf()
    jsonEvents.addAll(events.map { it.asJson() })

    if (jsonEvents.isNotEmpty()) {
        withContext(Dispatchers.IO) {
            sendStatsRequest(context, jsonEvents)
        }
    } else {
        // With no request made, the shared RequestState flag is reset here rather than left as it
        // was.
        RequestState.isSending = false
        logd { "generateStatsRequest: Not sending stats as DB is empty" }
    }
}
