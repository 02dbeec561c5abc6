// Stand-in for the CDO companion SDK, which can't be had here: the content provider through which
// it serves its client id to the stats SDK (method "getClientId", key "clientId"). Only a test that
// registers it under the authority "<package>.cdo" puts it in play; every other run finds no CDO.
package stubs.cdo

import android.content.ContentProvider
import android.content.ContentValues
import android.net.Uri
import android.os.Bundle
import java.util.UUID

/**
 * Each instance fixes one random id when built; query, insert, delete and update do nothing,
 * returning null or zero.
 */
class CdoClientIdProvider : ContentProvider() {
    val clientId = "cdo-${UUID.randomUUID()}"

    override fun onCreate() = true

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? =
        if (method == "getClientId") Bundle().apply { putString("clientId", clientId) } else null

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?) = null

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0
}
