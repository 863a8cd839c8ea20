package d.a0;

import androidx.webkit.internal.WebViewFeatureInternal;

public class j_2 {

    /**
     * Delegates the feature check to t.b.
     */
    public static boolean a(String feature) {
        return WebViewFeatureInternal.isSupported(feature);
    }
}
