/*
 * Turns activity lifecycle callbacks into starting and stopping the NTracker facade. The
 * constructor registers the instance with the Application, and startedCount tracks how many
 * activities are started. Only the first start brings the tracker up: it resets the session and
 * starts delivery, storage dispatch and the heartbeat. It may also start an ADID update thread and
 * offer a session_start event. Only the stop that brings the count back to zero calls
 * notifyBackground on the main thread, which stops the facade with that activity's name.
 */
package com.navercorp.ntracker.ntrackersdk.core;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Map;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;
import kotlin.concurrent.ThreadsKt;
import kotlin.jvm.internal.Intrinsics;

public final class LifecycleTracker implements Application.ActivityLifecycleCallbacks {

    public static final String TAG = LifecycleTracker.class.getSimpleName();

    /**
     * Moving between activities keeps the count above zero: A starts (1, tracker starts), B starts
     * (2), A stops (1), B stops (0, tracker stops).
     */
    public int startedCount = 0;
    public LifecycleTracker(Application application) {
        application.registerActivityLifecycleCallbacks(this);
    }

    @Override
    public final void onActivityCreated(Activity activity, Bundle bundle) {
    }

    @Override
    public final void onActivityStarted(final Activity activity) {
        startedCount++;

        if (startedCount != 1) {
            return;
        }

        NTracker.Facade facade = NTracker.facade;

        // The count is still incremented here, so while it stays above zero, later starts do
        // nothing even after initialization.
        if (!NTracker.Facade.isInitialized()) {
            return;
        }

        String name =activity.getClass().getSimpleName();

        synchronized (facade) {
            String startMessage = "START NTracker : activity=".concat(name);
            if (DebugLog.enabled) {
                Log.i("NTracker.".concat("w"), startMessage);
            }
            // Rechecked under the facade lock, since the facade may have been stopped between the
            // first check and acquiring the lock.
            if (NTracker.Facade.isInitialized()) {
                try {
                    NTrackerCore core = NTrackerCore.instance;
                    // The session is reset before the session_start event is created below.
                    core.resetSession();
                    NTracker tracker = NTracker.instance;
                    if (tracker != null) {
                        PrimaryCollector sender = tracker.sender;
                        if (sender != null) {
                            sender.startDelivery();
                        }
                    }
                    NTracker trackerForStorage = NTracker.instance;
                    if (trackerForStorage != null) {
                        EventDispatcher storage = trackerForStorage.dispatcher;
                        if (storage != null) {
                            storage.start();
                        }
                    }
                    if (core.production) {
                        // In production only. It runs UpdateAdidAction on a new non-daemon thread
                        // that starts at once with default name, class loader and priority, so
                        // this callback does not wait for it.
                        ThreadsKt.thread(true, false, null, null, -1, new UpdateAdidAction(core));
                    }
                    core.getLoggingOptions().contains(Option.COLLECT_IAB);
                    // session_start is sent only when shouldSample allows it and
                    // DISABLE_APP_LIFECYCLE is not among the logging options.
                    if (core.shouldSample("session_start")
                            && !core.getLoggingOptions().contains(Option.DISABLE_APP_LIFECYCLE)) {
                        NTracker trackerForSession = NTracker.instance;
                        if (trackerForSession != null) {
                            Map<String, Object> sessionStart = MapsKt.mapOf(
                                    TuplesKt.to("type", "session_start"),
                                    TuplesKt.to("nlog_send_type", 1),
                                    TuplesKt.to("screen_name", name));
                            // Mask 252 replaces the null and false arguments with defaults: no
                            // svcTags, shouldSend true, useRawSessionId false.
                            NTracker.offerEvent(trackerForSession,
                                    new Event(core, sessionStart, null, false, false, 252));
                        }
                    }
                    NTracker trackerForMonitor = NTracker.instance;
                    if (trackerForMonitor != null) {
                        HeartbeatScheduler monitor = trackerForMonitor.heartbeat;
                        if (monitor != null) {
                            monitor.start();
                        }
                    }
                } catch (Exception e) {
                    // Any exception in the startup steps stops the facade with an empty name
                    // instead of escaping the activity callback.
                    Log.e("NTracker.".concat("w"), "failed to start NTracker.", e);
                    facade.stop("");
                }
                if (DebugLog.enabled) {
                    Log.i("NTracker.".concat("w"), "NTracker is started.");
                }
            }
        }

        if (DebugLog.enabled) {
            Log.d("NTracker." + TAG, ">>>>> foreground");
        }
    }

    @Override
    public final void onActivityStopped(final Activity activity) {
        startedCount--;

        if (startedCount != 0) {
            return;
        }

        // An uninitialized tracker has nothing to stop, though the count still reaches zero.
        if (!NTracker.Facade.isInitialized()) {
            return;
        }

        Runnable r = () -> notifyBackground(activity);

        // notifyBackground always runs on the main thread: it is posted there from other threads
        // and run directly otherwise.
        if (!Intrinsics.areEqual(Looper.myLooper(), Looper.getMainLooper())) {
            new Handler(Looper.getMainLooper()).post(r);
        } else {
            r.run();
        }
    }

    @Override
    public final void onActivityResumed(Activity activity) {
        NTracker.Facade facade = NTracker.facade;


        if (!NTracker.Facade.isInitialized()) {
            return;
        }

        synchronized (facade) {
            if (!NTracker.Facade.isInitialized()) {
                return;
            }

            NTrackerCore ntrackerCore = NTrackerCore.instance;

            if (!ntrackerCore.getLoggingOptions().contains(Option.COLLECT_IAB)) {
                return;
            }

        }
    }

    @Override
    public final void onActivityPaused(Activity activity) {
    }

    @Override
    public final void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public final void onActivityDestroyed(Activity activity) {
    }

    /**
     * Passes the simple class name of the activity whose stop emptied the count to the facade's
     * stop.
     */
    public static final void notifyBackground(Activity activity) {
        NTracker.Facade facade = NTracker.facade;

        String name = activity.getClass().getSimpleName();

        facade.stop(name);

        if (DebugLog.enabled) {
            Log.d("NTracker." + TAG, ">>>>> background");
        }
    }
}
