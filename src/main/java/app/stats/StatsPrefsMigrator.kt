/*
 * Moves the contents of the legacy quick_stats store into the given SharedPreferences once.
 * needsMigration reports true only while the legacy XML file exists and the target lacks the
 * has_migration_been_done flag; migratePrefs opens the legacy store, copies its entries and sets
 * that flag, so StatsPrefs calls them in that order from its constructor.
 */
package app.stats

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.pelririx.android.stats.logging.loge
import com.pelririx.android.stats.logging.logd
import java.io.File
import java.security.GeneralSecurityException

internal object StatsPrefsMigrator {

    fun needsMigration(context: Context, preferences: SharedPreferences): Boolean {
        val hasQuickPrefs =
            File(context.applicationInfo.dataDir + "/shared_prefs/quick_stats.xml").exists()
        // The flag lives in the target prefs, so once it is set the copy is not repeated even
        // while quick_stats.xml remains on disk.
        return hasQuickPrefs && !preferences.getBoolean("has_migration_been_done", false)
    }

    fun migratePrefs(context: Context, preferences: SharedPreferences) {
        logd { "Migrating encrypted stats shared prefs" }

        // Retry once after wiping the encrypted file, then fall back to plain prefs
        val existing = try {
            // Only GeneralSecurityException triggers recovery; any other exception from this first
            // create propagates out of migratePrefs and the StatsPrefs constructor.
            EncryptedSharedPreferences.create(
                context,
                "quick_stats",
                MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
        } catch (e: GeneralSecurityException) {
            loge { "EncryptedSharedPreferences creation failed, attempting recovery" }
            // Deleting the file discards the entries that could not be decrypted, so the retry
            // starts from an empty store.
            context.deleteSharedPreferences("quick_stats")
            try {
                EncryptedSharedPreferences.create(
                    context,
                    "quick_stats",
                    MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
                )
            } catch (e: Exception) {
                loge { "Recovery failed, falling back to unencrypted SharedPreferences" }
                context.getSharedPreferences("quick_stats", Context.MODE_PRIVATE)
            }
        }

        val editor = preferences.edit()
        // Keys keep their names and overwrite matching target keys; entries of other types, such
        // as string sets, fall through the when and are skipped.
        for (entry in existing.all) {
            when (val value = entry.value) {
                is String -> editor.putString(entry.key, value)
                is Int -> editor.putInt(entry.key, value)
                is Boolean -> editor.putBoolean(entry.key, value)
                is Float -> editor.putFloat(entry.key, value)
                is Long -> editor.putLong(entry.key, value)
            }
        }
        preferences.edit { putBoolean("has_migration_been_done", true) }
        editor.apply()
    }
}
