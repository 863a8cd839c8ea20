/*
 * Holds no state: each call fetches androidx.webkit's controller instance anew and returns, or
 * passes on, exactly what it gets.
 */
package d.a0.m;

import androidx.webkit.ServiceWorkerClientCompat;
import androidx.webkit.ServiceWorkerWebSettingsCompat;

import d.a0.ServiceWorkerControllerCompat;

/**
 * The controller that ServiceWorkerControllerCompat.getInstance() creates; it hands each call on
 * to androidx.webkit's controller.
 */
public class ServiceWorkerControllerImpl extends ServiceWorkerControllerCompat {
    @Override
    public ServiceWorkerWebSettingsCompat getServiceWorkerWebSettings() {
        return androidx.webkit.ServiceWorkerControllerCompat.getInstance().getServiceWorkerWebSettings();
    }

    @Override
    public void setServiceWorkerClient(ServiceWorkerClientCompat client) {
        // The client object is handed over as it is, without wrapping.
        androidx.webkit.ServiceWorkerControllerCompat.getInstance().setServiceWorkerClient(client);
    }
}
