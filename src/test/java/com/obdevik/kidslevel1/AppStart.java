/*
 * Runs the app's start once from end to end and prints what happens, without asserting anything. A
 * launched MainActivity gets its channels driven from the Dart side with method calls and
 * arguments like real ones. The run then moves the activity to the background and back, waits for
 * delivery, and sends a new intent and an opened-push broadcast. Each step prints a "[dart]" or
 * "[app]" line.
 */
package com.obdevik.kidslevel1;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.Signature;
import android.net.Uri;
import android.provider.Settings;

import io.flutter.embedding.engine.dart.DartExecutor;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The app's start as the README runs it: Robolectric starts the application from the manifest, the
 * launcher intent opens MainActivity, and this class plays the Dart side of the app's channels,
 * printing each reply. -Dntracker.collector points the SDK at a collector. Intents that no activity
 * handles fail to start, as on a device.
 */
@RunWith(AppRunner.class)
@Config(shadows = DeviceActivityShadow.class)
public class AppStart {
    /**
     * These channel names must match the ones MainActivity registers, or every call below gets no
     * reply.
     */
    private static final String METHODS = "obdevik_method_channel";
    private static final String EVENTS = "obdevik_event_channel";
    private static final String TRACKER = "velralio_naver_tracker";

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Sends Android log output, including the SDK's, to stdout next to the printed replies.
        ShadowLog.stream = System.out;
        // What a device has: an android_id and the app's signing certificate.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        // Gives the package a signing certificate so that getHashKey has something to hash.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature("308201a4")};

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                .putExtra("deeplink", "kidslevel1://lesson/1").setData(Uri.parse("https://example.org/open"));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        DartExecutor dart = controller.get().getFlutterEngine().getDartExecutor();

        // Listening delivers the launch deeplink and the data URI. The returned list keeps
        // collecting later events, so it is printed again after onNewIntent.
        List<Object> events = dart.listen(EVENTS, null);
        System.out.println("[dart] " + EVENTS + " on listen: " + events);
        for (String method : new String[]{"isAppRunningInTestlab", "checkRooted", "getUserAgent", "getUuid", "getHashKey"}) {
            print(METHODS, method, dart.callApp(METHODS, method, null));
        }
        // Nothing handles this scheme, so the reply carries the decoded browser_fallback_url.
        print(METHODS, "getAppUrl", dart.callApp(METHODS, "getAppUrl",
                Map.of("url", "intent://pay#Intent;scheme=kakaotalk;S.browser_fallback_url=https%3A%2F%2Fexample.org%2Fpay;end")));
        print(METHODS, "unknownMethod", dart.callApp(METHODS, "unknownMethod", null));

        print(TRACKER, "getPlatformVersion", dart.callApp(TRACKER, "getPlatformVersion", null));
        // debug true starts the tracker in its debug phase.
        print(TRACKER, "initNTracker", dart.callApp(TRACKER, "initNTracker", Map.of("siteId", "site-01", "debug", true)));
        // The click IDs in the in-flow URI are what later conversions attach as attribution.
        print(TRACKER, "setInFlow", dart.callApp(TRACKER, "setInFlow", Map.of("uri", "app://open?gfa_click_id=g1&sa_click_id=s1")));
        // Items give quantity and payAmount as ints or doubles; the second item has no name.
        print(TRACKER, "trackPurchaseEvent", dart.callApp(TRACKER, "trackPurchaseEvent", Map.of("items", List.of(
                Map.of("quantity", 2, "payAmount", 1000, "id", "p-1", "name", "Lesson pack"),
                Map.of("quantity", 1, "payAmount", 500.5, "id", "p-2")))));
        print(TRACKER, "trackConversionEvent", dart.callApp(TRACKER, "trackConversionEvent",
                Map.of("event", "IN_APP_PURCHASE", "items", List.of(Map.of("quantity", 1, "payAmount", 3000)), "value", 3000)));
        print(TRACKER, "unknownMethod", dart.callApp(TRACKER, "unknownMethod", null));

        // To the background and back: the tracker's lifecycle starts delivery and the heartbeat.
        controller.pause().stop();
        controller.restart().start().resume();
        System.out.println("[app] back in the foreground; delivering to " + System.getProperty("ntracker.collector", "the default collector"));
        // long enough for a first post and, when the collector refuses it, one retry 5 s later
        Thread.sleep(8000);

        controller.newIntent(new Intent().putExtra("deeplink", "kidslevel1://lesson/2"));
        System.out.println("[dart] " + EVENTS + " after onNewIntent: " + events);

        // Only the opened-push action starts MainActivity; the looper is idled so the receiver
        // runs before the started intent is read.
        app.sendBroadcast(new Intent("com.braze.push.intent.NOTIFICATION_OPENED").setPackage(app.getPackageName())
                .putExtra("uri", "kidslevel1://push/7"));
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(app).getNextStartedActivity();
        System.out.println("[app] push opened, started " + started.getComponent().getShortClassName()
                + " with deeplink " + started.getStringExtra("deeplink"));

        // Destroying the activity sends destroy to Dart, which shows up in the list of calls
        // received from the app.
        controller.pause().stop().destroy();
        System.out.println("[dart] " + METHODS + " received from the app: " + dart.invokedByApp(METHODS));
    }

    private static void print(String channel, String method, DartExecutor.Reply reply) {
        System.out.println("[dart] " + channel + " " + method + " -> " + reply);
    }
}
