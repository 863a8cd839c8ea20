package d.a0;

import d.a0.m.t;

public class j_2 {

    /**
     * Delegates the feature check to t.b.
     */
    public static boolean a(String feature) {
        return t.b(feature);
    }
}
