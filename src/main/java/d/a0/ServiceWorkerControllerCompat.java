package d.a0;

import androidx.webkit.ServiceWorkerClientCompat;
import androidx.webkit.ServiceWorkerWebSettingsCompat;

import d.a0.m.ServiceWorkerControllerImpl;

public abstract class ServiceWorkerControllerCompat {
    /**
     * The holder class creates the ServiceWorkerControllerImpl instance on the first call, and the
     * JVM's class initialization makes that happen once.
     */
    public static ServiceWorkerControllerCompat getInstance() {
        return LazyHolder.INSTANCE;
    }

    public abstract ServiceWorkerWebSettingsCompat getServiceWorkerWebSettings();

    public abstract void setServiceWorkerClient(ServiceWorkerClientCompat client);

    private static class LazyHolder {
        static final ServiceWorkerControllerCompat INSTANCE =
                new ServiceWorkerControllerImpl();
    }
}
