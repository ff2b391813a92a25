/*
 * Stand-in for the host: Robolectric has no WebView provider, so ServiceWorkerController.getInstance(),
 * which the Capacitor bridge calls while it builds its WebView, would throw. This shadow hands out one
 * controller that keeps the service-worker client the bridge sets. Registered in robolectric.properties.
 */
package com.vallevel.app;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
    private static final Controller INSTANCE = new Controller();

    @Implementation
    protected static ServiceWorkerController getInstance() {
        return INSTANCE;
    }

    static final class Controller extends ServiceWorkerController {
        ServiceWorkerClient client;

        @Override
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
            return null;
        }

        @Override
        public void setServiceWorkerClient(ServiceWorkerClient client) {
            this.client = client;
        }
    }
}
