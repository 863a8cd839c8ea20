/*
 * Sends an app_open event when install referrer data arrives, but only if this device is sampled
 * for that event type. It combines device facts from the shared NTrackerCore instance with the
 * referrer url and timestamps. It then queues the result through NTracker.offerEvent.
 */
package com.navercorp.ntracker.ntrackersdk.core;

import com.navercorp.ntracker.ntrackersdk.core.InstallReferrerHelper.InstallReferrerCallback;
import com.navercorp.ntracker.ntrackersdk.core.InstallReferrerHelper.InstallReferrerInfo;

import java.util.Map;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

public final class AppOpenReferrerListener implements InstallReferrerCallback {
    public final NTrackerCore tracker;

    public AppOpenReferrerListener(NTrackerCore tracker) {
        this.tracker = tracker;
    }

    @Override
    public final void onReferrerInfo(InstallReferrerInfo referrerInfo) {
        // Sampling gate: unsampled devices send nothing at all for this callback.
        if (this.tracker.shouldSample("app_open")) {
            // referrerInfo may be null; the url then stays null and both timestamps stay 0.
            String installRef = null;
            if (referrerInfo != null) {
                installRef = referrerInfo.referrer;
            }
            long clickTimestamp = 0;
            if (referrerInfo != null) {
                clickTimestamp = referrerInfo.clickTimestamp;
            }
            long installTimestamp = 0;
            if (referrerInfo != null) {
                installTimestamp = referrerInfo.installTimestamp;
            }
            NTracker nTracker = NTracker.instance;
            // With no NTracker instance the event is silently not sent.
            if (nTracker != null) {
                NTrackerCore tracker = this.tracker;
                // Device data comes from NTrackerCore.instance rather than the tracker field;
                // getDeviceInfo throws if init has not run.
                DeviceInfo deviceInfo = NTrackerCore.instance.getDeviceInfo();
                // listOfNotNull drops the install_ref entry when there is no referrer url, leaving
                // six keys. With url "r", click 10 and install 20, install_ref becomes {url=r,
                // click_ts=10, install_ts=20}. toMap keeps the listed order.
                Map<String, ? extends Object> fields = MapsKt.toMap(CollectionsKt.<Pair<String, Object>>listOfNotNull(new Pair[]{
                        TuplesKt.to("type", "app_open"),
                        TuplesKt.to("nlog_send_type", 1),
                        TuplesKt.to("storage_size", deviceInfo.totalStorage),
                        TuplesKt.to("last_boot_ts", deviceInfo.bootTime),
                        TuplesKt.to("build", deviceInfo.versionCode),
                        TuplesKt.to("bundle_id", deviceInfo.packageName),
                        installRef == null ? null : TuplesKt.to("install_ref", MapsKt.mapOf(
                                TuplesKt.to("url", installRef),
                                TuplesKt.to("click_ts", clickTimestamp),
                                TuplesKt.to("install_ts", installTimestamp)
                        ))
                }));
                NTracker.offerEvent(nTracker,
                        new Event(tracker, fields, null, false, false, 252));
            }
        }
    }
}
