/*
 * Shows a WebView that loads a bundled asset page named by an intent extra, else a saved WebView
 * state, else a default URL from resources. Every link the page follows goes through
 * PageClient.handleUrl, which either lets the WebView load it or hands it to another app.
 * PageClient keeps currentUrl and the loading flag, which drive the refresh menu spinner, the
 * Refresh action and the offline dialog. ChromeClient answers geolocation prompts and parks the
 * pending callback and origin in fields that onRequestPermissionsResult consumes for request code
 * 1. onPause and onResume forward to the WebView's own pause and resume methods and stop or start
 * cookie syncing.
 */
package com.mivorio.dev661033.app727779;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Html160045 extends MivorioActivity {
    WebView webView;
    /**
     * Static, so every instance of this activity shares the one checker that isParentReachable
     * queries.
     */
    private static MivorioActivity.ParentChecker reachabilityHelper = new MivorioActivity.ParentChecker();
    /**
     * -1 marks the theme as not yet looked up; onCreate fills it only while it is still -1.
     */
    int themeId = -1;
    private int pendingCode = -1;
    @Override
    protected boolean isParentReachable() {
        return reachabilityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()  {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html160045_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * When true, handleUrl sends ordinary links to an external browser unless
     * UrlUtils.shouldLoadInternally says the WebView should load them. In that mode sms and smsto
     * links also fall through to the browser branch.
     */
    private boolean externalIntentsOnly = false;
    /**
     * Set by onPageStarted and cleared by onPageFinished; onCreateOptionsMenu reads it so a menu
     * built during a load still shows the spinner.
     */
    private boolean loading = false;
    /**
     * While false, the WebView's geolocation setting stays off and every geolocation prompt is
     * answered with a denial.
     */
    private boolean geolocationEnabled = false;
    /**
     * One switch that drives the built-in zoom, zoom support, overview mode and wide viewport
     * settings together.
     */
    private boolean zoomEnabled = true;

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (themeId == -1) {
            themeId = ShareUtils.getThemeId(this);
        }
        setToolbarTitle(R.string.Html160045_activity_title);

        // Creates the sync manager that onPause, onResume and onPageFinished later reach through
        // getInstance.
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeClient());

        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new PageClient());

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Web SQL databases are stored under the app's own data directory.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // On Lollipop and later, mixed HTTP and HTTPS content uses compatibility mode and
        // third-party cookies are accepted for this WebView.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (android.os.Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Pinch zoom stays available while the on-screen zoom buttons are hidden.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads are handed off rather than saved: first an ACTION_VIEW intent with the
        // reported MIME type, then the browser helper, then a toast if neither has an app.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    try {
                        IntentHelper.openInBrowser(webView.getContext(), url);
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        String path = "";
        Intent intent = getIntent();
        if (intent != null) {
            path = intent.getStringExtra("com.mivorio.dev661033.app727779.NAVIGATION_PAGE");
        }
        if (path != null && !path.equals("")) {
            String assetUrl = "file:///android_asset/Html160045" + path;
            webView.loadUrl(assetUrl);
        } else {
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            } else {
                webView.loadUrl(getString(R.string.Html160045_webview_content));
            }
        }

        AdManager.showAd(this, (LinearLayout)findViewById(R.id.contentAdLayout),
                AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The WebView can be null here after onRenderProcessGone has destroyed it.
        super.onSaveInstanceState(outState);
        if (webView != null) {
            webView.saveState(outState);
        }
    }

    MenuItem refreshItem;
    /**
     * Both location permissions are requested together, always with request code 1.
     */
    private static String[] locationPermissions = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
    /**
     * These two fields hold a geolocation prompt that is still waiting while the permission
     * request is shown; they link ChromeClient to onRequestPermissionsResult.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only a code-1 result with a pending prompt is handled here; any other result goes to the
        // superclass.
        if (requestCode != 1 || geoCallback == null || geoOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // An empty result array, as when the request is interrupted, counts as denied. Otherwise a
        // single non-granted entry denies, so [GRANTED, DENIED] gives false.
        boolean allPermissionsGranted = ((grantResults.length > 0) ? true : false);

        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                allPermissionsGranted = false;
                break;
            }
        }

        // The final false tells the WebView not to remember the answer for later prompts. Both
        // fields are then cleared so a later code-1 result falls through to the superclass.
        geoCallback.invoke(geoOrigin, allPermissionsGranted, false);
        geoCallback = null;
        geoOrigin = null;
    }

    /**
     * Does nothing until onCreateOptionsMenu has stored the refresh item.
     */
    protected final void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back first steps through the WebView's history and only then falls back to the activity.
        // The null check covers a WebView destroyed after a renderer crash.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack())
        {
            webView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);

        refreshItem = menu.findItem(R.id.refresh);
        if (loading) {
            startRefreshAnimation();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Refresh loads currentUrl rather than calling reload. After an error the view shows
        // about:blank, which is never stored in currentUrl, so reload would only reload the blank
        // page.
        if (item.getItemId() != R.id.refresh) {
            return super.onOptionsItemSelected(item);
        } else {
            if (webView != null) {
                if (currentUrl != null) {
                    webView.loadUrl(currentUrl);
                } else {
                    webView.reload();
                }
            }
        }
        return true;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Pausing the WebView and clearing resumed keeps showOfflineDialog from opening a dialog
        // while the activity is in the background.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    // Calls a no-argument WebView method by name, ignoring failures
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                // getMethod finds only public methods; if the method is missing, the call is
                // quietly skipped.
                Method method = WebView.class.getMethod(methodName);
                method.invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
                return;
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.showAd(this, (LinearLayout)findViewById(R.id.contentAdLayout),
                AdConfig.AdPlacement.CONTENT);
    }

    /**
     * Holds the last page whose load started, about:blank excepted. It is used by Refresh, Retry
     * and the check that decides whether an error concerns the main page.
     */
    private String currentUrl;
    /**
     * True between onResume and onPause.
     */
    private boolean resumed;

    /**
     * Answers the page's geolocation prompts through the runtime permission flow and raises Web
     * SQL quotas when a page runs out.
     */
    final class ChromeClient extends WebChromeClient {
        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // If both permissions are already granted, the origin is allowed at once without being
            // remembered.
            if (geolocationEnabled) {
                if (android.support.v4.content.ContextCompat.checkSelfPermission
                        (Html160045.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    android.support.v4.content.ContextCompat.checkSelfPermission
                        (Html160045.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED ) {
                    callback.invoke(origin, true, false);
                } else {
                    // The prompt is stored before any dialog or request so the later result, or
                    // the dialog buttons, can answer it.
                    geoCallback = callback;
                    geoOrigin = origin;

                    // should we show an explanation?
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html160045.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                        ActivityCompat.shouldShowRequestPermissionRationale(Html160045.this, Manifest.permission.ACCESS_COARSE_LOCATION) ) {
                        // Show an explanation to the user *asynchronously* -- don't block
                        // this thread waiting for the user's response! After the user
                        // sees the explanation, try again to request the permission.
                        String message = getString(R.string.location_permission_request);

                        // OK starts the system permission request, whose answer arrives in
                        // onRequestPermissionsResult. Cancel denies at once, and the cancel
                        // listener also denies when the dialog is dismissed by Back or an outside
                        // tap.
                        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                switch (whichButton) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Html160045.this, locationPermissions, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;
                                }
                            }
                        };

                        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        };

                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html160045.this);
                        builder.setMessage(message)
                                .setPositiveButton(android.R.string.ok, onClickListener)
                                .setNegativeButton(android.R.string.cancel, onClickListener)
                                .setOnCancelListener(onCancelListener);

                        builder.create().show();
                    } else {
                        // No explanation needed, we can request the permission.
                        ActivityCompat.requestPermissions(Html160045.this, locationPermissions, 1);
                    }
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the page's estimated size, so an estimate of 5 MB raises the quota to
            // 10 MB.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }
    }

    /**
     * Tracks page loads for the refresh spinner, replaces failed main pages with a blank page and
     * a retry dialog, and decides for each link whether the WebView or another app opens it.
     */
    final class PageClient extends WebViewClient {
        /**
         * The last link handled, kept so that a later about:blank navigation can replay it.
         */
        String lastUrl = "";

        @Override
        public boolean onRenderProcessGone(WebView webview, RenderProcessGoneDetail detail) {
            // Destroys and nulls the activity's webView field rather than the parameter. The other
            // methods null-check that field afterwards. Returning true tells the system the crash
            // was handled, so the app process is not killed.
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            return true;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The blank page loaded after an error is not recorded, so Refresh and Retry go back
            // to the page that failed.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }
            loading = true;
            startRefreshAnimation();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            loading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
            }
            // Flushes cookies from the finished load to storage.
            CookieSyncManager.getInstance().sync();

            // Once the blank error page has loaded, the history is cleared so that onKeyDown finds
            // no earlier page to go back to.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Both error callbacks lead to showOfflineDialog, so older and newer API levels behave
            // the same.
            showOfflineDialog(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            int statusCode = error.getErrorCode();
            String failingUrl = request.getUrl().toString();
            showOfflineDialog(view, failingUrl);
        }

        private void showOfflineDialog(final WebView view, String failingUrl) {
            // Only a failure of the main page, whose URL equals currentUrl, triggers the blank
            // page; a failed image or script leaves the page as it is. The dialog is also skipped
            // when the activity is paused or finishing.
            if (currentUrl != null && currentUrl.equals(failingUrl)) {
                view.loadUrl("about:blank");

                if (resumed && !isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html160045.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // currentUrl still holds the failed URL, because about:blank is never
                            // stored in it, so Retry loads the page again.
                            if (currentUrl != null) {
                                view.loadUrl(currentUrl);
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Used on API 24 and later; like the string version, it returns true when the WebView
            // must not load the link itself.
            Uri uri = request.getUrl();
            boolean result = handleUrl(view, uri);
            return result;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is swallowed without loading, and lastUrl records it.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }

            Uri uri = Uri.parse(url);
            return handleUrl(view, uri);
        }

        /**
         * Records the URI, then starts an activity for the action. If any exception occurs, it
         * shows the given message, unless that id is 0, and returns false. The callers in
         * handleUrl ignore the result and always treat the link as consumed.
         */
        private boolean launchIntent(String action, Uri uri, int errorResId) {
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (errorResId != 0) {
                    Toast.makeText(getApplicationContext(),
                            errorResId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        /**
         * Like launchIntent, except that IntentHelper.buildIntent builds the intent from the
         * scheme and the failure toast always uses the generic message.
         */
        private boolean launchIntentFor(Uri uri, String scheme) {
            lastUrl = uri.toString();
            try {
                Intent intent = IntentHelper.buildIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url,
                        Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Checks are made in a fixed order: internal links, then the dial, sms, mail, map, market
         * and video schemes, then external-only mode, then the asset, blank and plain-load cases.
         * Returning true means the link was consumed; false lets the WebView load it.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();
            Uri uri2;
            String url2;
            boolean retry;
            // Internal links always count as consumed; if IntentHelper.openUri fails, a toast
            // shows the link's display form.
            if (UrlUtils.isInternalLink(uri)) {
                if (!IntentHelper.openUri(Html160045.this, uri)) {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)),
                            Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                launchIntent(Intent.ACTION_DIAL, IntentBuilder.prepare(UrlUtils.normalizePhoneUri(uri), 5432),
                        R.string.dialer_not_available);
                return true;
            } else if (!externalIntentsOnly && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                launchIntentFor(IntentBuilder.prepare(uri, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentBuilder.prepare(uri, 5418),
                        R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentBuilder.prepare(uri, 5418),
                        R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentBuilder.prepare(uri, 5432),
                        R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentBuilder.prepare(uri, 5383),
                        R.string.no_app_found_to_open_url);
                return true;
            } else {
                // In external-only mode, links that UrlUtils.shouldLoadInternally accepts stay in
                // the WebView; every other link is converted by toExternalUri and opened in the
                // browser.
                if (externalIntentsOnly) {
                    retry = false;
                    uri2 = null;
                    url2 = null;
                    try {
                        if (UrlUtils.shouldLoadInternally(uri)) {
                            lastUrl = url;
                            return false;
                        }
                        uri2 = IntentBuilder.toExternalUri(uri);
                        url2 = uri2.toString();
                        try {
                            IntentHelper.openInBrowser(view.getContext(), url2);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }
                        lastUrl = url2;
                        return true;
                    } catch (Exception e) {
                        // On an exception, the toast shows the formatted original link if it
                        // belongs in the WebView, else the converted link if the conversion
                        // succeeded, else the original. In each case the link is consumed.
                        if (!retry) {
                            if (UrlUtils.shouldLoadInternally(uri)) {
                                String url3 = UrlUtils.formatForDisplay(UrlUtils.getDisplayUrl(uri));
                                Toast.makeText(getApplicationContext(),
                                        getString(R.string.failed_to_open_url, url3),
                                        Toast.LENGTH_SHORT).show();
                                lastUrl = url;
                            } else if (uri2 != null) {
                                String url3 = UrlUtils.getDisplayUrl(uri2);
                                Toast.makeText(getApplicationContext(),
                                        getString(R.string.failed_to_open_url, url3),
                                        Toast.LENGTH_SHORT).show();
                                lastUrl = url2;
                            } else {
                                String url3 = UrlUtils.getDisplayUrl(uri);
                                Toast.makeText(getApplicationContext(),
                                        getString(R.string.failed_to_open_url, url3),
                                        Toast.LENGTH_SHORT).show();
                                lastUrl = url;
                            }
                            return true;
                        }
                    }
                }

                // This asset URL is always left for the WebView to load.
                if ("file:///android_asset/webkit/".equals(url)) {
                    return false;
                } else if ("about:blank".equalsIgnoreCase(url)) {
                    Uri lastUri = Uri.parse(lastUrl);
                    retry = false;
                    if (lastUri != null) {
                        String scheme2 = lastUri.getScheme();
                        boolean isCustomScheme = "mivorio".equals(scheme2) || "tel".equals(scheme2) ||
                                "mailto".equals(scheme2) || "geo".equals(scheme2) ||
                                "market".equals(scheme2) || "vnd.youtube".equals(scheme2) ||
                                "sms".equals(scheme2) || "smsto".equals(scheme2);
                        if (isCustomScheme) {
                            retry = true;
                        }
                    }
                    if (retry) {
                        handleUrl(view, lastUri);
                    } else {
                        view.loadUrl(lastUrl);
                    }
                    return true;
                } else {
                    // Any other link is recorded and loaded by the WebView itself.
                    lastUrl = url;
                    return false;
                }
            }
        }
    }
}
