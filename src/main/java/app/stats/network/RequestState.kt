/*
 * A process-wide flag that StatsUtils.sendStatsRequest checks and sets under a lock on this
 * object.
 */
package app.stats.network

/**
 * True while a stats upload runs, so only one runs at a time.
 */
object RequestState {
    @Volatile
    var isSending = false
}
