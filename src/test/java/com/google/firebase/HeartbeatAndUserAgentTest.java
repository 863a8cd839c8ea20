/*
 * Robolectric tests that build a ComponentRuntime holding what a FirebaseApp would register, then
 * check the heartbeat controller's stored dates, its gzip and Base64 header, the once-a-day global
 * code, the locked-user path and the user agent string. The @Background executor runs each task on
 * the calling thread, so every Task is complete by the time getResult() is read.
 */
package com.google.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.UserManager;

import com.google.firebase.annotations.concurrent.Background;
import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRuntime;
import com.google.firebase.components.Qualified;
import com.google.firebase.heartbeatinfo.HeartBeatConsumer;
import com.google.firebase.heartbeatinfo.HeartBeatController;
import com.google.firebase.heartbeatinfo.HeartBeatInfo;
import com.google.firebase.platforminfo.UserAgentPublisher;
import com.google.firebase.u.DefaultHeartBeatController;
import com.google.firebase.x.DefaultUserAgentPublisher;
import com.google.firebase.x.LibraryVersionComponent;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Executor;
import java.util.zip.GZIPInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HeartbeatAndUserAgentTest {
    private static final Executor DIRECT = Runnable::run;
    private final Application app = RuntimeEnvironment.getApplication();

    /** The components a FirebaseApp registers, with a direct @Background executor. */
    private ComponentRuntime runtime(Component<?>... components) {
        // A name made unique with System.nanoTime() lets every call initialize a new FirebaseApp,
        // since one name cannot be initialized twice.
        FirebaseApp firebaseApp = FirebaseApp.initializeApp(app,
                new FirebaseOptions.Builder().setApplicationId("1:1:android:1").setApiKey("key").build(), "test-" + System.nanoTime());
        ComponentRuntime.Builder builder = ComponentRuntime.builder(DIRECT)
                .addComponent(Component.of(app, Context.class))
                .addComponent(Component.of(firebaseApp, FirebaseApp.class))
                .addComponent(Component.of(DIRECT, Qualified.qualified(Background.class, Executor.class)));
        for (Component<?> component : components) {
            builder.addComponent(component);
        }
        return builder.build();
    }

    private static String decoded(String payload) throws Exception {
        // The URL-safe decoder accepts input without '=' padding, which matches the flags the
        // controller encodes with.
        byte[] gzip = Base64.getUrlDecoder().decode(payload);
        return new String(new GZIPInputStream(new ByteArrayInputStream(gzip)).readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void heartbeatsAreStoredAndGivenOnceAsGzipBase64() throws Exception {
        // The empty HeartBeatConsumer matters because registerHeartBeat stores nothing while the
        // consumer set is empty.
        ComponentRuntime runtime = runtime(DefaultHeartBeatController.component(), DefaultUserAgentPublisher.component(),
                LibraryVersionComponent.create("lib-a", "1.0"), Component.intoSet(new HeartBeatConsumer() {}, HeartBeatConsumer.class));
        DefaultHeartBeatController controller = (DefaultHeartBeatController) runtime.get(HeartBeatController.class);
        controller.registerHeartBeat();

        // Today's date is formatted in UTC with the pattern the storage uses, so the expected
        // entry matches.
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        day.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The agent appears as lib-a\/1.0 because the JSON output escapes each '/'.
        assertEquals("{\"heartbeats\":[{\"agent\":\"lib-a\\/1.0\",\"dates\":[\"" + day.format(new Date()) + "\"]}],\"version\":\"2\"}",
                decoded(controller.getHeartBeatsHeader().getResult()));
        // The first read deleted the stored heartbeats, so the second yields an empty list with
        // the version still set.
        assertEquals("{\"heartbeats\":[],\"version\":\"2\"}", decoded(controller.getHeartBeatsHeader().getResult()));

        // The tag plays no part in the result: the first call marks today's global heartbeat, so
        // the second call on the same UTC day returns NONE.
        assertEquals(HeartBeatInfo.HeartBeat.GLOBAL, runtime.get(HeartBeatInfo.class).getHeartBeatCode("fire-iid"));
        assertEquals(HeartBeatInfo.HeartBeat.NONE, runtime.get(HeartBeatInfo.class).getHeartBeatCode("fire-iid"));
    }

    @Test
    public void lockedUserGetsNoHeartbeats() {
        shadowOf(app.getSystemService(UserManager.class)).setUserUnlocked(false);
        HeartBeatController controller = runtime(DefaultHeartBeatController.component(), DefaultUserAgentPublisher.component())
                .get(HeartBeatController.class);
        assertEquals("", controller.getHeartBeatsHeader().getResult());
    }

    @Test
    public void userAgentJoinsTheRegisteredLibraries() {
        UserAgentPublisher userAgent = runtime(DefaultUserAgentPublisher.component(), LibraryVersionComponent.create("lib-a", "1.0"),
                LibraryVersionComponent.fromContext("lib-b", Context::getPackageName)).get(UserAgentPublisher.class);
        // Splitting on spaces and comparing sets keeps the test free of the set's order, and
        // lib-b's version is whatever the extractor reads from the Context.
        assertEquals(Set.of("lib-a/1.0", "lib-b/com.obdevik.kidslevel1"), Set.of(userAgent.getUserAgent().split(" ")));
        // With no LibraryVersion components and an empty global registry, the user agent is empty.
        assertEquals("", runtime(DefaultUserAgentPublisher.component()).get(UserAgentPublisher.class).getUserAgent());
    }
}
