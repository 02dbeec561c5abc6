/*
 * Obtains the Play install referrer, answering through the callback at once when a non-blank value
 * is already stored, and otherwise opening an InstallReferrerClient connection on the IO
 * dispatcher. The result arrives later through InstallReferrerListener, which receives this
 * fetcher so that it can call fetchReferrer again after a disconnect.
 */
package stats.referrer

import android.content.Context
import com.android.installreferrer.api.InstallReferrerClient
import com.pelririx.android.stats.StatsUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class InstallReferrerFetcher {
    fun fetchReferrer(context: Context, onCompleteListener: (String?) -> Unit) {
        // 1. Check if we already have a saved referrer
        val storedReferer = StatsUtils.prefs(context).prefs.getString("install_referer", null);
        if (!storedReferer.isNullOrBlank()) {
            onCompleteListener.invoke(storedReferer)
            return
        }
        // 2. If we don't have one, then start the connection
        val client = InstallReferrerClient.newBuilder(context).build()
        CoroutineScope(Dispatchers.IO).launch {
            client.startConnection(
                InstallReferrerListener(
                    client,
                    context,
                    onCompleteListener,
                    this@InstallReferrerFetcher
                )
            )
        }
    }

    companion object {
        /**
         * Process-wide counter shared by every fetcher and listener; a disconnect reconnects only
         * while it is zero.
         */
        var reconnectAttempts = 0
    }

}
