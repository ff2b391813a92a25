/*
 * Checks MainActivity through what its bridge WebView's shadow records: the loaded URL, the user
 * agent, evaluated scripts, the JavaScript interface, the swipe-refresh wrapper and the download
 * listener. Every test starts from a fresh launch in launch(). Private hooks such as the swipe
 * layout's listener and the bridge's WebView listeners are reached by reflection. Timed rules are
 * checked by advancing the main looper's clock in exact steps. pull() plays one swipe: it sets the
 * spinner, calls the refresh listener, then answers the unsaved-fields script the activity
 * evaluates.
 */
package com.vallevel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.getcapacitor.WebViewListener;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The toast text shown both when a reload reports an error and when a refresh times out.
     */
    private static final String REFRESH_ERROR = "Unable to refresh. Please check your internet connection.";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;
    private ShadowWebView page;
    private SwipeRefreshLayout swipe;

    @Before
    public void launch() {
        controller = AppHost.launch();
        activity = controller.get();
        webView = activity.getBridge().getWebView();
        page = shadowOf(webView);
        // The cast holds only because the activity puts the WebView inside a SwipeRefreshLayout.
        swipe = (SwipeRefreshLayout) webView.getParent();
    }

    @Test
    public void startLoadsTheBundledPageIntoTheBridgeWebView() throws Exception {
        String url = page.getLastLoadedUrl();
        assertEquals(activity.getBridge().getAppUrl(), url);
        // The page is read from the bridge's local server, so the check needs no network.
        assertTrue(AppHost.servedPage(activity.getBridge(), url).contains("<input name=\"note\""));
    }

    @Test
    public void userAgentMarkerIsAppendedOnce() {
        // load() may run again only before the activity starts: a new launch that is only created.
        MainActivity created = Robolectric.buildActivity(MainActivity.class).create().get();
        created.load();
        String userAgent = created.getBridge().getWebView().getSettings().getUserAgentString();
        assertTrue(userAgent.endsWith(" ProjectLinkAndroid"));
        // Together with the endsWith check, equal first and last indexes mean the marker appears
        // exactly once.
        assertEquals(userAgent.indexOf("ProjectLinkAndroid"), userAgent.lastIndexOf("ProjectLinkAndroid"));
    }

    @Test
    public void resumeSendsTheResumeEvent250MsLater() {
        String resumeScript = "window.dispatchEvent(new Event('projectlink:app-resume'));";
        // Runs out any work still queued from the launch before the pause and resume are timed.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        controller.pause().resume();
        // At 249 ms after the resume the event must not yet have been sent. One more millisecond
        // reaches 250, when it must be the last evaluated script.
        ShadowLooper.idleMainLooper(249, TimeUnit.MILLISECONDS);
        assertNotEquals(resumeScript, page.getLastEvaluatedJavascript());
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        assertEquals(resumeScript, page.getLastEvaluatedJavascript());
    }

    @Test
    public void pageInterfaceAnswersIsAndroidApp() {
        Object bridge = page.getJavascriptInterface("ProjectLinkAndroidApp");
        // The object registered under this name is the activity's nested bridge class.
        assertTrue(((MainActivity.AndroidAppBridge) bridge).isAndroidApp());
    }

    @Test
    public void webViewIsWrappedAtItsOldIndex() {
        // Index 0 and a MATCH_PARENT height show that the wrapper took the WebView's old place.
        // The WebView keeps the id Capacitor looks it up by.
        ViewGroup parent = (ViewGroup) swipe.getParent();
        assertEquals(0, parent.indexOfChild(swipe));
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, swipe.getLayoutParams().height);
        assertEquals(com.getcapacitor.android.R.id.webview, webView.getId());
    }

    /** The host's WebView scale is zoom times density, as on a device: zoom 1.0 at xxhdpi. */
    @Implements(WebView.class)
    public static class ShadowZoomedWebView extends ShadowWebView {
        @Implementation
        protected float getScale() {
            return 3f;
        }
    }

    @Test
    @Config(qualifiers = "xxhdpi", shadows = ShadowZoomedWebView.class)
    public void pullIsAllowedOnlyOnAnExactTrueTouchCheck() {
        // With no touch yet, the child counts as able to scroll up, which blocks a pull.
        assertTrue(swipe.canChildScrollUp());
        touch(MotionEvent.ACTION_DOWN);
        // (30, 30) px divided by scale 3 gives (10.0, 10.0), which appear as the script's
        // arguments.
        assertTrue("touch at (30, 30) px is (10, 10) CSS px", page.getLastEvaluatedJavascript().endsWith("(10.0,10.0)"));
        assertTrue("before the check answers", swipe.canChildScrollUp());
        // "\"true\"" is a JSON string, not the boolean true, so pulls stay blocked.
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("\"true\"");
        assertTrue(swipe.canChildScrollUp());
        touch(MotionEvent.ACTION_DOWN);
        // Only the exact answer true lets the layout start a pull.
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(swipe.canChildScrollUp());
        // Lifting the finger blocks pulls again until the next down event is checked.
        touch(MotionEvent.ACTION_UP);
        assertTrue(swipe.canChildScrollUp());
    }

    @Test
    public void unsavedCheckFalseReloadsAndSpinnerStaysAtLeast500Ms() {
        // The answer false means no unsaved fields, so the reload runs at once.
        pull("false");
        assertEquals(1, page.getReloadInvocations());
        assertTrue(swipe.isRefreshing());
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        // The page reports loaded 100 ms after the pull. The spinner still stays up.
        pageEvent(false);
        assertTrue(swipe.isRefreshing());
        // 100 + 400 = 500 ms after the pull, the minimum time is over and the spinner goes away.
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        assertFalse(swipe.isRefreshing());
        // A refresh that succeeds shows no toast.
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void anyOtherUnsavedAnswerAsksAndRefreshReloads() {
        // Both true and null count as unsaved, so each shows the dialog and does not reload.
        for (String answer : new String[] {"true", "null"}) {
            pull(answer);
            assertEquals(0, page.getReloadInvocations());
            assertFalse(swipe.isRefreshing());
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            assertEquals("Unsaved changes", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
            // The negative button cancels. Idling lets the dismissal finish before the next round.
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            ShadowLooper.idleMainLooper();
        }
        pull("true");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, page.getReloadInvocations());
        assertTrue(swipe.isRefreshing());
    }

    @Test
    public void loadErrorWithNoProgressAndTimeoutEndTheRefreshWithTheToast() {
        pull("false");
        // An error event ends the refresh at once, without waiting for the 500 ms minimum.
        pageEvent(true);
        assertFalse(swipe.isRefreshing());
        assertEquals(REFRESH_ERROR, ShadowToast.getTextOfLatestToast());
        // Resets toasts so the timeout case below must show its own toast.
        ShadowToast.reset();
        pull("false");
        // At 24999 ms the refresh is still running. At 25000 ms it times out with the same toast.
        ShadowLooper.idleMainLooper(24999, TimeUnit.MILLISECONDS);
        assertTrue(swipe.isRefreshing());
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        assertFalse(swipe.isRefreshing());
        assertEquals(REFRESH_ERROR, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pullDuringARefreshReloadsNothing() {
        pull("false");
        // A marker script makes it plain whether the second pull evaluates the unsaved check.
        webView.evaluateJavascript("before", null);
        swipe.setRefreshing(true);
        // A pull while a refresh is running evaluates nothing and reloads nothing. It only clears
        // the spinner that the layout set.
        refreshListener().onRefresh();
        assertEquals("before", page.getLastEvaluatedJavascript());
        assertEquals(1, page.getReloadInvocations());
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void downloadBecomesARequestWithNameTypeAndHeaders() {
        String url = "https://example.com/files/report.pdf";
        // The cookie stored for the URL must be sent as the request's Cookie header.
        CookieManager.getInstance().setCookie(url, "session=abc");
        // The file name comes from Content-Disposition. The blank MIME type " " falls back to
        // application/octet-stream, and the file goes to the public Download folder.
        downloads().onDownloadStart(url, "Agent/1", "attachment; filename=\"report.pdf\"", " ", 10);
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(downloadManager()).getRequest(0));
        assertEquals("report.pdf", request.getTitle().toString());
        assertEquals("application/octet-stream", request.getMimeType().toString());
        assertTrue(request.getDestination().toString().endsWith("/Download/report.pdf"));
        assertTrue(request.getRequestHeaders().contains(Pair.create("Cookie", "session=abc")));
        assertTrue(request.getRequestHeaders().contains(Pair.create("User-Agent", "Agent/1")));
        assertEquals("Download started: report.pdf", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void blankUrlIsDroppedAndABlobUrlOrAMissingServiceOnlyToasts() {
        // A blank URL is dropped with no toast at all.
        downloads().onDownloadStart(" ", "Agent/1", null, "text/plain", 1);
        assertNull(ShadowToast.getLatestToast());
        // A blob: URL never reaches the download manager. It only shows a toast.
        downloads().onDownloadStart("blob:https://localhost/1", "Agent/1", null, "text/plain", 1);
        assertEquals(0, shadowOf(downloadManager()).getRequestCount());
        assertEquals("This download is not supported.", ShadowToast.getTextOfLatestToast());
        ((ShadowContextImpl) Shadow.extract(activity.getBaseContext())).removeSystemService(Context.DOWNLOAD_SERVICE);
        downloads().onDownloadStart("https://example.com/a.txt", "Agent/1", null, "text/plain", 1);
        assertEquals("Downloads are unavailable on this device.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void belowAndroid10TheDownloadWaitsForStoragePermission() {
        // Three rounds: denied, an empty result as from a cancelled request, and granted. Only the
        // granted round queues the download.
        int[][] results = {{PackageManager.PERMISSION_DENIED}, {}, {PackageManager.PERMISSION_GRANTED}};
        String denied = "Storage permission is required to save this file.";
        String[] toasts = {denied, denied, "Download started: a.txt"};
        int sdk = Build.VERSION.SDK_INT;
        try {
            for (int i = 0; i < results.length; i++) {
                // Each round starts a fresh activity. The page field is replaced too, because
                // downloads() reads from it.
                activity = AppHost.launch().get();
                page = shadowOf(activity.getBridge().getWebView());
                // SDK_INT is lowered only after the launch, so startup runs at the normal level.
                // It is restored each round and again in finally, so a failed assertion leaves it
                // unchanged.
                ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
                downloads().onDownloadStart("https://example.com/a.txt", "Agent/1", null, "text/plain", 1);
                assertEquals(0, shadowOf(downloadManager()).getRequestCount());
                ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
                assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
                activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results[i]);
                assertEquals(i == 2 ? 1 : 0, shadowOf(downloadManager()).getRequestCount());
                // Toasts add up across rounds, so i + 1 means exactly one toast per round.
                assertEquals(i + 1, ShadowToast.shownToastCount());
                assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
                ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
            }
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    private void touch(int action) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time match, and the point (30, 30) is in screen pixels.
        webView.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 30, 30, 0));
    }

    /** A pull as the swipe layout reports it, then the page's answer to the unsaved-fields check. */
    private void pull(String unsavedAnswer) {
        // Calling the listener directly does not change the layout, so the spinner is set first,
        // as the layout would before reporting a pull.
        swipe.setRefreshing(true);
        refreshListener().onRefresh();
        // The unsaved check is the last script the refresh evaluated, and its callback gets the
        // answer.
        page.getLastEvaluatedJavascriptCallback().onReceiveValue(unsavedAnswer);
    }

    private SwipeRefreshLayout.OnRefreshListener refreshListener() {
        // mListener is the layout's private field that holds the refresh listener.
        return ReflectionHelpers.getField(swipe, "mListener");
    }

    private void pageEvent(boolean error) {
        // The bridge does not expose its listeners publicly. Calling each one plays back the
        // page-load or error event the bridge would send.
        List<WebViewListener> listeners = ReflectionHelpers.callInstanceMethod(activity.getBridge(), "getWebViewListeners");
        for (WebViewListener listener : listeners) {
            if (error) {
                listener.onReceivedError(webView);
            } else {
                listener.onPageLoaded(webView);
            }
        }
    }

    private DownloadListener downloads() {
        return page.getDownloadListener();
    }

    private DownloadManager downloadManager() {
        // Returns null once the test has removed the download service from the base context.
        return (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
    }
}
