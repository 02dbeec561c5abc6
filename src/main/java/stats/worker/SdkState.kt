/*
 * Setup stages; the senders here upload at once only in INITIALISED.
 */
package stats.worker

enum class SdkState {
    NOT_INITIALISED, WAITING_FOR_CDO_ID, INITIALISED
}
