package stats.lifecycle

import android.content.Context
import android.content.pm.PackageManager

/**
 * Checks app by getting package info first install time and last update time
 */
object AppUpdateChecker {

    /**
     * Checks app by getting package info first install time and last update time
     * @param context context for system info
     * @return true if first install time differs from last update time so application was updated or false otherwise
     */
    fun wasAppUpdated(context: Context) : Boolean {
        // Equal install and update times mean the package has not been updated since install.
        val firstInstallTime: Long
        val lastUpdateTime: Long
        try {
            firstInstallTime = context.applicationContext.packageManager
                .getPackageInfo(context.packageName, 0).firstInstallTime
            lastUpdateTime = context.applicationContext.packageManager
                .getPackageInfo(context.packageName, 0).lastUpdateTime
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            // An unknown package counts as not updated.
            return false
        }
        return firstInstallTime != lastUpdateTime
    }
}
