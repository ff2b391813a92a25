package com.vallevel.app;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start: launches MainActivity under Robolectric from the manifest's launcher intent
 * and prints what the app shows. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() throws Exception {
        MainActivity activity = AppHost.launch().get();
        WebView webView = activity.getBridge().getWebView();
        String url = shadowOf(webView).getLastLoadedUrl();
        String page = AppHost.servedPage(activity.getBridge(), url);
        System.out.println("Activity:       " + activity.getComponentName().getClassName());
        System.out.println("Loaded URL:     " + url);
        System.out.println("Served page:    " + page.replaceAll("(?s).*<title>(.*?)</title>.*", "$1")
            + (page.contains("name=\"note\"") ? ", form field \"note\"" : ""));
        System.out.println("User agent:     " + webView.getSettings().getUserAgentString());
        System.out.println("WebView parent: " + webView.getParent().getClass().getName());
    }
}
