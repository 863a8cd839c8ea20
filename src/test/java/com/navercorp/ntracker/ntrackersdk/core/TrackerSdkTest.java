/*
 * Robolectric tests of the tracker SDK's core: configuring it through NTrackerExt, the events it
 * queues, the shape of conversion logs, carrier lookup, lifecycle-driven delivery, install
 * referrer handling and the advertising ID lookup. Before each test the singleton is cleared and a
 * fixed android_id is written, so every configure call starts a fresh instance from the same
 * device. Assertions either read the dispatcher's logChannel directly or poll the EventStore
 * database once an activity lifecycle has started delivery. Keys in the SDK's preference file are
 * seeded beforehand to steer sampling, click IDs and the install referrer.
 */
package com.navercorp.ntracker.ntrackersdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.provider.Settings;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.navercorp.ntracker.ntrackersdk.NTrackerExt;
import com.navercorp.ntracker.ntrackersdk.core.InstallReferrerHelper.InstallReferrerInfo;
import com.obdevik.kidslevel1.AppRunner;
import com.obdevik.kidslevel1.MainActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.jvm.internal.Ref;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;
import org.robolectric.util.ReflectionHelpers;

@RunWith(AppRunner.class)
public class TrackerSdkTest {
    /**
     * deviceId, the ssaid common parameter and the sampling bucket are all derived from this
     * value, so the expected values in configureInitializesOncePerProcess follow from it.
     */
    private static final String ANDROID_ID = "9774d56d682e549c";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void device() {
        // A second configure leaves an existing instance untouched
        // (configureInitializesOncePerProcess checks this), so without this reset a test would see
        // the instance left by an earlier one.
        NTracker.instance = null;
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
    }

    @After
    public void reset() {
        // Clears the instance again so no configured tracker outlives the test.
        NTracker.instance = null;
    }

    /**
     * The SDK's own preference file, opened with mode 0 (MODE_PRIVATE); tests seed or read its
     * sampling, click ID and install referrer keys.
     */
    private SharedPreferences prefs() {
        return app.getSharedPreferences("NTracker_SharedPreference", 0);
    }

    /** conv_type or type of each event queued for the dispatcher, which is not started yet. */
    private static List<String> queued() throws Exception {
        List<String> types = new ArrayList<>();
        // Iterating the queue does not remove anything, so later polls still see these events.
        for (Event event : NTracker.instance.dispatcher.logChannel) {
            JSONObject evt = event.toJson().getJSONArray("evts").getJSONObject(0);
            // Conversions report their conv_type, such as purchase; other events have no conv_type
            // and fall back to type, such as app_open.
            types.add(evt.optString("conv_type", evt.getString("type")));
        }
        return types;
    }

    /** Whether the stored events hold one of the given type, read up to tries times 50 ms apart. */
    private boolean stored(String type, int tries) throws Exception {
        // Opens a separate EventStore on the SDK database; the finally block closes its helper on
        // every return path, including an early match.
        EventStore store = new EventStore(app);
        try {
            for (int i = 0; i < tries; i++) {
                for (Object entry : store.readEntries()) {
                    // The type is matched as a quoted JSON string, so session_start does not match
                    // inside a longer value.
                    if (((LogEntry) entry).payload.contains("\"" + type + "\"")) {
                        return true;
                    }
                }
                // With tries = 100 this waits up to about 5 s for the background writer; with
                // tries = 1 it checks once, sleeps 50 ms and returns false.
                Thread.sleep(50);
            }
            return false;
        } finally {
            store.dbHelper.close();
        }
    }

    @Test
    public void configureRejectsBadServiceIds() {
        // A null context, a blank ID, an empty ID and a 101-character ID are each rejected. The
        // 100-character ID below succeeds, so 100 is the inclusive limit.
        NTrackerExt.configure(null, "site-01");
        NTrackerExt.configure(app, "   ");
        NTrackerExt.configure(app, "");
        NTrackerExt.configure(app, "s".repeat(101));
        assertFalse(NTracker.Facade.isInitialized());
        NTrackerExt.configure(app, "s".repeat(100));
        assertTrue(NTracker.Facade.isInitialized());
    }

