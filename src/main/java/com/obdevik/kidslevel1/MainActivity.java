/*
 * Hosts the Flutter UI and links it to Dart through two channels. On obdevik_event_channel,
 * onCreate stores the launch intent's deeplink extra and data URI, and onListen replays them once
 * Dart subscribes. It also creates an EventSinkReceiver, and onNewIntent pushes later intents
 * through that receiver. On obdevik_method_channel, handleMethodCall answers device queries and
 * resolves app URLs through resolveAppUrl and resolveFallbackUrl, which signal failure with the
 * string "fail". onDestroy sends "destroy" to Dart before the activity's own teardown.
 */
package com.obdevik.kidslevel1;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.webkit.WebView;
import android.window.SplashScreenView;

import androidx.core.view.WindowCompat;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.net.URISyntaxException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.logging.StreamHandler;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;

public final class MainActivity extends FlutterActivity {

    private MethodChannel methodChannel;

    /**
     * Set only in onCreate and never cleared, so every new onListen sends these values again.
     */
    private String deeplink;
    private String dataString;

    /**
     * Set in onListen and cleared in onCancel. Intents arriving while it is null are not forwarded
     * to Dart.
     */
    private BroadcastReceiver receiver;

    private final String resolveFallbackUrl(Intent intent) {
        Intrinsics.checkNotNull(intent);
        String url = intent.getStringExtra("browser_fallback_url");
        if (intent.getPackage() != null) {
            // Building an Intent here only parses the URI; getDataString gives back the same URI
            // as a string.
            url = (new Intent(
                "android.intent.action.VIEW", Uri.parse("market://details?id=" + intent.getPackage())
            )).getDataString();
        } else if (Intrinsics.areEqual(intent.getScheme(), "kakaotalk")) {
            Uri data = intent.getData();
            String host = data != null ? data.getHost() : null;
            if (Intrinsics.areEqual(host, "kakaopay")) {
                PackageManager packageManager = this.getPackageManager();
                // No launch intent means that package cannot be launched on this device, so the
                // store link is offered instead.
                if (packageManager.getLaunchIntentForPackage("com.kakao.talk") == null) {
                    url = (new Intent(
                        "android.intent.action.VIEW", Uri.parse("market://details?id=com.kakao.talk")
                    )).getDataString();
                }
            }
        }

        // handleMethodCall maps "fail" to notImplemented.
        if (url == null) {
            url = "fail";
        }

        return url;
    }

