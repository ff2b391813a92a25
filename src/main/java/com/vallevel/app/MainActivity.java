/*
 * Hosts the Capacitor web app in a bridge activity and adds native behaviour around its WebView: a
 * user-agent marker, a resume event sent to the page, pull-to-refresh and downloads through the
 * system download manager. For pull-to-refresh, the WebView is wrapped in a SwipeRefreshLayout.
 * Each touch-down runs a page script that decides whether that spot may start a pull. A pull first
 * checks the page for edited form fields, then reloads. The refresh ends on page load, on a load
 * error or after a timeout. The flags refreshInProgress, refreshGestureReady and
 * refreshAllowedAtTouch carry state between these callbacks. Downloads that need storage
 * permission wait in pendingDownload until the permission result arrives.
 */
package com.vallevel.app;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.WebViewListener;

public class MainActivity extends BridgeActivity {
    /**
     * Request code that pairs the storage permission prompt with its result in
     * onRequestPermissionsResult.
     */
    private static final int WRITE_STORAGE_REQUEST = 4101;
    /**
     * A refresh with no page-load or error callback within 25 seconds is ended by refreshTimeout,
     * which shows the error toast.
     */
    private static final long REFRESH_TIMEOUT_MS = 25000L;
    /**
     * A successful refresh keeps the spinner up at least this long, so a very fast reload does not
     * just flash it.
     */
    private static final long MIN_REFRESH_VISIBLE_MS = 500L;
    private static final String REFRESH_ERROR_MESSAGE =
        "Unable to refresh. Please check your internet connection.";

    private final Handler refreshHandler = new Handler(Looper.getMainLooper());
    /**
     * Kept as one instance so removeCallbacks can cancel the pending timeout when the refresh ends
     * or restarts.
     */
    private final Runnable refreshTimeout = () -> finishRefresh(true);
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * True from startRefresh until finishRefresh completes. It blocks a second reload and lets
     * finishRefresh ignore page loads that no refresh started.
     */
    private boolean refreshInProgress;
    private long refreshStartedAt;
    /**
     * Result of the touch-down page check: true only when the script returned exactly true.
     */
    private boolean refreshAllowedAtTouch;
    /**
     * False from touch-down until the page check answers, and again after the finger lifts. While
     * false, the swipe layout treats the WebView as scrollable and will not start a pull.
     */
    private boolean refreshGestureReady;
    /**
     * Only one download can wait for permission; a newer one replaces the older one.
     */
    private PendingDownload pendingDownload;

    @Override
    protected void load() {
        WebView bundledWebView = findViewById(com.getcapacitor.android.R.id.webview);
        if (bundledWebView != null) {
            WebSettings settings = bundledWebView.getSettings();
            String userAgent = settings.getUserAgentString();
            // The contains check keeps the marker from being appended twice if load runs again.
            // The settings change happens before super.load().
            if (userAgent != null && !userAgent.contains("ProjectLinkAndroid")) {
                settings.setUserAgentString(userAgent + " ProjectLinkAndroid");
            }
        }
        super.load();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Enable edge-to-edge display
        EdgeToEdge.enable(this);
        configurePullToRefresh();
        configureDownloads();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The bridge or its WebView may not exist yet, so the resume event is skipped then.
        if (bridge != null && bridge.getWebView() != null) {
            WebView webView = bridge.getWebView();
            // About 250 ms after resume, fires a window event named projectlink:app-resume that
            // page scripts can listen for.
            webView.postDelayed(
                () -> webView.evaluateJavascript(
                    "window.dispatchEvent(new Event('projectlink:app-resume'));",
                    null
                ),
                250L
            );
        }
    }

