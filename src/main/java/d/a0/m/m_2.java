package d.a0.m;

import androidx.webkit.ServiceWorkerClientCompat;
import androidx.webkit.ServiceWorkerControllerCompat;
import androidx.webkit.ServiceWorkerWebSettingsCompat;

import d.a0.c_2;

/**
 * The controller that c_2.a() creates; it hands each call on to androidx.webkit's controller.
 */
public class m_2 extends c_2 {
    @Override
    public ServiceWorkerWebSettingsCompat b() {
        return ServiceWorkerControllerCompat.getInstance().getServiceWorkerWebSettings();
    }

    @Override
    public void c(ServiceWorkerClientCompat override) {
        ServiceWorkerControllerCompat.getInstance().setServiceWorkerClient(override);
    }
}