    @Test
    public void configureInitializesOncePerProcess() throws Exception {
        NTrackerExt.configure(app, "site-01");
        NTrackerCore core = NTrackerCore.instance;
        assertEquals(Md5Util.md5(ANDROID_ID), core.deviceId);
        // The bucket is the last three hex digits of deviceId taken mod 100; for example, a suffix
        // of "3e8" is 1000, which gives bucket 0.
        assertEquals(Integer.parseInt(core.deviceId.substring(core.deviceId.length() - 3), 16) % 100,
                core.samplingInfo.deviceBucket);
        assertEquals(ANDROID_ID, core.commonParams.get("ssaid"));
        assertEquals(core.deviceId, core.commonParams.get("ni"));
        assertTrue(core.userAgent.startsWith("nApps (Android 15; "));
        assertTrue(core.userAgent.endsWith("; site-01; 6.0.15)"));
        // The session ID is the start time in seconds written in base 32, followed by five more
        // characters; a seven-digit base-32 value gives twelve characters.
        assertEquals(Long.toString(core.startTimeMillis / 1000, 32).length() + 5, core.sessionId.length());
        // Configuring through NTrackerExt turns app lifecycle logging off, which is why
        // configuredAppLifecycleLogsNoSession sees no session events.
        assertTrue(core.getLoggingOptions().contains(Option.DISABLE_APP_LIFECYCLE));
        assertEquals(List.of("app_first_open", "app_open"), queued());

        // While an instance exists, configure ignores the new site ID.
        NTrackerExt.configure(app, "site-02");
        assertEquals("site-01", core.appId);

        // the next process: no first open any more
        NTracker.instance = null;
        // Whatever records the first open survives clearing the instance, so only app_open is
        // queued on the second start.
        NTrackerExt.configure(app, "site-01");
        assertEquals(List.of("app_open"), queued());
    }

    @Test
    public void sampledOutDeviceSendsNothing() throws Exception {
        // A stored sampling rate of 0 leaves the device outside the sample: the SDK still
        // initializes but queues nothing, not even app_open.
        prefs().edit().putString("NTracker_SamplingInfo", "{\"samplingRate\":0}").commit();
        NTrackerExt.configure(app, "site-01");
        assertTrue(NTracker.Facade.isInitialized());
        assertEquals(List.of(), queued());
    }

    @Test
    public void conversionLogCarriesSiteAttributionAndEnvironment() throws Exception {
        // The empty GFA click ID is left out of attribution_info, while the non-empty SA click ID
        // is sent.
        prefs().edit().putString("NTracker_GFA_Click_ID", "").putString("NTracker_SA_Click_ID", "s2").commit();
        NTrackerExt.configure(app, "site-01");
        // Drops the open events that configure queued, so poll() returns the purchase.
        NTracker.instance.dispatcher.logChannel.clear();
        // An infinite amount is sent as conv_value 0.
        NTrackerExt.trackPurchaseEvent(Double.POSITIVE_INFINITY, null);

        JSONObject log = NTracker.instance.dispatcher.logChannel.poll().toJson();
        assertEquals("external", log.getString("corp"));
        assertEquals("ntracker", log.getString("svc"));
        assertEquals("korea_real/korea", log.getString("location"));
        assertEquals("nlog-sdk-ext-ad", log.getJSONObject("tool").getString("name"));
        assertEquals("site-01", log.getJSONObject("svc_tags").getString("na.site_id"));
        assertEquals(ANDROID_ID, log.getJSONObject("usr").getString("ssaid"));
        assertEquals("site-01", log.getJSONObject("env").getString("app_id"));
        JSONObject evt = log.getJSONArray("evts").getJSONObject(0);
        assertEquals("custom.conversion", evt.getString("type"));
        assertEquals("purchase", evt.getString("conv_type"));
        assertEquals(0, evt.getInt("conv_value"));
        assertEquals("{\"sa_click_id\":\"s2\"}", evt.getJSONObject("attribution_info").toString());
        // nlog_id is the session ID, a dot and six digits.
        assertTrue(evt.getString("nlog_id").matches(NTrackerCore.instance.sessionId + "\\.\\d{6}"));

        // The phase is read when each log is built, so switching to DEBUG changes the location of
        // the very next event.
        NTrackerCore.instance.phase = Phase.DEBUG;
        NTrackerExt.trackPurchaseEvent(1);
        assertEquals("korea_test/korea", NTracker.instance.dispatcher.logChannel.poll().toJson().getString("location"));
    }

