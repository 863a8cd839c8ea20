package d.a0;

/**
 * Keeps the given name and array reference as they are, without copying the array.
 */
public class f_2 {

    private String a;
    private g_2[] b;

    public f_2(String name, g_2[] collectors) {
        this.a = name;
        this.b = collectors;
    }

    public String a() {
        return a;
    }

    public g_2[] b() {
        return b;
    }
}
