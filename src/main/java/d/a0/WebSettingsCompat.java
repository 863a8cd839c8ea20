/*
 * Static force-dark setters for a WebSettings that choose, on every call, between the platform API
 * and WebView's own implementation, which is reached through the adapter that getAdapter obtains
 * from WebViewGlueCommunicator's converter. Each setter tests its feature flag before acting and
 * throws the exception WebViewFeatureInternal supplies when no path is available.
 */
package d.a0;

import android.webkit.WebSettings;

import androidx.webkit.internal.ApiFeature;
import androidx.webkit.internal.ApiHelperForQ;
import androidx.webkit.internal.WebSettingsAdapter;
import androidx.webkit.internal.WebViewFeatureInternal;
import androidx.webkit.internal.WebViewGlueCommunicator;

public class WebSettingsCompat {
    private static WebSettingsAdapter getAdapter(
            WebSettings settings) {
        // The converter is consulted on each call; this class keeps no adapter between calls.
        return WebViewGlueCommunicator.getCompatConverter().convertSettings(settings);
    }

    @Deprecated
    public static void setForceDark(WebSettings settings, int forceDarkMode) {
        // The framework path is taken first, then the WebView path. When neither holds,
        // getUnsupportedOperationException() supplies the thrown exception.
        ApiFeature WEBVIEW_FORCE_DARK = WebViewFeatureInternal.FORCE_DARK;
        if (WEBVIEW_FORCE_DARK.isSupportedByFramework()) {
            // forceDarkMode is passed on unchanged, since no range check is made here.
            ApiHelperForQ.setForceDark(
                    settings, forceDarkMode);
        } else if (WEBVIEW_FORCE_DARK.isSupportedByWebView()) {
            getAdapter(settings).setForceDark(forceDarkMode);
        } else {
            throw WebViewFeatureInternal.getUnsupportedOperationException();
        }
    }

    @Deprecated
    public static void setForceDarkStrategy(WebSettings settings, int forceDarkBehavior) {
        // This setting has only the WebView path and throws when it is unavailable.
        ApiFeature WEBVIEW_FORCE_DARK_BEHAVIOR = WebViewFeatureInternal.FORCE_DARK_STRATEGY;
        if (WEBVIEW_FORCE_DARK_BEHAVIOR.isSupportedByWebView()) {
            getAdapter(settings).setForceDarkStrategy(forceDarkBehavior);
        } else {
            throw WebViewFeatureInternal.getUnsupportedOperationException();
        }
    }
}
