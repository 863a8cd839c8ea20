package d.a0;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.webkit.WebSettings;
import android.webkit.WebView;

import d.a0.m.m_2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WebViewCompatTest {
    @Test
    public void forceDarkTakesTheFrameworkPathAndStrategyNeedsAWebView() {
        WebSettings settings = new WebView(RuntimeEnvironment.getApplication()).getSettings();
        h_2.b(settings, WebSettings.FORCE_DARK_ON);
        assertEquals(WebSettings.FORCE_DARK_ON, settings.getForceDark());
        assertThrows(UnsupportedOperationException.class,
                () -> h_2.c(settings, 1));
    }

    @Test
    public void featureCheck() {
        assertTrue(j_2.a("FORCE_DARK"));
        assertFalse(j_2.a("FORCE_DARK_STRATEGY"));
    }

    @Test
    public void serviceWorkerControllerIsOne() {
        assertTrue(c_2.a() instanceof m_2);
        assertSame(c_2.a(), c_2.a());
    }
}
