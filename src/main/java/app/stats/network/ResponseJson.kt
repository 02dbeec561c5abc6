/*
 * Wraps JSONObject with two constructors: one runs a receiver lambda on a new empty object, the
 * other parses a JSON string.
 */
package app.stats.network

import org.json.JSONObject

/**
 * A JSONObject filled by a builder lambda, or parsed from the server's answer.
 */
class ResponseJson : JSONObject {
    constructor(build: ResponseJson.() -> Unit) : super() {
        build()
    }

    constructor(json: String) : super(json)
}
