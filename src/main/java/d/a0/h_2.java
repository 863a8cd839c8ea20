package d.a0;

import android.webkit.WebSettings;

import d.a0.m.s;
import d.a0.m.t;
import d.a0.m.u;

public class h_2 {
    private static s a(
            WebSettings obj) {
        return u.c().c(obj);
    }

    @Deprecated
    public static void b(WebSettings settings, int forceDarkMode) {
        // The c() path is taken first, then the d() path. When neither holds, t.a() supplies the
        // thrown exception.
        d.a0.m.a.d_2 WEBVIEW_FORCE_DARK = t.P;
        if (WEBVIEW_FORCE_DARK.c()) {
            d.a0.m.g_2.d(
                    settings, forceDarkMode);
        } else if (WEBVIEW_FORCE_DARK.d()) {
            a(settings).a(forceDarkMode);
        } else {
            throw t.a();
        }
    }

    @Deprecated
    public static void c(WebSettings settings, int forceDarkBehavior) {
        // This setting has only the d() path and throws when it is unavailable.
        d.a0.m.a.d_2 WEBVIEW_FORCE_DARK_BEHAVIOR = t.Q;
        if (WEBVIEW_FORCE_DARK_BEHAVIOR.d()) {
            a(settings).b(forceDarkBehavior);
        } else {
            throw t.a();
        }
    }
}
