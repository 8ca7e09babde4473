/*
 * Stand-in for the piece of the Android WebView provider that Robolectric lacks: its WebView has
 * no ServiceWorkerController, which MainActivity sets up before the first load. This Robolectric
 * shadow (registered in robolectric.properties) hands out a controller with no service workers, so
 * the client it is given is never called.
 */
package com.priralor.stubs;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
    private static final Controller CONTROLLER = new Controller();

    @Implementation
    protected static ServiceWorkerController getInstance() {
        return CONTROLLER;
    }

    private static final class Controller extends ServiceWorkerController {
        @Override
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
            throw new UnsupportedOperationException("The service-worker settings are not part of this stand-in.");
        }

        @Override
        public void setServiceWorkerClient(ServiceWorkerClient client) {}
    }
}
