/*
 * Launches MainActivity under Robolectric the way the launcher does, and reads pages from the
 * Capacitor bridge's local server without a real WebView. launch registers a WebView package with
 * the shadow, builds the activity from the app's launch intent, runs it to the resumed state and
 * drains the main looper. servedPage then takes the activity's bridge and a URL, sends a made-up
 * main-frame GET through the bridge's WebViewClient, and returns the response body as text.
 */
package com.vallevel.app;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import com.getcapacitor.Bridge;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** Starts the app the way the launcher does, on a host that has a WebView package as a device has. */
final class AppHost {
    private AppHost() {}

    static ActivityController<MainActivity> launch() {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.6099.230";
        // From here on, WebView.getCurrentWebViewPackage() reports this package for the rest of
        // the test.
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // setup() takes the activity through create, start, postCreate, resume and visible in one
        // call.
        ActivityController<MainActivity> controller =
            Robolectric.buildActivity(MainActivity.class, launch).setup();
        // Runs the tasks the activity posted while starting, so callers see their effects.
        ShadowLooper.idleMainLooper();
        return controller;
    }

    /** The page that the bridge's local server answers for a main-frame request to the URL. */
    static String servedPage(Bridge bridge, String url) throws IOException {
        // A WebView asks for "/" when the URL has no path.
        Uri parsed = Uri.parse(url);
        Uri uri = parsed.getPath().isEmpty() ? parsed.buildUpon().path("/").build() : parsed;
        WebResourceResponse response = bridge.getWebViewClient().shouldInterceptRequest(
            bridge.getWebView(),
            new WebResourceRequest() {
                public Uri getUrl() { return uri; }
                public boolean isForMainFrame() { return true; }
                public boolean isRedirect() { return false; }
                public boolean hasGesture() { return false; }
                public String getMethod() { return "GET"; }
                public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
            }
        );
        // Null means the client did not take the request, so no local page exists for it.
        if (response == null) {
            return null;
        }
        try (InputStream in = response.getData()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString(StandardCharsets.UTF_8);
        }
    }
}
