/*
 * Hosts a WebView that opens one of three start pages: a bundled asset page named by an intent
 * extra, the WebView state saved before recreation, or a URL from a string resource.
 * PageWebViewClient sends link schemes such as tel, mailto, geo, market and sms to other apps
 * through intents, and loads every other link in place or in an outside browser depending on
 * openExternally. It records the last real page in lastUrl and the last chosen target in
 * pendingUrl. On a load error for the current page it blanks the view and offers a retry dialog,
 * and pageLoading drives the refresh item's spinner. PageChromeClient grants page geolocation only
 * when geolocationEnabled is set and both location permissions are held; otherwise it keeps the
 * callback in geoCallback and geoOrigin until onRequestPermissionsResult answers it. The pause and
 * resume handlers forward to the WebView by reflection, start and stop cookie syncing, and toggle
 * the resumed flag that gates the error dialog.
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
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.Menu;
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

public class Html160040 extends MivorioActivity {

    /**
     * Both location permissions are requested together under request code 1, and the page gets
     * location only if every returned result is granted.
     */
    private static String[] locationPermissions = new String[] {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * Static, so all instances share it; isParentReachable asks it about "material".
     */
    private static ParentChecker parentCheck = new ParentChecker();

    WebView webView;
    MenuItem refreshItem;
    /**
     * The most recent page URL whose load started, never about:blank; refresh and retry reload it,
     * and showNetworkError uses it to ignore errors from other URLs.
     */
    private String lastUrl;
    /**
     * True between onResume and onPause; the network error dialog is shown only while it is true.
     */
    private boolean resumed;
    /**
     * -1 means not yet resolved; onCreate fills it once from ShareUtils.
     */
    int themeId = -1;

    private int lastIndex = -1;
    /**
     * When true, ordinary links open in an outside browser unless UrlUtils keeps them internal,
     * and sms links are not sent to a messaging app.
     */
    private boolean openExternally = false;
    /**
     * True from onPageStarted to onPageFinished, so a menu built in the middle of a load can still
     * show the spinner.
     */
    private boolean pageLoading = false;
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;
    /**
     * A geolocation prompt waiting for the runtime permission answer; both fields are cleared once
     * onRequestPermissionsResult answers it.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    @Override
    protected boolean isParentReachable() {
        return parentCheck.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html160040_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.webview_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (themeId == -1) {
            themeId = ShareUtils.getThemeId(this);
        }
        setToolbarTitle(R.string.Html160040_activity_title);

        // Must run before the CookieSyncManager.getInstance calls in onPageFinished, onPause and
        // onResume, because getInstance throws IllegalStateException if no instance was created.
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new PageChromeClient());
        // The WebView setting is turned on only with the flag, and the prompt handler in
        // PageChromeClient checks the flag again.
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new PageWebViewClient());
        //noinspection SetJavaScriptEnabled
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // Mixed content mode and the third-party cookie switch exist only from API 21.
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            //noinspection WrongConstant
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (android.os.Build.VERSION.SDK_INT > 7) {
            //noinspection deprecation
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // One flag drives built-in zoom, zoom support, overview mode and wide viewport together;
        // the on-screen zoom buttons stay hidden either way, so pinching is the only zoom control.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // A download goes to whatever app views the URL with its MIME type; if none exists the
        // browser is tried, and if that fails too a toast is shown.
        webView.setDownloadListener(new DownloadListener() {

            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException ae) {
                    try {
                        IntentHelper.openInBrowser(webView.getContext(), url);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // Start page order: the intent extra first, then saved state, then the string resource, so
        // an extra wins even when the activity is being recreated.
        String templateUrl = "";
        Intent intent = getIntent();
        if (intent != null) {
            // getStringExtra returns null when the extra is absent, hence the null check below.
            templateUrl = intent.getStringExtra("com.mivorio.dev661033.app727779.NAVIGATION_PAGE");
        }
        String url;
        if (templateUrl != null && !templateUrl.equals("")) {
            // No separator is added, so the extra must begin with its own slash; for example
            // "/a.html" gives the asset folder URL followed by "/a.html".
            url = "file:///android_asset/Html160040" + templateUrl;
            webView.loadUrl(url);
        } else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            url = getString(R.string.Html160040_webview_content);
            webView.loadUrl(url);
        }
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.position);
    }

    /**
     * Decides for each navigation whether the WebView loads it. It keeps pendingUrl current so
     * that a later about:blank navigation can be replayed, and it turns load errors for the
     * current page into a retry dialog.
     */
    final class PageWebViewClient extends WebViewClient {

        /**
         * The last target this client chose or launched; about:blank navigations replay it in
         * handleUrlScheme.
         */
        String pendingUrl = "";

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Returning true reports the renderer loss as handled. The field is nulled, which is
            // why the menu, back key, save and lifecycle code all check webView for null first.
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            return true;
        }

        /**
         * Errors whose URL differs from lastUrl return early, so failures of subresources or of
         * earlier pages do nothing. lastUrl never holds about:blank, so Retry still targets the
         * failed page after the view is blanked.
         */
        private void showNetworkError(final WebView view, final String failingUrl) {
            if (lastUrl == null || !lastUrl.equals(failingUrl)) {
                return;
            }
            view.loadUrl("about:blank");
            // No dialog is built for an activity that is paused or finishing.
            if (!resumed || isFinishing()) {
                return;
            }
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html160040.this);
            builder.setTitle("No Internet connection");
            builder.setMessage("Please check your connection and try again.");
            builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    if (lastUrl != null) {
                        view.loadUrl(lastUrl);
                    }
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        }

        public void onLoadResource(WebView view, String url) {
        }

        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is skipped so the error placeholder never replaces the real page in
            // lastUrl.
            if (!url.equals("about:blank")) {
                lastUrl = url;
            }
            pageLoading = true;
            showLoadingIndicator();
        }

        /**
         * Clears the spinner and flushes cookies. Clearing history when the blank placeholder
         * finishes keeps the back key from returning to it or to the failed page.
         */
        public void onPageFinished(WebView view, String url) {
            pageLoading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
            }
            CookieSyncManager.getInstance().sync();
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        /**
         * Both error overloads pass the failing URL to showNetworkError, which compares it with
         * lastUrl.
         */
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            showNetworkError(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            showNetworkError(view, request.getUrl().toString());
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView webView, String url) {
            return super.shouldInterceptRequest(webView, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is cancelled by returning true and is still stored as
            // pendingUrl.
            if (url == null || url.equals("")) {
                pendingUrl = url;
                return true;
            }
            Uri uri = Uri.parse(url);
            return handleUrlScheme(view, uri);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
            return handleUrlScheme(webView, request.getUrl());
        }

        /**
         * Stores pendingUrl before trying the launch. Any exception shows errorResId as a toast,
         * unless it is 0, and returns false. Callers ignore the result and return true, so the
         * WebView never loads these schemes itself.
         */
        private boolean launchIntentWithFallback(String intentActionName, Uri uri, int errorResId) {
            pendingUrl = uri.toString();
            try {
                Intent intent = new Intent(intentActionName, uri);
                startActivity(intent);
            } catch (Exception e) {
                if (errorResId != 0) {
                    Toast.makeText(getApplicationContext(), errorResId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
            return true;
        }

        /**
         * Same pattern as launchIntentWithFallback, but IntentHelper builds the intent from the
         * scheme and the failure message is fixed.
         */
        private boolean launchChooserIntent(Uri uri, String scheme) {
            pendingUrl = uri.toString();
            try {
                Intent intent = IntentHelper.buildIntent(uri, scheme);
                startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
            return true;
        }

        /**
         * Returns true when the URL was handled outside the WebView or cancelled, and false to let
         * the WebView load it. Checks run in order: app URIs, tel, sms (only when not opening
         * externally), mailto, geo, market, vnd.youtube, the external-browser branch, then the
         * asset and about:blank cases.
         */
        private boolean handleUrlScheme(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();
            if (UrlUtils.isAppUri(uri)) {
                if (!IntentHelper.openUri(Html160040.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }
                pendingUrl = uri.toString();
                return true;
            }
            if ("tel".equals(scheme)) {
                // The tel URI is turned into a dial URI and sent with the DIAL action, which opens
                // the dialer without placing the call.
                launchIntentWithFallback("android.intent.action.DIAL", IntentBuilder.prepareUri(UrlUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            }
            if (!openExternally) {

                if ("sms".equals(scheme) || "smsto".equals(scheme)) {
                    launchChooserIntent(IntentBuilder.prepareUri(uri, 5432), scheme);
                    return true;
                }
            }
            if ("mailto".equals(scheme)) {
                launchIntentWithFallback("android.intent.action.VIEW", IntentBuilder.prepareUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            }
            if ("geo".equals(scheme)) {
                launchIntentWithFallback("android.intent.action.VIEW", IntentBuilder.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }
            if ("market".equals(scheme)) {
                launchIntentWithFallback("android.intent.action.VIEW", IntentBuilder.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }
            if ("vnd.youtube".equals(scheme)) {
                launchIntentWithFallback("android.intent.action.VIEW", IntentBuilder.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }
            // UrlUtils.shouldLoadInternally keeps some URLs in the WebView by returning false.
            // Other URLs are converted and opened in a browser, and a missing browser only shows a
            // toast.
            if (openExternally) {

                Uri newUri = null;
                String newUrl = null;
                try {
                    if (UrlUtils.shouldLoadInternally(uri)) {
                        pendingUrl = url;
                        return false;
                    }
                    newUri = IntentBuilder.toExternalUri(uri);
                    newUrl = newUri.toString();
                    try {
                        IntentHelper.openInBrowser(view.getContext(), newUrl);
                    } catch (ActivityNotFoundException ae) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    pendingUrl = newUrl;
                    return true;
                } catch (Exception ignore) {
                    if (UrlUtils.shouldLoadInternally(uri)) {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.failed_to_open_url, UrlUtils.formatForDisplay(UrlUtils.getDisplayUrl(uri))),
                                Toast.LENGTH_SHORT).show();
                        pendingUrl = url;
                        return true;
                    } else if (newUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(newUri)), Toast.LENGTH_SHORT).show();
                        pendingUrl = newUrl;
                        return true;
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                        pendingUrl = url;
                        return true;
                    }
                }
            }
            // This asset URL always loads inside the WebView.
            if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            } else if ("about:blank".equalsIgnoreCase(url)) {
                Uri uri2 = Uri.parse(pendingUrl);
                boolean handleUrl = false;
                if (uri2 != null) {
                    scheme = uri2.getScheme();
                    if ("mivorio".equals(scheme) || "tel".equals(scheme) || "mailto".equals(scheme) || "geo".equals(scheme) || "market".equals(scheme) || "vnd.youtube".equals(scheme) || "sms".equals(scheme) || "smsto".equals(scheme)) {
                        handleUrl = true;
                    }
                }
                if (handleUrl) {
                    handleUrlScheme(view, uri2);
                } else {
                    view.loadUrl(pendingUrl);
                }
                return true;
            } else {
                // Any other URL loads in place and becomes the new pendingUrl.
                pendingUrl = url;
                return false;
            }
        }
    }

    /**
     * Answers web database quota requests and page geolocation prompts. A prompt it cannot answer
     * yet is stored for onRequestPermissionsResult.
     */
    final class PageChromeClient extends WebChromeClient {

        @Override
        public void onExceededDatabaseQuota(
                String url,
                String databaseIdentifier,
                long currentQuota,
                long estimatedSize,
                long totalUsedQuota,
                WebStorage.QuotaUpdater quotaUpdater) {
            // Each time the quota is exceeded it grows to twice the estimated size; for example,
            // an estimate of 5 MB gives a 10 MB quota.
            quotaUpdater.updateQuota(2 * estimatedSize);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                if (ContextCompat.checkSelfPermission(Html160040.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(Html160040.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // The last argument is false, so the decision is not kept for the origin and
                    // later requests prompt again.
                    callback.invoke(origin, true, false);
                } else {
                    // Kept in fields because the dialog buttons and the permission result arrive
                    // later, outside this call.
                    geoCallback = callback;
                    geoOrigin = origin;
                    // When Android asks for a rationale, a dialog explains it first. OK requests
                    // the permissions, while Cancel or dismissing the dialog denies the page.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html160040.this, Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Html160040.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        String message = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Html160040.this, locationPermissions, 1);
                                        break;
                                }
                            }
                        };
                        (new android.support.v7.app.AlertDialog.Builder(Html160040.this))
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok, listener)
                                .setNegativeButton(android.R.string.cancel, listener)
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        geoCallback.invoke(geoOrigin, false, false);
                                    }
                                })
                                .create().show();
                    } else {
                        // The permission result comes back to onRequestPermissionsResult under
                        // request code 1.
                        ActivityCompat.requestPermissions(Html160040.this, locationPermissions, 1);
                    }
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }
    }

    /**
     * An empty grant array, as after an interrupted request, denies location, and every entry must
     * be granted to allow it. The pending fields are cleared so a stale callback cannot be
     * answered twice. Other request codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1 && geoCallback != null && geoOrigin != null) {
            boolean allowed = false;
            if (grantResults.length > 0) {
                allowed = true;
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        allowed = false;
                        break;
                    }
                }
            }
            geoCallback.invoke(geoOrigin, allowed, false);
            geoCallback = null;
            geoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Saves the WebView history so onCreate can rebuild it with restoreState when no extra is
     * present.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (webView != null) {
            webView.saveState(outState);
        }
    }

    /**
     * Replaces the refresh item with a progress layout; onPageFinished sets the action view back
     * to null.
     */
    protected final void showLoadingIndicator() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
        }
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Key code 4 is the back key. While the WebView has history, back moves through it, and
        // only then does default handling run.
        if (keyCode != 4 || webView == null || !webView.canGoBack()) {
            return super.onKeyDown(keyCode, event);
        }
        webView.goBack();
        return true;
    }

    public void onStart() {
        super.onStart();
    }

    public void onStop() {
        super.onStop();
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        refreshItem = menu.findItem(R.id.refresh);
        // The menu can be built after a load has already started, so the spinner is restored here.
        if (pageLoading) {
            showLoadingIndicator();
        }
        return super.onCreateOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.refresh) {
            return super.onOptionsItemSelected(item);
        }
        // lastUrl is preferred over reload() because after an error the current page is
        // about:blank, and reloading that would not return to the failed page.
        if (webView != null) {
            if (lastUrl != null) {
                webView.loadUrl(lastUrl);
            } else {
                webView.reload();
            }
        }
        return true;
    }

    /**
     * Clearing resumed stops network error dialogs from appearing while the activity is in the
     * background.
     */
    public void onPause() {
        super.onPause();
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    public void onDestroy() {
        super.onDestroy();
    }

    public void onResume() {
        super.onResume();
        // Cookie syncing runs only while the activity is in the foreground; onPause stops it
        // again.
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the ad again into the same layout slot that onCreate used.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.position);
    }

    /**
     * Looks up a WebView method with no parameters by name and calls it. Missing methods, access
     * failures and exceptions thrown inside are all ignored, and nothing runs once the renderer
     * loss has nulled webView.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                Class noparams[] = {};
                Method method = WebView.class.getMethod(methodName, noparams);
                method.invoke(webView);
            } catch (NoSuchMethodException | IllegalAccessException e) {
                // ignore
            } catch (InvocationTargetException e) {
            }
        }
    }
}
