package d.a0;

import androidx.webkit.ServiceWorkerClientCompat;
import androidx.webkit.ServiceWorkerWebSettingsCompat;

import d.a0.m.m_2;

public abstract class c_2 {
    /**
     * The holder class creates the m_2 instance on the first call, and the JVM's class
     * initialization makes that happen once.
     */
    public static c_2 a() {
        return a.a;
    }

    public abstract ServiceWorkerWebSettingsCompat b();

    public abstract void c(ServiceWorkerClientCompat override);

    private static class a {
        static final c_2 a =
                new m_2();
    }
}
