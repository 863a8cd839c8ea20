/*
 * Robolectric tests of MainActivity as the Dart side sees it: method channel calls, the deeplink
 * event stream, push broadcasts and start-up wiring. Launches go through the manifest's launch
 * intent under AppRunner, so the manifest's providers run as on a device. DeviceActivityShadow
 * makes unresolved intents fail, which the app URL tests rely on. Most tests use call(), which
 * starts a fresh activity for every call and reduces the reply to its value or its status.
 */
package com.obdevik.kidslevel1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.provider.Settings;

import com.navercorp.ntracker.ntrackersdk.NTrackerExtInitProvider;

import io.flutter.embedding.engine.dart.DartExecutor;

import java.security.MessageDigest;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(AppRunner.class)
@Config(shadows = DeviceActivityShadow.class)
public class MainActivityTest {
    private static final String METHODS = "obdevik_method_channel";
    private static final String EVENTS = "obdevik_event_channel";

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Either argument may be null; the deeplink goes in as an extra and the data as the intent's
     * URI.
     */
    private ActivityController<MainActivity> launch(String deeplink, String data) {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (deeplink != null) {
            intent.putExtra("deeplink", deeplink);
        }
        if (data != null) {
            intent.setData(Uri.parse(data));
        }
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    private static DartExecutor dart(ActivityController<MainActivity> controller) {
        return controller.get().getFlutterEngine().getDartExecutor();
    }

    private Object call(String method, Object arguments) {
        DartExecutor.Reply reply = dart(launch(null, null)).callApp(METHODS, method, arguments);
        // A successful reply returns its value; otherwise it returns the status, such as
        // "notImplemented" or "no reply".
        return "success".equals(reply.status) ? reply.value : reply.status;
    }

    private Object appUrl(String url) {
        return call("getAppUrl", Map.of("url", url));
    }

    @Test
    public void appStartRegistersTheTrackerAndConfiguresTheEngine() {
        ActivityController<MainActivity> controller = launch("app://lesson", null);
        // Start-up turns off the window's system-window fitting, so the app draws edge to edge.
        assertFalse((Boolean) ReflectionHelpers.getField(controller.get().getWindow(), "mDecorFitsSystemWindows"));
        assertEquals("app://lesson", controller.get().getDeeplink());
        assertEquals("success", dart(controller).callApp(METHODS, "getUuid", null).status);
        assertEquals("success", dart(controller).callApp("velralio_naver_tracker", "getPlatformVersion", null).status);
        // the manifest's provider registered the lifecycle tracker at application start
        assertTrue(ReflectionHelpers.getField(app, "mActivityLifecycleCallbacks").toString().contains("LifecycleTracker"));
    }

    @Test
    public void providerWithTheEmptyApplicationIdAuthorityStopsStartUp() {
        ProviderInfo info = new ProviderInfo();
        // A provider whose authority is the empty-application-ID placeholder fails while being
        // created.
        info.authority = NTrackerExtInitProvider.EMPTY_APPLICATION_ID_PROVIDER_AUTHORITY;
        assertThrows(IllegalStateException.class,
                () -> Robolectric.buildContentProvider(NTrackerExtInitProvider.class).create(info));
    }

    @Test
    public void testLabOnlyWhenTheSettingIsTrue() {
        assertEquals(false, call("isAppRunningInTestlab", null));
        // Only the exact value "true" counts; "yes" is still reported as false.
        Settings.System.putString(app.getContentResolver(), "firebase.test.lab", "yes");
        assertEquals(false, call("isAppRunningInTestlab", null));
        Settings.System.putString(app.getContentResolver(), "firebase.test.lab", "true");
        assertEquals(true, call("isAppRunningInTestlab", null));
    }

    @Test
    public void checkRootedAnswersTheRootDetector() {
        assertEquals(new RootDetector().isRooted(), call("checkRooted", null));
    }

    @Test
    public void userAgentUuidAndHashKey() throws Exception {
        Map<?, ?> agent = (Map<?, ?>) call("getUserAgent", null);
        // The user agent ends with the app name, version, A, the Android release and the device.
        assertTrue(agent.get("userAgent").toString().endsWith("/SEEDAPP/kidikidi/6.0.15/A/15/robolectric"));
        assertEquals("6.0.15", agent.get("appVersion"));

        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        // The UUID is "UUID=" followed by the android_id.
        assertEquals("UUID=a1b2c3", call("getUuid", null));

        Signature signature = new Signature("308201a4");
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{signature, new Signature("0102")};
        // Only the first signature is hashed: SHA-1 gives 20 bytes, which Base64 writes as 28
        // characters.
        String expected = Base64.getEncoder().encodeToString(
                MessageDigest.getInstance("SHA").digest(signature.toByteArray()));
        assertEquals(expected, call("getHashKey", null));
        assertEquals(28, expected.length());
    }

    @Test
    public void appUrlStartsAHandledIntent() {
        ResolveInfo handler = new ResolveInfo();
        handler.activityInfo = new ActivityInfo();
        handler.activityInfo.packageName = "com.example.shop";
        handler.activityInfo.name = "com.example.shop.Open";
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("shop://item/7")).addCategory(Intent.CATEGORY_BROWSABLE);
        // Registers a handler for the VIEW intent with the BROWSABLE category that the intent URL
        // parses into.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, handler);

        // An empty string means the intent resolved and was started.
        assertEquals("", appUrl("intent://item/7#Intent;scheme=shop;action=android.intent.action.VIEW;end"));
    }