    @Test
    public void twoSimsBeforeAndroidQFallBackToTheSimOperator() {
        NTrackerExt.configure(app, "site-01");
        // The permission is granted so that DeviceInfo can read the active subscriptions.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(1).buildSubscriptionInfo(),
                SubscriptionInfoBuilder.newBuilder().setId(2).buildSubscriptionInfo());
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimOperator("45005");
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is overwritten through reflection to take the pre-Q path, and restored in
        // finally so later tests see the real level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            // With two SIMs the SIM operator is used, split after its first three digits: "45005"
            // becomes "450_05".
            assertEquals("450_05", new DeviceInfo(app).carrier);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void lifecycleStartsDeliveryAndLogsTheSession() throws Exception {
        // Initializing through the facade with no options keeps app lifecycle tracking on, unlike
        // NTrackerExt.configure.
        NTracker.facade.initialize(app, "site-01", Phase.RELEASE, Collections.emptySet());
        // setup() drives create, start and resume; this starts the dispatcher's executor and the
        // sender's executor.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(NTracker.instance.dispatcher.executor != null && NTracker.instance.sender.getExecutor() != null);
        assertTrue(stored("session_start", 100));
        controller.pause().stop();
        assertTrue(stored("session_end", 100));
    }

    @Test
    public void configuredAppLifecycleLogsNoSession() throws Exception {
        NTrackerExt.configure(app, "site-01");
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop();
        // This marker shows that the store is being written, so the negative check below is not
        // just a sign that delivery never ran.
        NTracker.Facade.logConversion("marker", null);
        assertTrue(stored("marker", 100));
        assertFalse(stored("session_start", 1) || stored("session_end", 1));
    }

    @Test
    public void installReferrerWithoutPlayStoreIsStoredEmpty() {
        NTrackerExt.configure(app, "site-01");
        assertTrue(prefs().getLong("NTracker_InstallReferrer_FetchTime", 0) > 0);
        assertEquals("", prefs().getString("NTracker_InstallReferrer_URL", null));
        // The sentinel "none" lets assertNull prove that the callback ran and passed null.
        AtomicReference<Object> answer = new AtomicReference<>("none");
        InstallReferrerHelper.fetchInstallReferrer(app, answer::set);
        assertNull(answer.get());

        // Once a non-empty URL is stored, the fetch answers from the stored URL, click time and
        // install time.
        prefs().edit().putString("NTracker_InstallReferrer_URL", "utm_source=x")
                .putLong("NTracker_InstallReferrer_Click_Time", 11).putLong("NTracker_InstallReferrer_Install_Time", 12).commit();
        InstallReferrerHelper.fetchInstallReferrer(app, answer::set);
        assertEquals(new InstallReferrerInfo("utm_source=x", 11, 12), answer.get());
    }

