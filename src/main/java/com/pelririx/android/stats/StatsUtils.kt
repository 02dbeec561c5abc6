/*
 * Holds the SDK's shared helpers: one Room database per process, the preferences wrapper, event
 * construction and validation, WorkManager scheduling and the HTTP calls to the stats server.
 * makeEvent builds an event, and insertEvent stamps it with the current custom group id and keeps
 * it in the event table until an upload. sendStatsRequest lets only one upload run at a time
 * through RequestState. Every request body carries the client, app and account ids from
 * StatsPrefs, and the server address is read from the manifest meta-data on each call. Ad and
 * custom revenue counters live in the preferences and feed the milestone lookups in FirebaseKey.
 */
package com.pelririx.android.stats

import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.core.content.edit
import androidx.room.Room
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import app.stats.StatsPrefs
import app.stats.network.RequestState
import app.stats.network.ResponseJson
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.pelririx.android.stats.events.Event
import com.pelririx.android.stats.events.IapEvent
import com.pelririx.android.stats.events.InternalEventKey
import com.pelririx.android.stats.exceptions.InitException
import com.pelririx.android.stats.firebase.FirebaseKey
import com.pelririx.android.stats.logging.StatsLogger
import com.pelririx.android.stats.logging.loge
import com.pelririx.android.stats.storage.StatsDatabase
import com.pelririx.android.stats.storage.StatsDatabase_Impl
import com.pelririx.android.stats.workers.ConfigDispatchWorker
import com.pelririx.android.stats.workers.StatsDispatchWorker
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.Currency
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import stats.worker.PurchaseDeleteContinuation
import stats.worker.PurchaseListContinuation
import stats.worker.generateStatsRequest
import stats.worker.processStatsResponse

internal object StatsUtils {

    private const val DATABASE_NAME = "pelririx_stats_db"
    private const val SERVER_METADATA_KEY = "com.pelririx.android.server"
    private const val STATS_WORK_NAME = "pelririx_stats_dispatch"
    private const val CONFIG_WORK_NAME = "pelririx_config_dispatch"

    /**
     * Volatile so that the unlocked read in database() sees a fully published instance.
     */
    @Volatile
    private var database: StatsDatabase_Impl? = null

    /**
     * The one database of the process.
     */
    fun database(context: Context): StatsDatabase_Impl = database ?: synchronized(this) {
        // Checked again under the lock so two threads that both pass the first check build only
        // one database. applicationContext keeps no activity alive. The cast relies on Room
        // building StatsDatabase_Impl for StatsDatabase.
        database ?: (Room.databaseBuilder(context.applicationContext, StatsDatabase::class.java, DATABASE_NAME)
            .build() as StatsDatabase_Impl).also { database = it }
    }

    /**
     * Builds a new StatsPrefs wrapper on every call; nothing is cached here.
     */
    fun prefs(context: Context) = StatsPrefs(context)

    /**
     * Stores the event with the custom group id in force now.
     */
    fun insertEvent(context: Context, event: Event) {
        // Overwrites whatever cgid the event carries, such as the empty string from makeEvent. The
        // stored row therefore holds the group id in force at insert time, not at creation.
        event.cgid = prefs(context).getCustomGroupId()
        database(context).eventDao().insertEvents(event)
    }

    /**
     * The unchecked cast assumes the DAO returns Event rows.
     */
    @Suppress("UNCHECKED_CAST")
    fun getEvents(context: Context): List<Event> = database(context).eventDao().getEvents(-1) as List<Event>

    /**
     * Deletes by the events' string eventId, not by the row id; an event with a null eventId
     * passes null to the DAO.
     */
    fun deleteEvents(context: Context, events: List<Event>) =
        database(context).eventDao().deleteEvents(events.map { it.eventId })

    /**
     * Row id 0 makes the nullif in EventInsertAdapter let SQLite assign the id. Each event gets a
     * random UUID as eventId and the current wall-clock time, and cgid is left empty for
     * insertEvent to fill. A params map becomes JSON text, e.g. mapOf("screen" to "home") gives
     * {"screen":"home"}; a null map stores null.
     */
    fun makeEvent(eventName: InternalEventKey, optionalParams: Map<String, Any?>?) = Event(
        0,
        eventName,
        UUID.randomUUID().toString(),
        System.currentTimeMillis(),
        "",
        optionalParams?.let { JSONObject(it).toString() }
    )

