package d.a0;

import d.a0.m.m_2;

public abstract class c_2 {
    /**
     * The holder class creates the m_2 instance on the first call, and the JVM's class
     * initialization makes that happen once.
     */
    public static c_2 a() {
        return a.a;
    }

    public abstract d_2 b();

    public abstract void c(b_2 override);

    private static class a {
        static final c_2 a =
                new m_2();
    }
}
