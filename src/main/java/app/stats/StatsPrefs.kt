/*
 * Stores the stats module's identifiers, counters, timestamps and flags in one private
 * SharedPreferences file. The constructor asks StatsPrefsMigrator whether the legacy quick_stats
 * store still needs copying, and runs that copy before any accessor is used. The id getters fill
 * gaps lazily: a missing client id is generated, and missing app or account ids are read from
 * manifest meta-data and cached back into the file. Every write goes through the KTX edit block,
 * which applies changes asynchronously rather than committing.
 */
package app.stats

import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.edit
import com.pelririx.android.stats.exceptions.InitException
import com.pelririx.android.stats.logging.loge
import java.lang.ref.WeakReference
import java.util.UUID

/**
 * Typed accessors over the "pelririx_stats_pref" file. Any pending migration from the legacy
 * store runs synchronously in the constructor.
 */
@Suppress("TooManyFunctions")
internal class StatsPrefs(context: Context) {

    /**
     * Holds the application context weakly; if it has been collected, the manifest lookups in
     * getAppId and getAccountId yield null and end in InitException.
     */
    private val contextRef = WeakReference(context.applicationContext)

    /**
     * Opened eagerly because the init block below hands it to the migrator.
     */
    val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    init {
        // Runs synchronously on the constructing thread, so reading and decrypting the legacy file
        // happen inside construction.
        if (StatsPrefsMigrator.needsMigration(context, prefs)) {
            StatsPrefsMigrator.migratePrefs(context, prefs)
        }
    }


    fun getClientId(): String {
        val existingId = prefs.getString("clid", null)
        // The first call generates CLIENT_ID_PREFIX followed by a random UUID and persists it, so
        // later calls return that same value until setClientId replaces it.
        if (existingId == null) {
            val newId = "${CLIENT_ID_PREFIX}${UUID.randomUUID()}"
            setClientId(newId)
            return newId
        }
        return existingId
    }

    fun setClientId(value: String) = prefs.edit { putString("clid", value) }

    fun getAppId(): String = prefs.getString("apid", null)
        .let { s ->
            if (s == null) {
                // Only reached when apid is absent. A null meta-data bundle makes getString throw
                // NullPointerException, which is caught and, like a missing package, treated as no
                // value.
                val fromManifest = try {
                    contextRef.get()?.let { context ->
                        val ai = context.packageManager?.getApplicationInfo(
                            context.packageName,
                            PackageManager.GET_META_DATA
                        )
                        if (ai != null) ai.metaData.getString(APPID_METADATA_KEY) else null
                    }
                } catch (e: PackageManager.NameNotFoundException) {
                    loge(e) { e.message ?: "appId get: NameNotFoundException" }
                    null
                } catch (e: NullPointerException) {
                    loge(e) { e.message ?: "appId get: NullPointerException" }
                    null
                }
                // Caching null removes the key, so the manifest is read again on the next call; a
                // blank manifest value is stored as is, e.g. "" is then returned from prefs on
                // every later call and fails the blank check each time until setAppId is given a
                // non-blank value.
                setAppId(fromManifest)
                fromManifest
            } else {
                s
            }
        }
        ?.takeIf { it.isNotBlank() }
        ?: throw InitException("Please add apid to manifest or call setApid()")

    fun setAppId(value: String?) = prefs.edit { putString("apid", value) }

    fun getAccountId(): String = prefs.getString("acid", null)
        .let { s ->
            if (s == null) {
                // Same lookup, caching and blank-check rules as getAppId, using the account
                // meta-data key and the acid preference.
                val fromManifest = try {
                    contextRef.get()?.let { context ->
                        val ai = context.packageManager?.getApplicationInfo(
                            context.packageName,
                            PackageManager.GET_META_DATA
                        )
                        if (ai != null) ai.metaData.getString(ACCOUNTID_METADATA_KEY) else null
                    }
                } catch (e: PackageManager.NameNotFoundException) {
                    loge(e) { e.message ?: "accountId get: NameNotFoundException" }
                    null
                } catch (e: NullPointerException) {
                    loge(e) { e.message ?: "accountId get: NullPointerException" }
                    null
                }
                setAccountId(fromManifest)
                fromManifest
            } else {
                s
            }
        }
        ?.takeIf { it.isNotBlank() }
        ?: throw InitException("Please add acid to manifest or call setAcid()")