    fun makeCustomRevenueEvent(eventName: String) =
        makeEvent(InternalEventKey.CUSTOM_REVENUE, mapOf("event_name" to eventName))

    /**
     * The value goes into the params as a JSON number, and the currency goes in as given, without
     * case change.
     */
    fun makeCustomRevenueEvent(eventName: String, eventValue: Double, eventCurrency: String) = makeEvent(
        InternalEventKey.CUSTOM_REVENUE,
        mapOf("event_name" to eventName, "value" to eventValue, "currency" to eventCurrency)
    )

    /**
     * Requires one or more uppercase letters, digits or underscores: "LEVEL_COMPLETE" passes,
     * while "level_complete" and the empty string fail.
     */
    fun isValidForm(eventName: String) = eventName.matches(Regex("[A-Z0-9_]+"))

    fun isWithin255CharLength(eventName: String) = eventName.length <= 255

    /**
     * Checks only the shape, e.g. "usd" passes and "US1" fails; isValidCurrency checks whether the
     * code exists.
     */
    fun isThreeLetters(currency: String) = currency.matches(Regex("[A-Za-z]{3}"))

    /**
     * True for a code that ISO 4217 knows, in either case.
     */
    fun isValidCurrency(currency: String) = try {
        // Upper-casing first makes "usd" resolve to USD. Currency.getInstance throws
        // IllegalArgumentException for a code it does not know, and that becomes false.
        Currency.getInstance(currency.uppercase())
        true
    } catch (e: IllegalArgumentException) {
        false
    }

    /**
     * Returns a new map; entries whose value is null are kept.
     */
    fun removeNullKeyEntriesFromMap(map: Map<*, *>) = map.filterKeys { it != null }