    private void configurePullToRefresh() {
        WebView webView = getBridge().getWebView();
        // If the WebView has no ViewGroup parent, none of the refresh setup below runs and
        // swipeRefreshLayout stays null.
        if (!(webView.getParent() instanceof ViewGroup)) {
            return;
        }

        ViewGroup parent = (ViewGroup) webView.getParent();
        int index = parent.indexOfChild(webView);
        ViewGroup.LayoutParams existingParams = webView.getLayoutParams();

        // A view must leave its current parent before another layout can take it. It is then
        // re-added inside the swipe layout at the same index with the same params, so the screen
        // layout is unchanged.
        parent.removeView(webView);

        swipeRefreshLayout = new SwipeRefreshLayout(this);
        swipeRefreshLayout.setLayoutParams(existingParams);
        swipeRefreshLayout.setColorSchemeColors(Color.rgb(8, 124, 91));
        swipeRefreshLayout.setProgressBackgroundColorSchemeColor(Color.WHITE);
        // Offsets and trigger distance are converted from dp. For example, at density 2.75 a 64 dp
        // pull becomes 176 px.
        swipeRefreshLayout.setProgressViewOffset(false, dp(32), dp(104));
        swipeRefreshLayout.setDistanceToTriggerSync(dp(64));
        // Returning true tells the layout the child can still scroll up, which blocks the pull. So
        // a pull needs the page at its top, a finished touch check and a touch spot that was
        // allowed.
        swipeRefreshLayout.setOnChildScrollUpCallback((parentLayout, child) ->
            webView.canScrollVertically(-1) || !refreshGestureReady || !refreshAllowedAtTouch
        );
        swipeRefreshLayout.setOnRefreshListener(() -> checkUnsavedChanges(webView));
        swipeRefreshLayout.addView(webView, new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ));
        parent.addView(swipeRefreshLayout, index, existingParams);