    fun setAccountId(value: String?) = prefs.edit { putString("acid", value) }

    fun setInstallReferer(value: String?) = prefs.edit { putString(INSTALL_REFERER, value) }

    /**
     * Never null: a missing cgid reads as an empty string, and unlike the id getters no blank
     * check is made.
     */
    fun getCustomGroupId(): String = prefs.getString("cgid", "") ?: ""

    fun setCustomGroupId(value: String) = prefs.edit { putString("cgid", value) }

    fun setLatestDauTimestamp(value: Long) = prefs.edit { putLong(LATEST_DAU_TIMESTAMP, value) }

    fun putSetting(key: String, value: Any) {
        // Hyphens become underscores, so "ad-limit" is stored as "ad_limit"; only Int, String,
        // Long and Boolean values are written, and values of any other type leave the file
        // unchanged.
        val setting = key.replace("-", "_")
        when (value) {
            is Int -> prefs.edit { putInt(setting, value) }
            is String -> prefs.edit { putString(setting, value) }
            is Long -> prefs.edit { putLong(setting, value) }
            is Boolean -> prefs.edit { putBoolean(setting, value) }
        }
    }

    fun setAdViewCount(count: Long) = prefs.edit { putLong(AD_VIEW_COUNT, count) }

    fun setAdClickCount(count: Long) = prefs.edit { putLong(AD_CLICK_COUNT, count) }

    fun setCustomRevenueOccurrences(value: Long) =
        prefs.edit { putLong(CUSTOM_REVENUE_OCCURRENCES, value) }

    fun setAdvertisingId(value: String?) {
        prefs.edit { putString("advertising_id", value) }
    }

    fun setLastAppSessionTimestamp(value: Long) {
        prefs.edit { putLong(LAST_APP_SESSION_TIMESTAMP, value) }
    }

    fun setLastAppDauDate(value: String?) {
        prefs.edit { putString(LAST_APP_DAU_DATE, value) }
    }

    fun setPermissionsLastCheckDate(value: String?) {
        prefs.edit { putString(PERMISSIONS_LAST_CHECK_DATE, value) }
    }

    fun setLastAppSessionDuration(value: Long) {
        prefs.edit { putLong(LAST_APP_SESSION_DURATION, value) }
    }

    fun markCdoClidReceived() {
        prefs.edit { putBoolean(IS_CDO_CLID_RECEIVED, true) }
    }

    private companion object {

        private const val PREFS_NAME = "pelririx_stats_pref"

        /**
         * Prepended only to generated client ids; values passed to setClientId are stored exactly
         * as given.
         */
        private const val CLIENT_ID_PREFIX = "b1-"

        private const val APPID_METADATA_KEY = "com.pelririx.android.apid"
        private const val ACCOUNTID_METADATA_KEY = "com.pelririx.android.acid"

        private const val INSTALL_REFERER = "install_referer"

        private const val AD_VIEW_COUNT = "ad_view_count"
        private const val AD_CLICK_COUNT = "ad_click_count"
        private const val CUSTOM_REVENUE_OCCURRENCES = "custom_revenue_occurences"
        private const val LAST_APP_SESSION_TIMESTAMP = "last_app_session_timestamp"
        private const val LAST_APP_DAU_DATE = "last_app_dau_date"
        private const val LAST_APP_SESSION_DURATION = "last_app_session_duration"
        private const val LATEST_DAU_TIMESTAMP = "latest_dau_timestamp"
        private const val PERMISSIONS_LAST_CHECK_DATE = "permissions_last_check_date"
        private const val IS_CDO_CLID_RECEIVED = "is_cdo_clid_received"
    }
}