    /**
     * Before Android P the name is read from /proc/self/cmdline, whose arguments are
     * NUL-separated; the text before the first NUL is the process name.
     */
    fun getProcessName(): String? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        Application.getProcessName()
    } else {
        File("/proc/self/cmdline").readText().substringBefore('\u0000')
    }

    fun getApplicationId(context: Context): String = context.packageName

    /**
     * Stores the given ids; a missing one is read from the manifest meta-data, and InitException
     * is thrown when that has none either. Then schedules the stats and config workers.
     */
    fun initRequests(context: Context, acId: String?, apId: String?) {
        val prefs = prefs(context)
        acId?.let { prefs.setAccountId(it) }
        apId?.let { prefs.setAppId(it) }
        prefs.getAccountId()
        prefs.getAppId()
        val workManager = WorkManager.getInstance(context)
        // KEEP leaves an already enqueued job of the same name untouched, so calling this again
        // neither duplicates nor restarts the schedule. 15 minutes is the shortest period
        // WorkManager allows.
        workManager.enqueueUniquePeriodicWork(
            STATS_WORK_NAME,
            ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequest.Builder(StatsDispatchWorker::class.java, 15, TimeUnit.MINUTES).build()
        )
        workManager.enqueueUniquePeriodicWork(
            CONFIG_WORK_NAME,
            ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequest.Builder(ConfigDispatchWorker::class.java, 1, TimeUnit.DAYS).build()
        )
    }

    /**
     * Uploads the stored events, one upload at a time. A failed upload is logged and keeps the
     * events for the next one.
     */
    suspend fun sendStatsRequest(context: Context) {
        // The check and the set happen together under the lock, so of two concurrent callers only
        // one proceeds and the other returns at once without waiting. That return comes before the
        // try, so it never clears the flag owned by the running upload.
        synchronized(RequestState) {
            if (RequestState.isSending) return
            RequestState.isSending = true
        }
        try {
            // The request work runs on the IO dispatcher, and the caller's dispatcher resumes
            // afterwards.
            withContext(Dispatchers.IO) {
                PelririxStats.generateStatsRequest(context)
            }
        } catch (e: Exception) {
            // Any exception is logged and swallowed, so callers never see a failed upload.
            loge(e) { e.message ?: "sendStatsRequest: exception" }
        } finally {
            // Cleared in finally so that a failure or cancellation does not block every later
            // upload.
            RequestState.isSending = false
        }
    }

    /**
     * Posts the events with the ids to the stats server; the events it acknowledges are deleted.
     */
    suspend fun sendStatsRequest(context: Context, jsonEvents: List<JSONObject>) {
        // The body is the three ids plus an events array, e.g.
        // {"clid":…,"apid":…,"acid":…,"events":[…]}. post runs on the calling thread, since this
        // overload does not switch dispatcher.
        val body = idsJson(prefs(context)).put("events", JSONArray(jsonEvents))
        // The raw response text is parsed into ResponseJson; malformed JSON throws JSONException
        // out of this call.
        processStatsResponse(ResponseJson(post(context, "stats", body)), context)
    }

    fun sendConfigRequest(context: Context) {
        val prefs = prefs(context)
        // Expects a JSON object in the response. Each top-level key is handed to putSetting with
        // its value, whatever its JSON type.
        val settings = JSONObject(post(context, "config", idsJson(prefs)))
        settings.keys().forEach { prefs.putSetting(it, settings.get(it)) }
    }

    /**
     * JSONObject.put with a null value removes the name, so a missing id leaves its key out of the
     * body instead of sending null.
     */
    private fun idsJson(prefs: StatsPrefs) = JSONObject()
        .put("clid", prefs.getClientId())
        .put("apid", prefs.getAppId())
        .put("acid", prefs.getAccountId())

    /**
     * The server's address is the manifest meta-data com.pelririx.android.server.
     */
    private fun post(context: Context, path: String, body: JSONObject): String {
        // The address is looked up on every call, so a manifest without the key makes each request
        // fail with InitException.
        val server = context.packageManager
            .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            .metaData?.getString(SERVER_METADATA_KEY)
            ?: throw InitException("Please add $SERVER_METADATA_KEY to manifest")
        val connection = URL("$server/$path").openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            // Kotlin's toByteArray encodes as UTF-8, matching the JSON content type; use closes
            // the stream after the body is written.
            connection.outputStream.use { it.write(body.toString().toByteArray()) }
            // Only 200 counts as success. Any other code, other 2xx codes included, throws
            // IOException before the body is read.
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                throw IOException("$path request failed: HTTP ${connection.responseCode}")
            }
            // Reads the whole response body as one string.
            return connection.inputStream.bufferedReader().use { it.readText() }
        } finally {
            // Runs on success and on every throw, releasing the connection.
            connection.disconnect()
        }
    }

    /**
     * Reports null when Play services cannot give the id.
     */
    fun getAdvertiserId(context: Context, callback: (String?) -> Unit) {
        // Runs in a new IO scope that nothing cancels, so the callback is invoked on a background
        // thread, not the caller's.
        CoroutineScope(Dispatchers.IO).launch {
            val advertisingId = try {
                // The Play services lookup must not run on the main thread, hence the IO
                // dispatcher; any exception yields null.
                AdvertisingIdClient.getAdvertisingIdInfo(context).id
            } catch (e: Exception) {
                loge(e) { e.message ?: "getAdvertiserId: exception" }
                null
            }
            // Only a non-null id is stored, so a failed lookup keeps any id saved earlier.
            advertisingId?.let { prefs(context).setAdvertisingId(it) }
            callback(advertisingId)
        }
    }

    /**
     * The CDO companion SDK serves its client id through a content provider of the app.
     */
    private fun cdoAuthority(context: Context) = "${context.packageName}.cdo"

    /**
     * acquireContentProviderClient returns null when no provider has the authority; otherwise use
     * closes the client again and yields true.
     */
    fun isCdoPresent(context: Context) =
        context.contentResolver.acquireContentProviderClient(cdoAuthority(context))?.use { true } ?: false

    /**
     * The CDO's client id, or the SDK's own when the CDO gives none.
     */
    fun getValidCdoClientId(context: Context): String {
        val clientId = context.contentResolver
            .call(Uri.parse("content://${cdoAuthority(context)}"), "getClientId", null, null)
            ?.getString("clientId")
        // A null or blank answer falls back to the client id from StatsPrefs.
        return if (clientId.isNullOrBlank()) prefs(context).getClientId() else clientId
    }

    /**
     * Stores one DAU event a UTC day.
     */
    fun addDausIfMissing(context: Context) {
        val prefs = prefs(context)
        val now = System.currentTimeMillis()
        // A missing timestamp reads as 0, which is day 0 of the epoch, so the first call always
        // stores an event.
        val latestDau = prefs.prefs.getLong("latest_dau_timestamp", 0)
        // Compares UTC day numbers taken from epoch milliseconds. 1 700 000 000 000 is day 19675
        // and 1 700 010 000 000 is day 19676, so a call at the latter adds a DAU.
        if (TimeUnit.MILLISECONDS.toDays(latestDau) != TimeUnit.MILLISECONDS.toDays(now)) {
            // The timestamp is saved before the asynchronous insert. A second call on the same day
            // adds nothing, even while the first insert is still pending, and a failed insert is
            // not retried that day.
            prefs.setLatestDauTimestamp(now)
            val event = makeEvent(InternalEventKey.DAU, null)
            CoroutineScope(Dispatchers.IO).launch {
                insertEvent(context, event)
            }
        }
    }

    fun onAdViewed(context: Context): Long {
        val prefs = prefs(context)
        // Reads the stored count, stores count plus one and returns it. The first call returns 1,
        // which matches the mark of AdViewed1.
        return (prefs.prefs.getLong("ad_view_count", 0) + 1).also { prefs.setAdViewCount(it) }
    }

    /**
     * Same read, increment and store as onAdViewed, applied to the click counter.
     */
    fun onAdClicked(context: Context): Long {
        val prefs = prefs(context)
        return (prefs.prefs.getLong("ad_click_count", 0) + 1).also { prefs.setAdClickCount(it) }
    }

    /**
     * Same pattern again, applied to the custom revenue counter.
     */
    fun onCustomRevenueOccurred(context: Context): Long {
        val prefs = prefs(context)
        return (prefs.prefs.getLong("custom_revenue_occurences", 0) + 1).also { prefs.setCustomRevenueOccurrences(it) }
    }

    /**
     * The retention events of today's day mark since install (the install day is day 0), each
     * reported once.
     */
    fun getRelevantRetentionEvents(context: Context): List<FirebaseKey> {
        // firstInstallTime is in epoch milliseconds, the same base as currentTimeMillis.
        val installTime = context.packageManager.getPackageInfo(context.packageName, 0).firstInstallTime
        // Counts whole 24-hour periods since install, not calendar days: 30 hours after install
        // gives day 1, and 23 hours gives day 0, which no milestone has.
        val day = TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis() - installTime)
        val prefs = prefs(context).prefs
        // Only an exact match counts, so a milestone whose day passes without a call is never
        // reported. Each reported key is flagged in the preferences under its own name, so a later
        // call the same day returns nothing.
        return FirebaseKey.retentionMilestones
            .filter { it.mark == day && !prefs.getBoolean(it.key, false) }
            .onEach { prefs.edit { putBoolean(it.key, true) } }
    }

    fun getRelevantAdImpressionEvents() = FirebaseKey.adImpressionEvents

    /**
     * The cancelled order ids that stand in the iapevent table, as sets.
     */
    suspend fun extractCanceledPurchasesOrderIdSets(
        context: Context,
        iapCanceledPurchasesOrderIds: List<String?>,
        subsCanceledPurchasesOrderIds: List<String?>
    ): Pair<Set<String?>, Set<String?>> {
        // The DAO call receives the current continuation wrapped in PurchaseListContinuation, and
        // the result is the list of stored iapevent rows.
        val stored = suspendCoroutineUninterceptedOrReturn<List<IapEvent>> {
            database(context).iapEventDao().getAllIapEvents(PurchaseListContinuation(it))
        }.map { it.orderId }.toSet()
        // Keeps each cancelled id that matches a stored order id: stored {"A","B"}, in-app
        // ["A","C"] and subscriptions ["B"] give ({"A"}, {"B"}). Duplicates collapse in the sets.
        return iapCanceledPurchasesOrderIds.filter { it in stored }.toSet() to
            subsCanceledPurchasesOrderIds.filter { it in stored }.toSet()
    }

    suspend fun deleteIapEvent(context: Context, orderId: String) {
        suspendCoroutineUninterceptedOrReturn<Unit> {
            // The DAO call receives the current continuation wrapped in
            // PurchaseDeleteContinuation.
            database(context).iapEventDao().deleteByOrderId(orderId, PurchaseDeleteContinuation(it))
        }
    }

    /**
     * Subscriptions are recorded in the iapevent table too.
     */
    suspend fun deleteSubEvent(context: Context, orderId: String) = deleteIapEvent(context, orderId)

    fun enableFileWriting(context: Context, enabled: Boolean) = StatsLogger.enableFileWriting(context, enabled)
}
