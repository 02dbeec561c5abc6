/*
 * Reports, at most once per UTC calendar day, a "granted" event for each listed permission that
 * the app requests in its manifest and currently holds. It registers with the process lifecycle in
 * its constructor and runs its check on every app-level resume. A date string stored in StatsUtils
 * preferences gates repeat runs, and it is written only after all permissions are checked. Each
 * matching event is stored through StatsUtils on an IO coroutine and sent by name to
 * PelririxStats.
 */
package app.stats.tracking

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.pelririx.android.stats.PelririxStats
import com.pelririx.android.stats.StatsUtils
import com.pelririx.android.stats.events.InternalEventKey
import com.pelririx.android.stats.logging.logd
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class PermissionStatsObserver(private val context: Context) :
    DefaultLifecycleObserver {

    /**
     * mapOf keeps insertion order, so permissions are checked and events sent in this order.
     */
    private val permissionEvents = mapOf(
        Manifest.permission.ACCESS_FINE_LOCATION to InternalEventKey.PERMISSION_LOCATION_GRANTED,
        Manifest.permission.CAMERA to InternalEventKey.PERMISSION_CAMERA_GRANTED,
        Manifest.permission.RECORD_AUDIO to InternalEventKey.PERMISSION_MICROPHONE_GRANTED,
        Manifest.permission.READ_CONTACTS to InternalEventKey.PERMISSION_CONTACTS_GRANTED,
        Manifest.permission.READ_PHONE_STATE to InternalEventKey.PERMISSION_PHONE_GRANTED,
        Manifest.permission.READ_EXTERNAL_STORAGE to InternalEventKey.PERMISSION_STORAGE_GRANTED,
        Manifest.permission.POST_NOTIFICATIONS to InternalEventKey.PERMISSION_NOTIFICATION_GRANTED,
        Manifest.permission.RECEIVE_SMS to InternalEventKey.PERMISSION_SMS_GRANTED
    )

    init {
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
    }

    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)
        checkPermissions(context)
    }

    private fun checkPermissions(context: Context) {
        val prefs = StatsUtils.prefs(context)
        // The date is formatted in UTC, so a device at UTC+2 at 01:00 local time on the 5th still
        // gets the 4th.
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        sdf.timeZone = TimeZone.getTimeZone("UTC")
        val today = sdf.format(Date())
        // Permissions are checked at most once per UTC day
        if (prefs.prefs.getString("permissions_last_check_date", null) == today) {
            return
        }
        permissionEvents.forEach { (permission, event) ->
            val isDeclared = try {
                // The package info is fetched again for each permission. A null
                // requestedPermissions (the app requests none) or any exception counts as not
                // declared.
                val packageInfo = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS)
                packageInfo.requestedPermissions?.contains(permission) ?: false
            } catch (e: Exception) {
                false
            }

            // No per-event flag exists, so a held permission is reported again on every UTC day
            // the check runs.
            if (isDeclared && ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
                val privateEvent = StatsUtils.makeEvent(event, null)
                CoroutineScope(Dispatchers.IO).launch {
                    StatsUtils.insertEvent(context, privateEvent)
                }
                PelririxStats.sendFirebaseEvent(event.name)
                return@forEach
            }
            logd { "Permission $permission not declared in the manifest. Skipping it"}
        }
        // If the process dies mid-loop, the date is never stored, so the next resume repeats the
        // check and may report some permissions twice that day.
        prefs.setPermissionsLastCheckDate(today)
    }
}
