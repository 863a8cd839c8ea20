package d.a0;

import androidx.webkit.WebMessagePortCompat;

/**
 * Keeps the given name and array reference as they are, without copying the array.
 */
public class f_2 {

    private String a;
    private WebMessagePortCompat[] b;

    public f_2(String name, WebMessagePortCompat[] collectors) {
        this.a = name;
        this.b = collectors;
    }

    public String a() {
        return a;
    }

    public WebMessagePortCompat[] b() {
        return b;
    }
}