    /**
     * Handles calls on obdevik_method_channel. A null or unknown method name gets no reply at all.
     */
    private static final void handleMethodCall(MainActivity activity, MethodCall call, MethodChannel.Result result) {

        // A null method name returns before any reply, so the Dart caller's future is never
        // completed.
        String method = call.method;
        if (method == null) {
            return;
        }

        String uuid;
        String appUrl;
        switch(method) {
            case "isAppRunningInTestlab":
                result.success(activity.isRunningInTestLab());
                break;
            case "checkRooted":
                result.success((new RootDetector()).isRooted());
                break;
            case "getUserAgent":
                String releaseVersion = Build.VERSION.RELEASE;
                String deviceName = Build.MODEL;
                // The WebView default user agent gets a suffix of fixed markers, the app version
                // literal, the OS release and the device model, e.g.
                // ".../SEEDAPP/kidikidi/6.0.15/A/14/Pixel 7".
                String weblink = (new WebView(activity)).getSettings().getUserAgentString() + "/SEEDAPP/kidikidi/" + "6.0.15" + "/A/" + releaseVersion + "/" + deviceName;

                result.success(MapsKt.mapOf(TuplesKt.to("userAgent", weblink), TuplesKt.to("appVersion", "6.0.15")));
                break;
            case "getUuid":
                // The reply is the literal prefix "UUID=" followed by the device's android_id
                // setting.
                uuid = "UUID=" + Settings.Secure.getString(activity.getContentResolver(), "android_id");
                result.success(uuid);
                break;
            case "getHashKey":
                try {
                    // Only the first signature is hashed. A SHA digest is 20 bytes, which Base64
                    // encodes to 28 characters.
                    PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES);
                    Signature[] signatures = packageInfo.signatures;
                    Signature signature;

                    signature = signatures[0];

                    MessageDigest md;
                    md = MessageDigest.getInstance("SHA");

                    byte[] encoded = signature.toByteArray();
                    md.update(encoded);

                    byte[] digest = md.digest();
                    Base64.Encoder base64Encoder = Base64.getEncoder();
                    byte[] encoded2 = base64Encoder.encode(digest);
                    // Base64 output is ASCII only, so decoding it as UTF-8 gives the same
                    // characters.
                    String hashKey = new String(encoded2, Charsets.UTF_8);
                    result.success(hashKey);
                } catch (PackageManager.NameNotFoundException e) {
                    // Either failure escapes the handler without a reply being sent.
                    throw rethrow(e);
                } catch (NoSuchAlgorithmException e) {
                    throw rethrow(e);
                }
                return;
            case "getAppUrl":
                appUrl = call.argument("url");
                Intrinsics.checkNotNull(appUrl);
                String resolvedUrl = activity.resolveAppUrl(appUrl);
                // An empty string (activity already launched) counts as success; only "fail"
                // becomes notImplemented.
                if ("fail".equals(resolvedUrl)) {
                    result.notImplemented();
                } else {
                    result.success(resolvedUrl);
                }
                break;
            default:
        }


    }
    /**
     * True only when the system setting "firebase.test.lab" is exactly "true"; a missing setting
     * gives false.
     */
    private final boolean isRunningInTestLab() {
        String testLabSetting =
            android.provider.Settings.System.getString(this.getContentResolver(), "firebase.test.lab");
        return testLabSetting != null ? testLabSetting.equals("true") : false;
    }

    /**
     * Runs as the exit animation listener, so the system splash view is removed at once with no
     * exit animation.
     */
    private static final void removeSplashScreen(SplashScreenView splashScreenView) {
        splashScreenView.remove();
    }

    /**
     * Yields "" when the target activity was started, the intent's data URI when it resolves but
     * was not started, a fallback from resolveFallbackUrl when nothing resolves or launching
     * fails, and "fail" when the URI cannot be parsed.
     */
    private final String resolveAppUrl(String url) {
        Intent intent = null;
        String result = null;

            try {
                // URI_INTENT_SCHEME parses "intent:" URIs. Adding the browsable
                // category and clearing component and selector keep the URI from naming a specific
                // activity directly.
                intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);
                ResolveInfo resolveInfo;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // On API 30 and up a launch is tried first; request code -1 asks for no
                    // result. Below API 30 nothing is launched and only resolution decides the
                    // result.
                    if (this.startActivityIfNeeded(intent, -1)) {
                        return "";
                    }

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        // On API 33 and up the flags overload is used; MATCH_DEFAULT_ONLY keeps
                        // only activities that accept the default category.
                        resolveInfo = this.getPackageManager()
                            .resolveActivity(
                                intent,
                                PackageManager.ResolveInfoFlags.of(PackageManager.MATCH_DEFAULT_ONLY)
                            );
                    } else {
                        resolveInfo = this.getPackageManager().resolveActivity(intent, 0);
                    }
                } else {
                    resolveInfo = this.getPackageManager().resolveActivity(intent, 0);
                }

                if (resolveInfo == null) {
                    result = this.resolveFallbackUrl(intent);
                } else {
                    // For an "intent:" URI this is the data URI built from its scheme and path,
                    // not the original string.
                    result = intent.getDataString();
                }
            } catch (URISyntaxException e) {
                result = "fail";
            } catch (ActivityNotFoundException e) {
                // intent is already assigned here, since parseUri must succeed before any launch
                // can throw.
                result = this.resolveFallbackUrl(intent);
            }

            return result;
    }

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        // Called first so the default engine setup is done before the channels are registered.
        super.configureFlutterEngine(flutterEngine);
        // EventChannel
        final class EventStreamHandler extends StreamHandler implements EventChannel.StreamHandler {
            @Override
            public void onCancel(Object arguments) {
                MainActivity.this.receiver = null;
            }

            @Override
            public void onListen(Object arguments, EventChannel.EventSink events) {
                // Stored so that onNewIntent can push later intents through the same sink.
                MainActivity.this.receiver = MainActivity.this.createEventReceiver(events);

                // send deeplink after event sink is ready.
                if (null != MainActivity.this.getDeeplink()) {
                    events.success(MainActivity.this.getDeeplink());
                }
                if (null != MainActivity.this.getDataString()) {
                    events.success(MainActivity.this.getDataString());
                }
            }
        }

        (new EventChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "obdevik_event_channel")).setStreamHandler(new EventStreamHandler());

        // MethodChannel
        this.methodChannel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "obdevik_method_channel");
        MethodChannel channel = this.methodChannel;
        if (channel != null) {
            channel.setMethodCallHandler((call, result) -> handleMethodCall(this, call, result));
        }

    }

    public final BroadcastReceiver createEventReceiver(EventChannel.EventSink events) {
        return new EventSinkReceiver(events);
    }

    public final String getDeeplink() {
        return this.deeplink;
    }
    public final String getDataString() {
        return this.dataString;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Lets content draw behind the system bars. It is set before super.onCreate, like the
        // splash listener.
        WindowCompat.setDecorFitsSystemWindows(this.getWindow(), false);
        // The splash screen API exists only from API 31.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            this.getSplashScreen().setOnExitAnimationListener((view) -> removeSplashScreen(view));
        }

        super.onCreate(savedInstanceState);
        Intent intent = this.getIntent();
        this.deeplink = intent.getStringExtra("deeplink");
        this.dataString = intent.getDataString();

    }

    @Override
    protected void onDestroy() {
        try {
            FlutterEngine flutterEngine = this.getFlutterEngine();
            Intrinsics.checkNotNull(flutterEngine);
            // A fresh channel on the same name, because invokeMethod with a null callback only
            // posts the message and awaits no answer.
            MethodChannel channel = new MethodChannel(
                flutterEngine.getDartExecutor().getBinaryMessenger(), "obdevik_method_channel"
            );
            channel.invokeMethod("destroy", null, null);
            // Pauses 2 ms after posting "destroy" and before super.onDestroy runs.
            Thread.sleep(2L);
            super.onDestroy();
        } catch (InterruptedException e) {
            // If interrupted, super.onDestroy is not called and the exception leaves unchecked.
            throw rethrow(e);
        }
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        BroadcastReceiver receiver = this.receiver;
        if (receiver != null) {
            // The application context is passed, not the activity; EventSinkReceiver uses only the
            // intent.
            receiver.onReceive(this.getApplicationContext(), intent);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the original checked exception is thrown
        // unchanged. The RuntimeException return type lets callers write "throw rethrow(e)" so the
        // compiler treats the branch as ending.
        throw (T) thrown;
    }
}
