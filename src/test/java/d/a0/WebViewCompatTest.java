/*
 * Checks the WebView compat helpers against the WebView that Robolectric provides: force dark,
 * feature detection and the service worker controller singleton.
 */
package d.a0;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.webkit.WebSettings;
import android.webkit.WebView;

import d.a0.m.ServiceWorkerControllerImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WebViewCompatTest {
    @Test
    public void forceDarkTakesTheFrameworkPathAndStrategyNeedsAWebView() {
        WebSettings settings = new WebView(RuntimeEnvironment.getApplication()).getSettings();
        // Force dark goes through the framework setter, so the framework getter reads back the
        // value.
        WebSettingsCompat.setForceDark(settings, WebSettings.FORCE_DARK_ON);
        assertEquals(WebSettings.FORCE_DARK_ON, settings.getForceDark());
        // The strategy setter has no framework path here and throws.
        assertThrows(UnsupportedOperationException.class,
                () -> WebSettingsCompat.setForceDarkStrategy(settings, 1));
    }

    @Test
    public void featureCheck() {
        assertTrue(WebViewFeature.isFeatureSupported("FORCE_DARK"));
        // Feature support matches the two cases above: FORCE_DARK is supported and
        // FORCE_DARK_STRATEGY is not.
        assertFalse(WebViewFeature.isFeatureSupported("FORCE_DARK_STRATEGY"));
    }

    @Test
    public void serviceWorkerControllerIsOne() {
        assertTrue(ServiceWorkerControllerCompat.getInstance() instanceof ServiceWorkerControllerImpl);
        // getInstance returns the same controller on every call.
        assertSame(ServiceWorkerControllerCompat.getInstance(), ServiceWorkerControllerCompat.getInstance());
    }
}
