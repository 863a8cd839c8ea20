package d.a0;

import androidx.webkit.WebMessagePortCompat;

/**
 * Keeps the given data and array reference as they are, without copying the array.
 */
public class WebMessageCompat {

    private String data;
    private WebMessagePortCompat[] ports;

    public WebMessageCompat(String data, WebMessagePortCompat[] ports) {
        this.data = data;
        this.ports = ports;
    }

    public String getData() {
        return data;
    }

    public WebMessagePortCompat[] getPorts() {
        return ports;
    }
}
