/*
 * Runs as a ContentProvider, so Android creates it during app start before Application.onCreate.
 * onCreate uses that moment to start a LifecycleTracker on the application context. attachInfo
 * rejects a placeholder authority that shows up when the manifest's applicationId is not
 * substituted. The query, insert, update, delete and getType overrides serve no data and return
 * null or 0.
 */
package com.navercorp.ntracker.ntrackersdk

import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.net.Uri
import android.os.SystemClock
import androidx.annotation.Keep
import com.navercorp.ntracker.ntrackersdk.core.LifecycleTracker
import com.navercorp.ntracker.ntrackersdk.core.DebugLog.d as log

// 앱 구동시 자동 구동
@Keep
class NTrackerExtInitProvider: ContentProvider() {
    companion object {
        /**
         * Authority a manifest ends up with when applicationId is missing, and matching it in
         * attachInfo aborts startup with an exception.
         */
        const val EMPTY_APPLICATION_ID_PROVIDER_AUTHORITY = "com.navercorp.ntracker.sdk.NTrackerExtInitProvider"
        private val TAG = NTrackerExtInitProvider::class.simpleName
    }

    /**
     * Captured when the provider instance is constructed, in milliseconds since boot.
     */
    private val appStartTime: Long = SystemClock.elapsedRealtime()

    override fun attachInfo(context: Context, info: ProviderInfo) {
        log(TAG, "authority name : ${info.authority}")
        // Checked before super.attachInfo, which is what calls onCreate, so onCreate never runs
        // under the placeholder authority.
        if (EMPTY_APPLICATION_ID_PROVIDER_AUTHORITY == info.authority) {
            throw IllegalStateException("Incorrect provider authority in manifest. Most likely due to a " +
                        "missing applicationId variable in application's build.gradle.")
        }
        super.attachInfo(context, info)
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        return 0
    }

    override fun getType(uri: Uri): String? {
        return null
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        return null
    }

    override fun onCreate(): Boolean {
        log(TAG, "NTrackerExt Init Provider Create.")

        // The cast throws ClassCastException if the provider's context is not an Application.
        val appContext = context as Application
        LifecycleTracker(appContext)

        return false
    }

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor? {
        return null
    }

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?
    ): Int {
        return 0
    }
}