    @Test
    public void installReferrerFromPlayStoreSavesItsClickIds() {
        NTrackerExt.configure(app, "site-01");
        Bundle details = new Bundle();
        details.putString("install_referrer", "utm_source=ad&gfa_click_id=g9&sa_click_id=s9");
        details.putLong("referrer_click_timestamp_seconds", 100);
        details.putLong("install_begin_timestamp_seconds", 200);
        // The listener takes the client through a Kotlin Ref holder.
        Ref.ObjectRef<InstallReferrerClient> client = new Ref.ObjectRef<>();
        client.element = new InstallReferrerClient() {
            @Override public boolean isReady() { return true; }
            @Override public void startConnection(InstallReferrerStateListener listener) { }
            @Override public void endConnection() { }
            @Override public ReferrerDetails getInstallReferrer() { return new ReferrerDetails(details); }
        };
        AtomicReference<InstallReferrerInfo> answer = new AtomicReference<>();
        // Calling the callback with OK stands in for the connection finishing; the fake client is
        // always ready and returns the bundle.
        new InstallReferrerStateListenerImpl(client, answer::set)
                .onInstallReferrerSetupFinished(InstallReferrerClient.InstallReferrerResponse.OK);
        assertEquals(new InstallReferrerInfo("utm_source=ad&gfa_click_id=g9&sa_click_id=s9", 100, 200), answer.get());
        // The gfa_click_id and sa_click_id query parameters of the referrer are saved to
        // preferences.
        assertEquals("g9", prefs().getString("NTracker_GFA_Click_ID", null));
        assertEquals("s9", prefs().getString("NTracker_SA_Click_ID", null));
    }

    /** Runs updateAdid off the main thread while the main looper delivers the service binding. */
    private String updatedAdid() throws Exception {
        Thread worker = new Thread(NTrackerCore.instance::updateAdid);
        worker.start();
        // Idling the main looper on each pass lets the binding callback run while the worker is
        // still waiting for it. join(20) keeps the loop polling until updateAdid returns.
        while (worker.isAlive()) {
            ShadowLooper.idleMainLooper();
            worker.join(20);
        }
        return NTrackerCore.instance.adid;
    }

    private void bindAdIdService(String adId) {
        PackageInfo playStore = new PackageInfo();
        // The Play Store package is installed alongside the bound service below.
        playStore.packageName = AdvertisingIdProvider.vendingPackage;
        shadowOf(app.getPackageManager()).installPackage(playStore);
        Binder service = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                // Rejects any transaction whose interface token differs from adIdInterface.
                data.enforceInterface(AdvertisingIdProvider.adIdInterface);
                reply.writeNoException();
                if (code == 1) {
                    // Transaction code 1 answers with the ID string; any other code gets 0.
                    reply.writeString(adId);
                } else {
                    reply.writeInt(0);
                }
                return true;
            }
        };
        // A bind to the ID service action, limited to the services package, connects to this
        // Binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(AdvertisingIdProvider.adIdServiceAction).setPackage(AdvertisingIdProvider.gmsPackage),
                new ComponentName(AdvertisingIdProvider.gmsPackage, "AdIdService"), service);
    }

    @Test
    public void adIdComesFromThePlayServicesService() throws Exception {
        NTrackerExt.configure(app, "site-01");
        // With no service bound the adid is empty.
        assertEquals("", updatedAdid());

        bindAdIdService("38400000-8cf0-11bd-b23e-10b96e40000d");
        assertEquals("38400000-8cf0-11bd-b23e-10b96e40000d", updatedAdid());
        assertEquals("38400000-8cf0-11bd-b23e-10b96e40000d", NTrackerCore.instance.commonParams.get("adid"));

        NTracker.instance.dispatcher.logChannel.clear();
        NTracker.Facade.trackFirstAdid();
        // A second call queues nothing, so app_first_adid is logged only once.
        NTracker.Facade.trackFirstAdid();
        assertEquals(List.of("app_first_adid"), queued());
    }

    @Test
    public void zeroAdIdIsEmpty() throws Exception {
        NTrackerExt.configure(app, "site-01");
        bindAdIdService("00000000-0000-0000-0000-000000000000");
        // An all-zero advertising ID is reported as empty.
        assertEquals("", updatedAdid());
    }
}
