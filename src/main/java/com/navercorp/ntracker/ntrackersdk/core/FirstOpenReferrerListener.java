/*
 * Logs conversion events through the facade once the install referrer lookup completes, ignoring
 * the referrer data itself.
 */
package com.navercorp.ntracker.ntrackersdk.core;

import com.navercorp.ntracker.ntrackersdk.core.InstallReferrerHelper.InstallReferrerCallback;
import com.navercorp.ntracker.ntrackersdk.core.InstallReferrerHelper.InstallReferrerInfo;

public final class FirstOpenReferrerListener implements InstallReferrerCallback {
    public final NTrackerCore tracker;

    public FirstOpenReferrerListener(NTrackerCore tracker) {
        this.tracker = tracker;
    }

    @Override
    public final void onReferrerInfo(InstallReferrerInfo referrerInfo) {
        // A negative startTime adds app_first_open before app_open; app_open is logged on every
        // call either way.
        if (this.tracker.getDeviceInfo().startTime < 0L) {
            NTracker.Facade.logConversion("app_first_open", null);
        }
        NTracker.Facade.logConversion("app_open", null);
    }
}