    @Test
    public void appUrlFallbacksWhenNothingHandlesIt() {
        // With no handler, the URL-decoded browser fallback is returned.
        assertEquals("https://example.org/pay", appUrl(
                "intent://pay#Intent;scheme=kakaotalk;S.browser_fallback_url=https%3A%2F%2Fexample.org%2Fpay;end"));
        // When the intent names a package, a store link to that package wins over the fallback
        // URL.
        assertEquals("market://details?id=com.example.shop", appUrl(
                "intent://item#Intent;scheme=shop;package=com.example.shop;S.browser_fallback_url=https%3A%2F%2Fexample.org;end"));
        // This scheme, with no package and no fallback, still gets a store link to a fixed
        // package.
        assertEquals("market://details?id=com.kakao.talk", appUrl("intent://kakaopay/pay#Intent;scheme=kakaotalk;end"));
        // With no handler, package or fallback, the reply is notImplemented; the same happens when
        // the URL cannot be parsed, such as the bad %zz escape.
        assertEquals("notImplemented", appUrl("intent://item#Intent;scheme=shop;end"));
        assertEquals("notImplemented", appUrl("intent:#Intent;S.x=%zz;end"));
    }

    @Test
    public void unknownOrNullMethodGetsNoReply() {
        // Unknown and null method names get no reply at all, not even an error.
        assertEquals("no reply", call("unknown", null));
        assertEquals("no reply", call(null, null));
    }

    @Test
    public void destroySendsDestroyToDart() {
        ActivityController<MainActivity> controller = launch(null, null);
        DartExecutor dart = dart(controller);
        controller.pause().stop().destroy();
        // The first call the app makes to Dart during teardown is destroy.
        assertEquals("destroy", dart.invokedByApp(METHODS).get(0).method);
    }

    @Test
    public void listenSendsTheLaunchDeeplinkThenData() {
        // Listening emits the launch deeplink first and then the data URI; a launch with neither
        // emits nothing.
        assertEquals(List.of("app://a", "https://example.org/b"),
                dart(launch("app://a", "https://example.org/b")).listen(EVENTS, null));
        assertEquals(List.of(), dart(launch(null, null)).listen(EVENTS, null));
    }

    @Test
    public void newIntentsReachTheListenerUntilCancel() {
        ActivityController<MainActivity> controller = launch(null, null);
        List<Object> events = dart(controller).listen(EVENTS, null);
        // The deeplink extra wins over the data URI; data is used only when there is no extra.
        // After cancel, new intents are no longer sent.
        controller.newIntent(new Intent().putExtra("deeplink", "app://1").setData(Uri.parse("app://ignored")));
        controller.newIntent(new Intent().setData(Uri.parse("app://2")));
        dart(controller).cancel(EVENTS, null);
        controller.newIntent(new Intent().putExtra("deeplink", "app://3"));
        assertEquals(List.of("app://1", "app://2"), events);
    }

    @Test
    public void openedPushStartsMainActivityWithItsUri() {
        // Received and deleted pushes start nothing; only the opened one starts MainActivity, and
        // the final assertNull checks that nothing else was started.
        for (String action : new String[]{"RECEIVED", "DELETED", "OPENED"}) {
            app.sendBroadcast(new Intent("com.braze.push.intent.NOTIFICATION_" + action)
                    .setPackage(app.getPackageName()).putExtra("uri", "app://push/" + action));
        }
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("app://push/OPENED", started.getStringExtra("deeplink"));
        // The activity is started from a receiver, outside any activity, so it needs
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
