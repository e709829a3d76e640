/*
 * Shadows ServiceWorkerController with one shared controller. Its settings getter gives null,
 * unlike Android's, which returns a settings object.
 */
package ir.telvenor.stik.stubs;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the device WebView's service worker controller, which Robolectric cannot create. No
 * service worker runs without a real WebView, so the client that Capacitor sets is never asked.
 */
@Implements(ServiceWorkerController.class)
public class DeviceServiceWorkerController {

    private static final ServiceWorkerController INSTANCE = new ServiceWorkerController() {
        @Override
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
            return null;
        }

        @Override
        public void setServiceWorkerClient(ServiceWorkerClient client) {
        }
    };

    @Implementation
    protected static ServiceWorkerController getInstance() {
        return INSTANCE;
    }
}
