/*
 * Represents one stored event row and turns it into the JSON object sent to the server. The
 * secondary constructors build unsaved events with id 0, either without params or with a single
 * adunit param.
 */
package com.pelririx.android.stats.events

import org.json.JSONObject

/**
 * A row of the event table. The optional params are kept as JSON text and go out at the top level
 * of [asJson], beside the name, id, time and cgid.
 */
class Event(
    val id: Int,
    val key: InternalEventKey,
    val eventId: String?,
    val time: Long,
    var cgid: String?,
    val optionalParams: String?
) {
    constructor(key: InternalEventKey, eventId: String, time: Long, cgid: String) :
        this(0, key, eventId, time, cgid, null)

    constructor(key: InternalEventKey, eventId: String, time: Long, cgid: String, adunit: String) :
        this(0, key, eventId, time, cgid, JSONObject().put("adunit", adunit).toString())

    /**
     * The fixed fields are put after the params, so a param named name, id, time or cgid is
     * replaced. For example, params {"name":"x","screen":"home"} with key DAU give name DAU and
     * keep screen. A null eventId removes id, and a null cgid is sent as an empty string.
     */
    fun asJson(): JSONObject {
        val json = optionalParams?.let { JSONObject(it) } ?: JSONObject()
        return json.put("name", key.name)
            .put("id", eventId)
            .put("time", time)
            .put("cgid", cgid ?: "")
    }
}
