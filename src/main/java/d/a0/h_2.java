package d.a0;

import android.webkit.WebSettings;

import androidx.webkit.internal.ApiFeature;
import androidx.webkit.internal.ApiHelperForQ;
import androidx.webkit.internal.WebSettingsAdapter;
import androidx.webkit.internal.WebViewFeatureInternal;
import androidx.webkit.internal.WebViewGlueCommunicator;

public class h_2 {
    private static WebSettingsAdapter a(
            WebSettings obj) {
        return WebViewGlueCommunicator.getCompatConverter().convertSettings(obj);
    }

    @Deprecated
    public static void b(WebSettings settings, int forceDarkMode) {
        // The c() path is taken first, then the d() path. When neither holds, t.a() supplies the
        // thrown exception.
        ApiFeature WEBVIEW_FORCE_DARK = WebViewFeatureInternal.FORCE_DARK;
        if (WEBVIEW_FORCE_DARK.isSupportedByFramework()) {
            ApiHelperForQ.setForceDark(
                    settings, forceDarkMode);
        } else if (WEBVIEW_FORCE_DARK.isSupportedByWebView()) {
            a(settings).setForceDark(forceDarkMode);
        } else {
            throw WebViewFeatureInternal.getUnsupportedOperationException();
        }
    }

    @Deprecated
    public static void c(WebSettings settings, int forceDarkBehavior) {
        // This setting has only the d() path and throws when it is unavailable.
        ApiFeature WEBVIEW_FORCE_DARK_BEHAVIOR = WebViewFeatureInternal.FORCE_DARK_STRATEGY;
        if (WEBVIEW_FORCE_DARK_BEHAVIOR.isSupportedByWebView()) {
            a(settings).setForceDarkStrategy(forceDarkBehavior);
        } else {
            throw WebViewFeatureInternal.getUnsupportedOperationException();
        }
    }
}
