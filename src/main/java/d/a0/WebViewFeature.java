package d.a0;

import androidx.webkit.internal.WebViewFeatureInternal;

public class WebViewFeature {

    /**
     * Delegates the feature check to WebViewFeatureInternal.isSupported.
     */
    public static boolean isFeatureSupported(String feature) {
        return WebViewFeatureInternal.isSupported(feature);
    }
}
