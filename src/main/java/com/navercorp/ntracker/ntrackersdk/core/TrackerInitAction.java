/*
 * Completion callback for the app set id step of startup, passed as the action to
 * NTrackerCore.fetchAppSetId. It starts the install referrer lookup with a listener chosen by
 * NTrackerCore.instance.production.
 */
package com.navercorp.ntracker.ntrackersdk.core;

import android.content.Context;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class TrackerInitAction extends Lambda implements Function0 {
    public final Context appContext;
    public final NTrackerCore tracker;

    public TrackerInitAction(Context context, NTrackerCore tracker) {
        super(0);
        this.appContext = context;
        this.tracker = tracker;
    }

    @Override
    public Object invoke() {
        // production true uses FirstOpenReferrerListener; otherwise AppOpenReferrerListener sends
        // its own app_open event.
        if (!NTrackerCore.instance.production) {
            InstallReferrerHelper.fetchInstallReferrer(this.appContext, new AppOpenReferrerListener(this.tracker));
        } else {
            InstallReferrerHelper.fetchInstallReferrer(this.appContext, new FirstOpenReferrerListener(this.tracker));
        }
        // Function0 must return a value, so Unit is returned.
        return Unit.INSTANCE;
    }
}
