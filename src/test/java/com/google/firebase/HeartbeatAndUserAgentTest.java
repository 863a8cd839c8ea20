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
import com.google.firebase.u.f_2;
import com.google.firebase.u.g_2;
import com.google.firebase.u.j_2;
import com.google.firebase.x.d_2;
import com.google.firebase.x.h_2;
import com.google.firebase.x.i_2;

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
        byte[] gzip = Base64.getUrlDecoder().decode(payload);
        return new String(new GZIPInputStream(new ByteArrayInputStream(gzip)).readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void heartbeatsAreStoredAndGivenOnceAsGzipBase64() throws Exception {
        ComponentRuntime runtime = runtime(f_2.c(), d_2.b(), h_2.a("lib-a", "1.0"),
                Component.intoSet(new g_2() {}, g_2.class));
        f_2 controller = (f_2) runtime.get(com.google.firebase.u.i_2.class);
        controller.j();

        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        day.setTimeZone(TimeZone.getTimeZone("UTC"));
        assertEquals("{\"heartbeats\":[{\"agent\":\"lib-a\\/1.0\",\"dates\":[\"" + day.format(new Date()) + "\"]}],\"version\":\"2\"}",
                decoded(controller.a().getResult()));
        assertEquals("{\"heartbeats\":[],\"version\":\"2\"}", decoded(controller.a().getResult()));

        assertEquals(j_2.a.GLOBAL, runtime.get(j_2.class).b("fire-iid"));
        assertEquals(j_2.a.NONE, runtime.get(j_2.class).b("fire-iid"));
    }

    @Test
    public void lockedUserGetsNoHeartbeats() {
        shadowOf(app.getSystemService(UserManager.class)).setUserUnlocked(false);
        f_2 controller = (f_2) runtime(f_2.c(), d_2.b()).get(com.google.firebase.u.i_2.class);
        assertEquals("", controller.a().getResult());
    }

    @Test
    public void userAgentJoinsTheRegisteredLibraries() {
        i_2 userAgent = runtime(d_2.b(), h_2.a("lib-a", "1.0"), h_2.b("lib-b", Context::getPackageName)).get(i_2.class);
        assertEquals(Set.of("lib-a/1.0", "lib-b/com.obdevik.kidslevel1"), Set.of(userAgent.a().split(" ")));
        assertEquals("", runtime(d_2.b()).get(i_2.class).a());
    }
}
