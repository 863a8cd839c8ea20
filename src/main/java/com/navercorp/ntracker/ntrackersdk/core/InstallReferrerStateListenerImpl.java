/*
 * Handles the asynchronous setup result of an install referrer connection started by
 * InstallReferrerHelper and turns it into one callback reply. On success it reads the referrer URL
 * and the click and install-begin timestamps, persists them through NTrackerPrefs and forwards
 * them. Other codes report null, and FEATURE_NOT_SUPPORTED also persists an empty record. The
 * client arrives through the shared Ref, and its connection is closed after any response code is
 * handled.
 */
package com.navercorp.ntracker.ntrackersdk.core;

import android.os.RemoteException;
import android.util.Log;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.navercorp.ntracker.ntrackersdk.core.InstallReferrerHelper.InstallReferrerCallback;
import com.navercorp.ntracker.ntrackersdk.core.InstallReferrerHelper.InstallReferrerInfo;

import kotlin.jvm.internal.Ref;

public final class InstallReferrerStateListenerImpl implements InstallReferrerStateListener {
    public final Ref.ObjectRef<InstallReferrerClient> referrerClientRef;
    public final InstallReferrerCallback callback;

    public InstallReferrerStateListenerImpl(Ref.ObjectRef<InstallReferrerClient> referrerClientRef, InstallReferrerCallback callback) {
        this.referrerClientRef = referrerClientRef;
        this.callback = callback;
    }

    @Override
    public final void onInstallReferrerSetupFinished(int responseCode) {
        switch(responseCode) {
            case InstallReferrerClient.InstallReferrerResponse.OK:
                DebugLog.d(InstallReferrerHelper.TAG, "InstallReferrerClient.InstallReferrerResponse.OK");
                try {
                    ReferrerDetails response = this.referrerClientRef.element.getInstallReferrer();
                    String referrer = response.getInstallReferrer();
                    // The library reports both timestamps in seconds, so the InstallReferrerInfo
                    // built here carries seconds.
                    long clickTimestamp = response.getReferrerClickTimestampSeconds();
                    long installTimestamp = response.getInstallBeginTimestampSeconds();
                    InstallReferrerInfo referrerInfo = new InstallReferrerInfo(
                            referrer,
                            clickTimestamp,
                            installTimestamp
                    );

                    NTrackerPrefs.saveInstallReferrer(referrerInfo);
                    callback.onReferrerInfo(referrerInfo);
                    // Breaking here leaves the switch, so the null reply below runs only when
                    // reading the details threw RemoteException.
                    break;
                } catch (RemoteException e) {
                    Log.e("NTracker." + InstallReferrerHelper.TAG, "InstallReferrer. RemoteException.");
                    e.printStackTrace();
                }
                callback.onReferrerInfo(null);
                break;
            case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                DebugLog.d(InstallReferrerHelper.TAG, "InstallReferrerResponse.SERVICE_UNAVAILABLE");
                callback.onReferrerInfo(null);
                break;
            case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                DebugLog.d(InstallReferrerHelper.TAG, "InstallReferrerResponse.FEATURE_NOT_SUPPORTED");
                // Saves an empty record rather than nothing; on the cached path
                // InstallReferrerHelper rejects such a record and replies null.
                InstallReferrerInfo noReferrerInfo = new InstallReferrerInfo("", 0, 0);
                NTrackerPrefs.saveInstallReferrer(noReferrerInfo);
                callback.onReferrerInfo(null);
                break;
            default:
                // Any other response code (a developer error, a disconnected service) reports null.
                callback.onReferrerInfo(null);
                break;
        }

        try {
            // The connection is closed for every response code. A failure while closing is only
            // printed, since the callback has already been answered.
            this.referrerClientRef.element.endConnection();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void onInstallReferrerServiceDisconnected() {
        // Only logs; no callback is made and no reconnection is attempted here.
        DebugLog.d(InstallReferrerHelper.TAG, "onInstallReferrerServiceDisconnected");
    }
}