        // Page scripts reach AndroidAppBridge as window.ProjectLinkAndroidApp.
        webView.addJavascriptInterface(new AndroidAppBridge(), "ProjectLinkAndroidApp");
        webView.setOnTouchListener((view, event) -> {
            // Each new gesture starts a fresh page check of the touched point.
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                inspectRefreshTarget(webView, event);
            } else if (
                event.getActionMasked() == MotionEvent.ACTION_UP
                    || event.getActionMasked() == MotionEvent.ACTION_CANCEL
            ) {
                refreshGestureReady = false;
            }
            // Returning false leaves the event to the WebView and the swipe layout.
            return false;
        });
        bridge.addWebViewListener(new WebViewListener() {
            @Override
            public void onPageLoaded(WebView view) {
                // Any page load ends a running refresh; finishRefresh returns at once when none is
                // running.
                finishRefresh(false);
            }

            @Override
            public void onReceivedError(WebView view) {
                // An error counts as a failed refresh only while one is running and the WebView
                // reports no load progress.
                if (refreshInProgress && view.getProgress() == 0) {
                    finishRefresh(true);
                }
            }
        });
    }

    private void inspectRefreshTarget(WebView webView, MotionEvent event) {
        refreshGestureReady = false;
        // Touch coordinates are in screen pixels, and the page needs CSS pixels, so they are
        // divided by the WebView's scale, which is zoom times density. For example, zoom 1.0 at
        // density 3.0 gives scale 3.0, and a touch at (300, 90) gives (100, 30).
        float scale = webView.getScale();
        float x = event.getX() / scale;
        float y = event.getY() / scale;
        // Returns false when a form field has focus, a dialog or open dropdown is shown, text is
        // selected, the touched element is in a field or dialog, or any ancestor up to body
        // scrolls vertically with overflowing content. It returns true if no element is at that
        // point.
        String script =
            "(function(x,y){"
                + "var active=document.activeElement;"
                + "if(active&&active.matches('input,textarea,select,[contenteditable=\\\"true\\\"]'))return false;"
                + "if(document.querySelector('dialog[open],[role=dialog][aria-modal=true],.modal.show,.dropdown-menu.show'))return false;"
                + "var selection=window.getSelection();"
                + "if(selection&&String(selection).length)return false;"
                + "var node=document.elementFromPoint(x,y);"
                + "if(!node)return true;"
                + "if(node.closest('input,textarea,select,[contenteditable=\\\"true\\\"],dialog[open],[role=dialog]'))return false;"
                + "for(;node&&node!==document.body;node=node.parentElement){"
                + "var style=getComputedStyle(node);"
                + "if((style.overflowY==='auto'||style.overflowY==='scroll')&&node.scrollHeight>node.clientHeight+1)return false;"
                + "}"
                + "return true;}) ("
            + x
            + ","
            + y
            + ")";
        webView.evaluateJavascript(script, value -> {
            // evaluateJavascript passes the result JSON-encoded, so boolean true arrives as the
            // string "true"; anything else disallows the pull.
            refreshAllowedAtTouch = "true".equals(value);
            refreshGestureReady = true;
        });
    }

    private void checkUnsavedChanges(WebView webView) {
        // A pull during a running refresh only hides the new spinner.
        if (refreshInProgress) {
            swipeRefreshLayout.setRefreshing(false);
            return;
        }
        // A field counts as changed when its value, checked state or selected options differ from
        // their defaults, or when a file input holds files.
        String script =
            "(function(){"
            + "return Array.from(document.querySelectorAll('input,textarea,select')).some(function(el){"
            + "if(el.type==='file')return el.files&&el.files.length>0;"
            + "if(el.type==='checkbox'||el.type==='radio')return el.checked!==el.defaultChecked;"
            + "if(el.tagName==='SELECT')return Array.from(el.options).some(function(option){return option.selected!==option.defaultSelected;});"
            + "return el.value!==el.defaultValue;});"
            + "})()";
        webView.evaluateJavascript(script, value -> {
            // Only an exact "false" reloads directly. "true", "null" or a script failure all show
            // the dialog, so unclear results ask first.
            boolean hasChanges = !"false".equals(value);
            if (!hasChanges) {
                startRefresh(webView);
                return;
            }

            // The spinner is hidden while the dialog is open. Choosing Refresh shows it again
            // through startRefresh; cancelling or Keep editing leaves it off.
            swipeRefreshLayout.setRefreshing(false);
            new AlertDialog.Builder(this)
                .setTitle("Unsaved changes")
                .setMessage("Refreshing may discard your form changes. Refresh anyway?")
                .setNegativeButton("Keep editing", (dialog, which) -> dialog.dismiss())
                .setPositiveButton("Refresh", (dialog, which) -> startRefresh(webView))
                .setOnCancelListener(dialog -> swipeRefreshLayout.setRefreshing(false))
                .show();
        });
    }

    private void startRefresh(WebView webView) {
        if (refreshInProgress) {
            return;
        }
        refreshInProgress = true;
        refreshStartedAt = SystemClock.elapsedRealtime();
        swipeRefreshLayout.setRefreshing(true);
        // Any earlier timeout is removed first, so only one is ever pending.
        refreshHandler.removeCallbacks(refreshTimeout);
        refreshHandler.postDelayed(refreshTimeout, REFRESH_TIMEOUT_MS);
        // The reload's onPageLoaded or onReceivedError callback then calls finishRefresh.
        webView.reload();
    }

    private void finishRefresh(boolean showError) {
        if (!refreshInProgress) {
            return;
        }

        // Cancels the timeout so it cannot fire a second finish with an error.
        refreshHandler.removeCallbacks(refreshTimeout);
        long elapsed = SystemClock.elapsedRealtime() - refreshStartedAt;
        // A success faster than the minimum is postponed. For example, a load after 180 ms retries
        // finishRefresh 320 ms later, when elapsed reaches 500. Errors end at once.
        if (!showError && elapsed < MIN_REFRESH_VISIBLE_MS) {
            refreshHandler.postDelayed(
                () -> finishRefresh(false),
                MIN_REFRESH_VISIBLE_MS - elapsed
            );
            return;
        }

        refreshInProgress = false;
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(false);
        }
        if (showError) {
            Toast.makeText(this, REFRESH_ERROR_MESSAGE, Toast.LENGTH_LONG).show();
        }
    }

    private int dp(int value) {
        // Rounds dp times density to whole pixels, e.g. 32 dp at density 1.5 gives 48.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private void configureDownloads() {
        WebView webView = getBridge().getWebView();
        // Every WebView download request goes through startDownload.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(
                String url,
                String userAgent,
                String contentDisposition,
                String mimeType,
                long contentLength
            ) {
                startDownload(url, userAgent, contentDisposition, mimeType);
            }
        });
    }

    private void startDownload(
        String url,
        String userAgent,
        String contentDisposition,
        String mimeType
    ) {
        // A null or blank URL is dropped without any message.
        if (url == null || url.isBlank()) {
            return;
        }

        PendingDownload download = new PendingDownload(
            url,
            userAgent,
            contentDisposition,
            mimeType
        );

        // Below Android 10 (API 29), saving to the public Downloads folder needs
        // WRITE_EXTERNAL_STORAGE. Without it, the download is parked and the permission is
        // requested; the result decides whether it is enqueued.
        if (
            Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED
        ) {
            pendingDownload = download;
            requestPermissions(
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                WRITE_STORAGE_REQUEST
            );
            return;
        }

        enqueueDownload(download);
    }

    private void enqueueDownload(PendingDownload download) {
        // The file name is guessed from URL, content disposition and MIME type. A missing or blank
        // MIME type falls back to application/octet-stream.
        String filename = URLUtil.guessFileName(
            download.url,
            download.contentDisposition,
            download.mimeType
        );
        String normalizedMimeType = download.mimeType == null
            || download.mimeType.isBlank()
            ? "application/octet-stream"
            : download.mimeType;

        DownloadManager.Request request;
        try {
            request = new DownloadManager.Request(Uri.parse(download.url));
        } catch (IllegalArgumentException e) {
            // The download manager takes only HTTP and HTTPS URLs; a blob or data URL gets a toast
            // and nothing is enqueued.
            Toast.makeText(this, "This download is not supported.", Toast.LENGTH_LONG).show();
            return;
        }
        request.setTitle(filename);
        request.setDescription("Downloading from ProjectLink");
        request.setMimeType(normalizedMimeType);
        request.setNotificationVisibility(
            DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
        );
        request.setAllowedOverMetered(true);
        request.setAllowedOverRoaming(false);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);

        // The download manager makes its own request, so the WebView's cookies and user agent for
        // this URL are copied onto it.
        String cookie = CookieManager.getInstance().getCookie(download.url);
        if (cookie != null && !cookie.isBlank()) {
            request.addRequestHeader("Cookie", cookie);
        }
        if (download.userAgent != null && !download.userAgent.isBlank()) {
            request.addRequestHeader("User-Agent", download.userAgent);
        }

        DownloadManager downloadManager =
            (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        // If the system service is unavailable, the user gets a toast and nothing is enqueued.
        if (downloadManager == null) {
            Toast.makeText(this, "Downloads are unavailable on this device.", Toast.LENGTH_LONG)
                .show();
            return;
        }

        downloadManager.enqueue(request);
        Toast.makeText(this, "Download started: " + filename, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onRequestPermissionsResult(
        int requestCode,
        String[] permissions,
        int[] grantResults
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results for other request codes are left to the superclass handling above.
        if (requestCode != WRITE_STORAGE_REQUEST) {
            return;
        }

        PendingDownload download = pendingDownload;
        // Cleared before use, so the same download cannot be enqueued twice by a repeated result.
        pendingDownload = null;
        if (download == null) {
            return;
        }

        // An empty result array, as when the prompt is interrupted, counts as a denial.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            enqueueDownload(download);
        } else {
            Toast.makeText(
                this,
                "Storage permission is required to save this file.",
                Toast.LENGTH_LONG
            ).show();
        }
    }

    /**
     * Holds the download listener's arguments while the permission prompt is open.
     */
    private static final class PendingDownload {
        private final String url;
        private final String userAgent;
        private final String contentDisposition;
        private final String mimeType;

        private PendingDownload(
            String url,
            String userAgent,
            String contentDisposition,
            String mimeType
        ) {
            this.url = url;
            this.userAgent = userAgent;
            this.contentDisposition = contentDisposition;
            this.mimeType = mimeType;
        }
    }

    /**
     * Methods marked JavascriptInterface are callable from page scripts. isAndroidApp always
     * returns true, so the page can tell it runs inside this app.
     */
    public static final class AndroidAppBridge {
        @JavascriptInterface
        public boolean isAndroidApp() {
            return true;
        }
    }
}
