/*
 * Work item that refreshes the advertising id on the tracker and then reports the first adid
 * through the facade.
 */
package com.navercorp.ntracker.ntrackersdk.core;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class UpdateAdidAction extends Lambda implements Function0 {
    public final NTrackerCore tracker;

    public UpdateAdidAction(NTrackerCore tracker) {
        super(0);
        this.tracker = tracker;
    }

    @Override
    public Object invoke() {
        // Runs first so the new adid is in commonParams before trackFirstAdid. On the main thread
        // updateAdid returns early, but trackFirstAdid still runs.
        this.tracker.updateAdid();
        NTracker.Facade.trackFirstAdid();
        return Unit.INSTANCE;
    }
}
