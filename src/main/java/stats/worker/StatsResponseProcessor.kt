/*
 * Handles a stats response by rebuilding an Event from each entry in stats.events and deleting all
 * of those events from local storage in one call.
 */
package stats.worker

import android.content.Context
import app.stats.network.ResponseJson
import com.pelririx.android.stats.StatsUtils
import com.pelririx.android.stats.events.Event
import com.pelririx.android.stats.events.InternalEventKey
import com.pelririx.android.stats.logging.logd
import org.json.JSONObject

internal suspend fun processStatsResponse(response: ResponseJson, context: Context) {
    val eventsJson = response.getJSONObject("stats").getJSONArray("events")
    val events: ArrayList<Event> = arrayListOf()
    for (i in 0 until eventsJson.length()) {
        // The cast assumes every array entry is a JSON object, and getString and getLong throw if
        // name, id, time or cgid is missing.
        val eventJson = eventsJson.get(i) as JSONObject
        // unknown event names fall back to AD_VIEWED
        val key = InternalEventKey.fromString(eventJson.getString("name")) ?: InternalEventKey.AD_VIEWED
        val id = eventJson.getString("id")
        val time = eventJson.getLong("time")
        val cgid = eventJson.getString("cgid")
        // The optional adunit field selects the five-argument constructor.
        val event = if (eventJson.has("adunit")) {
            Event(key, id, time, cgid, eventJson.getString("adunit"))
        } else {
            Event(key, id, time, cgid)
        }
        events.add(event)
    }
    logd { "onResponse: $events" }
    StatsUtils.deleteEvents(context, events)
}
