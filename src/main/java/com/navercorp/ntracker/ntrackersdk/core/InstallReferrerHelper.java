/*
 * Resolves the app's install referrer for a callback, using values cached in NTracker preferences
 * or, when none are cached, the Play install referrer service. fetchInstallReferrer first checks
 * that the referrer library is on the classpath. It then branches on a stored fetch time: with
 * none, it starts a client connection and hands the callback to InstallReferrerStateListenerImpl,
 * which replies later. Otherwise it rebuilds an InstallReferrerInfo from the stored URL and
 * timestamps and replies at once. Each path that starts no connection invokes the callback once,
 * with null when no usable referrer exists.
 */
package com.navercorp.ntracker.ntrackersdk.core;

import android.content.Context;
import android.util.Log;

import com.android.installreferrer.api.InstallReferrerClient;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

public final class InstallReferrerHelper {
    public static final InstallReferrerHelper INSTANCE = new InstallReferrerHelper();

    public static void fetchInstallReferrer(Context context, InstallReferrerCallback callback) {
        // The install referrer library is optional at runtime
        try {
            // Probing by name lets the SDK run without the referrer dependency; a missing class
            // reports null immediately and touches nothing else.
            Class.forName("com.android.installreferrer.api.InstallReferrerClient");
        } catch (ClassNotFoundException e) {
            callback.onReferrerInfo(null);
            return;
        }

        if (null == context) {
            callback.onReferrerInfo(null);
        } else {
            // A stored fetch time above zero marks the referrer as already resolved, so the
            // service is queried only while that value is absent or zero.
            boolean isAlreadyFetched = 0 < NTrackerPrefs.sharedPreferences.getLong("NTracker_InstallReferrer_FetchTime", 0L);
            InstallReferrerInfo referrerInfo = null;

            if (!isAlreadyFetched) {
                try {
                    final Context appContext = context;
                    final Ref.ObjectRef<InstallReferrerClient> referrerClientRef = new Ref.ObjectRef<>();
                    // The client is held in a shared Ref so the listener built next can read
                    // referrer details from it and close it once the setup result arrives.
                    referrerClientRef.element = InstallReferrerClient.newBuilder(appContext)
                            .build();
                    referrerClientRef.element.startConnection(
                            new InstallReferrerStateListenerImpl(referrerClientRef, callback)
                    );

                    // Returning here skips the synchronous callback below, because the reply comes
                    // later from the listener. If building or connecting throws, control falls
                    // through and the callback gets null.
                    return;
                } catch (Exception e) {
                    Log.e(TAG, "Install referrer fetch fail.");
                    e.printStackTrace();
                }
            } else {
                DebugLog.d(TAG, "install referrer already fetched");
                String referrer = NTrackerPrefs.sharedPreferences.getString("NTracker_InstallReferrer_URL", "");
                // A null stored URL is turned into an empty string so the length check below
                // cannot fail.
                if (referrer == null) {
                    referrer = "";
                }
                long clickTimestamp = NTrackerPrefs.sharedPreferences.getLong("NTracker_InstallReferrer_Click_Time", 0L);
                long installTimestamp = NTrackerPrefs.sharedPreferences.getLong("NTracker_InstallReferrer_Install_Time", 0L);
                // Cached values count only when all three are present; for example, a stored
                // record of ("", 0, 0) fails this test and the callback receives null.
                if (referrer.length() > 0 && clickTimestamp > 0 && installTimestamp > 0) {
                    referrerInfo = new InstallReferrerInfo(
                            referrer,
                            clickTimestamp,
                            installTimestamp
                    );
                }
            }

            callback.onReferrerInfo(referrerInfo);
        }
    }

    /**
     * Immutable referrer result holding the referrer string plus click and install-begin
     * timestamps, compared by value across all three fields.
     */
    public static final class InstallReferrerInfo {
        public final String referrer;

        public InstallReferrerInfo(String referrer, long clickTimestamp, long installTimestamp) {
            this.referrer = referrer;
            this.clickTimestamp = clickTimestamp;
            this.installTimestamp = installTimestamp;
        }

        public final long clickTimestamp;
        public final long installTimestamp;

        @Override
        public final boolean equals(final Object o) {
            if (this == o) return true;
            if (!(o instanceof InstallReferrerInfo)) return false;

            InstallReferrerInfo other = (InstallReferrerInfo) o;
            if (!Intrinsics.areEqual(this.referrer, other.referrer)) return false;
            if (this.clickTimestamp != other.clickTimestamp) return false;
            if (this.installTimestamp != other.installTimestamp) return false;

            return true;
        }

        @Override
        public final int hashCode() {
            int result = referrer.hashCode();
            result = 31 * result + Long.hashCode(clickTimestamp);
            result = 31 * result + Long.hashCode(installTimestamp);
            return result;
        }

        @Override
        public final String toString() {
            return "InstallReferrerInfo(referrer=" + this.referrer + ", clickTimeStamp=" + this.clickTimestamp + ", installTimestamp=" + this.installTimestamp + ")";
        }
    }

    /**
     * Receives the outcome of fetchInstallReferrer; a null argument means no referrer could be
     * obtained.
     */
    public interface InstallReferrerCallback {
        void onReferrerInfo(InstallReferrerInfo referrerInfo);
    }

    public static final String TAG = InstallReferrerHelper.class.getSimpleName();
}
