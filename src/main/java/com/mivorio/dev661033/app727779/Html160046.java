/*
 * Hosts one WebView that shows a bundled asset page, a restored session or a configured start URL,
 * and sends special link schemes, downloads and location requests to other apps or to the system
 * permission flow. onCreate configures the view and attaches BrowserChromeClient and
 * BrowserViewClient. The view client keeps two URL records: the activity's currentUrl, used by
 * refresh and error handling, and its own lastLoadedUrl, used to replay links when a blank page
 * appears. A geolocation prompt parks its callback and origin in fields that
 * onRequestPermissionsResult later consumes and clears. onResume and onPause toggle the resumed
 * flag and cookie syncing, and pageLoading with refreshItem keeps the progress spinner right
 * whichever of page start and menu creation comes first.
 */
package com.mivorio.dev661033.app727779;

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

public class Html160046 extends MivorioActivity
{
    /**
     * Static, so every instance shares it; isParentReachable passes it this activity and the
     * string "material".
     */
    private static MivorioActivity.ParentChecker helper = new MivorioActivity.ParentChecker();
    /**
     * Assigned in onCreate and set to null by onRenderProcessGone after destroy, so the methods
     * that can run later check it for null first.
     */
    WebView webView;
    int setupId = -1;
    /**
     * Last non-blank URL reported by onPageStarted; refresh reloads it, and handleLoadError reacts
     * only to failures whose URL matches it, so failed subresources with other URLs are ignored.
     */
    private String currentUrl;
    /**
     * Null until onCreateOptionsMenu runs; updateRefreshItem and onPageFinished skip it while
     * null.
     */
    MenuItem refreshItem;
    /**
     * True only between onResume and onPause; handleLoadError shows its dialog only while this is
     * true.
     */
    private boolean resumed;
    private int pendingIndex = -1;
    /**
     * Never reassigned in this class, so routeUrl sends sms and smsto links through
     * openExternalUri and does not reach its generic external branch.
     */
    private boolean externalSchemesEnabled = false;

    protected boolean isParentReachable()
    {
        return helper.isReachable(this, "material");
    }

    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "HTML Archive";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Html160046_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.webview_main);
    }

    /**
     * Set by onPageStarted and cleared by onPageFinished, so a menu created mid-load can still
     * show the spinner.
     */
    private boolean pageLoading = false;
    /**
     * While false, onCreate leaves WebView geolocation off and the chrome client denies every
     * geolocation prompt.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives the five zoom and viewport settings in onCreate together.
     */
    private boolean zoomEnabled = true;

    public Html160046()
    {
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // -1 marks setup as not yet done, so ShareUtils.getThemeId runs at most once per instance.
        if (setupId == -1) {
            setupId = ShareUtils.getThemeId(this);
        }

        setToolbarTitle(R.string.Html160046_activity_title);

        // The legacy cookie sync singleton must exist before the getInstance calls in onPause,
        // onResume and onPageFinished.
        CookieSyncManager.createInstance(this);

        webView = (WebView)findViewById(R.id.webView1);
        // The chrome client answers geolocation prompts and database quota requests.
        webView.setWebChromeClient(new BrowserChromeClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new BrowserViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Database files go under the app's own data directory, built from the package name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Both calls exist only from Lollipop on: compatibility mode lets pages load some
            // insecure content, and this WebView accepts third-party cookies.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // Pinch zoom follows zoomEnabled, while the on-screen zoom buttons stay hidden.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // A download is first offered to any app that views its URL and MIME type; if none exists
        // it falls back to a browser, and if that fails too a toast is shown.
        webView.setDownloadListener(new DownloadListener()
        {
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
            {
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                }
                catch (ActivityNotFoundException e) {
                    try {
                        IntentHelper.openInBrowser(webView.getContext(), url);
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        // getStringExtra can return null, which the next check allows for.
        String startPage = "";

        Intent startIntent = getIntent();
        if (startIntent != null) {
            startPage = startIntent.getStringExtra("com.mivorio.dev661033.app727779.NAVIGATION_PAGE");
        }
        if (startPage != null && !startPage.equals(""))
        {
            String url = "file:///android_asset/" + "Html160046" + startPage;
            webView.loadUrl(url);
        }
        else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        }
        else {
            webView.loadUrl(getString(R.string.Html160046_webview_content));
        }

        // Ad goes into the content ad container; onDelayedAdLoad repeats the same call later.
        LinearLayout container = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, container, AdConfig.AdPlacement.CONTENT);
    }

    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Pairs with restoreState in onCreate, which runs only when no start page extra is given.
        if (this.webView != null) {
            this.webView.saveState(outState);
        }
    }

    /**
     * Both location permissions are always requested together under request code 1.
     */
    private static String[] locationPermissions = { "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION" };
    /**
     * Holds the pending WebView geolocation request while the permission dialog is open; both
     * fields are cleared once the answer is delivered.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1 with a pending callback is handled here; every other result goes to
        // the superclass.
        if (requestCode == 1 && this.geoCallback != null && this.geoOrigin != null) {
            boolean granted = false;
            // Access is allowed only if the result array is non-empty and every entry is granted,
            // so an interrupted request with an empty array denies, and {GRANTED, DENIED} gives
            // false.
            if (grantResults.length > 0) {
                granted = true;
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    }
                }
            }

            // The third argument false asks WebView not to retain the decision, so the origin is
            // asked again next time.
            this.geoCallback.invoke(this.geoOrigin, granted, false);
            this.geoCallback = null;
            this.geoOrigin = null;
        }
        else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    final class BrowserChromeClient extends WebChromeClient
    {
        private BrowserChromeClient()
        {
        }

        /**
         * Allows at once when both permissions are held; otherwise stores the callback and origin
         * and either requests the permissions directly or first shows an explanatory dialog.
         */
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
        {
            if (Html160046.this.geolocationEnabled) {
                // Both permissions must already be held for an immediate allow.
                if ((ContextCompat.checkSelfPermission(Html160046.this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(Html160046.this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED))
                {
                    callback.invoke(origin, true, false);
                }
                else
                {
                    geoCallback = callback;
                    geoOrigin = origin;

                    // When the system advises a rationale for either permission, a dialog explains
                    // first: OK starts the request, while Cancel or dismissing the dialog denies
                    // the callback.
                    boolean shouldShowPermissionsRationale = ActivityCompat.shouldShowRequestPermissionRationale(Html160046.this, "android.permission.ACCESS_FINE_LOCATION") || ActivityCompat.shouldShowRequestPermissionRationale(Html160046.this, "android.permission.ACCESS_COARSE_LOCATION");
                    if (!shouldShowPermissionsRationale)
                    {
                        ActivityCompat.requestPermissions(Html160046.this, locationPermissions, 1);
                    }
                    else {
                        String msg = getString(R.string.location_permission_request);

                        DialogInterface.OnClickListener dialogClick = new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Html160046.this, locationPermissions, 1);
                                        return;
                                    default:
                                        break;
                                }
                            }

                        };
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                        {
                            public void onCancel(DialogInterface dialog) {
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        };
                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html160046.this);
                        builder.setMessage(msg).setPositiveButton(android.R.string.ok, dialogClick).setNegativeButton(android.R.string.cancel, dialogClick).setOnCancelListener(cancelListener).create().show();
                    }
                }
            }
            else
                callback.invoke(origin, false, false);
        }

        /**
         * Quota is set to twice the estimated size, so an estimate of 5 MB grants 10 MB.
         */
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
        {
            quotaUpdater.updateQuota(estimatedSize * 2L);
        }
    }

    final class BrowserViewClient extends WebViewClient
    {
        /**
         * Last URL routed, handed to another app or left to load; the about:blank branch of
         * routeUrl replays it.
         */
        String lastLoadedUrl = "";

        private BrowserViewClient()
        {
        }

        /**
         * Destroys and drops the WebView after its renderer dies; returning true tells WebView the
         * app has handled the crash so the app process is not killed.
         */
        public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail)
        {
            if (webView != null) {
                webView.destroy();
                webView = null;
            }

            return true;
        }

        /**
         * Acts only when the failing URL is the current page: replaces it with about:blank and, if
         * the activity is resumed and not finishing, offers Retry, which reloads currentUrl.
         * onPageStarted skips about:blank, so that URL is still there.
         */
        private void handleLoadError(final WebView view, String failingUrl) {
            if ((currentUrl != null) && (currentUrl.equals(failingUrl))) {
                view.loadUrl("about:blank");

                if ((Html160046.this.resumed) && (!Html160046.this.isFinishing())) {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html160046.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener()
                    {
                        public final void onClick(DialogInterface dialog, int whichButton)
                        {
                            if (Html160046.this.currentUrl != null) {
                                view.loadUrl(Html160046.this.currentUrl);
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
                    {
                        public final void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }
        }

        public final void onLoadResource(WebView view, String url)
        {
        }

        /**
         * A null or empty URL is recorded and cancelled by returning true.
         */
        public final boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            if ((url == null) || (url.equals(""))) {
                lastLoadedUrl = url;
                return true;
            }

            Uri uri = Uri.parse(url);
            return routeUrl(view, uri);
        }

        /**
         * API 24 overload; both overloads share routeUrl.
         */
        @TargetApi(24)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
        {
            Uri uri = request.getUrl();
            return routeUrl(view, uri);
        }

        /**
         * Records the URI before trying, so a blank-page replay sees it even on failure; any
         * exception shows fallbackPrompt unless it is 0. Returns whether an activity started,
         * though callers here ignore it.
         */
        private boolean startIntentWithFallback(String action, Uri uri, int fallbackPrompt) {
            lastLoadedUrl = uri.toString();

            boolean handled = false;
            try {
                Intent i = new Intent(action, uri);
                startActivity(i);

                handled = true;
            } catch (Exception e) {
                if (fallbackPrompt != 0) {
                    Toast.makeText(getApplicationContext(), fallbackPrompt, Toast.LENGTH_SHORT).show();
                }
            }

            return handled;
        }

        /**
         * Same pattern as startIntentWithFallback, but the intent comes from
         * IntentHelper.createIntent and failure always shows the generic toast.
         */
        private boolean openExternalUri(Uri uri, String scheme)
        {
            lastLoadedUrl = uri.toString();

            try {
                Intent intent = IntentHelper.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            }
            catch (Exception ex) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
            return false;
        }

        /**
         * Returns true when the navigation is consumed here and false to let the WebView load it.
         * Checks run in order: internal links, tel, sms or smsto, mailto, geo, market,
         * vnd.youtube, the generic external branch, the asset webkit directory, blank-page replay,
         * and finally a plain load.
         */
        private boolean routeUrl(WebView view, Uri uri)
        {
            String scheme = uri.getScheme();
            String url = uri.toString();

            // Internal links always count as handled, with a toast if opening fails.
            if (UrlUtils.isInternalLink(uri)) {
                boolean success = IntentHelper.openUri(Html160046.this, uri);
                if (!success) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, new Object[] { UrlUtils.getDisplayUrl(uri) }), Toast.LENGTH_SHORT).show();
                }

                lastLoadedUrl = uri.toString();
                return true;
            }

            boolean isTel = "tel".equals(scheme);
            if (isTel) {
                // tel links open the dialer with the number filled in, via DIAL rather than
                // placing a call.
                startIntentWithFallback("android.intent.action.DIAL", IntentBuilder.prepare(UrlUtils.normalizePhoneUri(uri), 5432), R.string.dialer_not_available);
                return true;
            } else if ((!externalSchemesEnabled) && (("sms".equals(scheme)) || ("smsto".equals(scheme)))) {
                openExternalUri(IntentBuilder.prepare(uri, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                startIntentWithFallback("android.intent.action.VIEW", IntentBuilder.prepare(uri, 5418), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                startIntentWithFallback("android.intent.action.VIEW", IntentBuilder.prepare(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                startIntentWithFallback("android.intent.action.VIEW", IntentBuilder.prepare(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                startIntentWithFallback("android.intent.action.VIEW", IntentBuilder.prepare(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else if (externalSchemesEnabled) {
                String newUrl = null;

                Uri conUri = null;
                try {
                    if (UrlUtils.shouldLoadInWebView(uri)) {
                        lastLoadedUrl = url;
                        return false;
                    }

                    conUri = IntentBuilder.toExternalUri(uri);
                    newUrl = conUri.toString();

                    try {
                        IntentHelper.openInBrowser(view.getContext(), newUrl);
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }

                    lastLoadedUrl = newUrl;
                    return true;
                } catch (Exception ex2) {
                    if (UrlUtils.shouldLoadInWebView(uri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, new Object[] { UrlUtils.formatForDisplay(UrlUtils.getDisplayUrl(uri)) }), Toast.LENGTH_SHORT).show();

                        lastLoadedUrl = url;
                    } else if (conUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, new Object[] { UrlUtils.getDisplayUrl(conUri) }), Toast.LENGTH_SHORT).show();

                        lastLoadedUrl = newUrl;
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, new Object[] { UrlUtils.getDisplayUrl(uri) }), Toast.LENGTH_SHORT).show();

                        lastLoadedUrl = url;
                    }

                    return true;
                }
            }

            // Exactly this asset directory URL loads normally without updating lastLoadedUrl.
            if ("file:///android_asset/webkit/".equals(url))
            {
                return false;
            }

            // A blank page after an external link: re-route the previous link or reload it
            boolean inSync = "about:blank".equalsIgnoreCase(url);
            // Always consumed: if the last URL used one of the scheme values listed below it is
            // routed again, otherwise it is reloaded in the WebView.
            if (inSync) {
                Uri lastUri = Uri.parse(lastLoadedUrl);

                boolean reprocess = false;
                if (lastUri != null) {
                    String lastSchema = lastUri.getScheme();
                    reprocess = ("mivorio".equals(lastSchema)) || ("tel".equals(lastSchema)) || ("mailto".equals(lastSchema)) || ("geo".equals(lastSchema)) || ("market".equals(lastSchema)) || ("vnd.youtube".equals(lastSchema)) || ("sms".equals(lastSchema)) || ("smsto".equals(lastSchema));
                }
                if (reprocess) {
                    routeUrl(view, lastUri);
                } else {
                    view.loadUrl(lastLoadedUrl);
                }

                return true;
            }

            // Any other URL is recorded and left to the WebView to load.
            lastLoadedUrl = url;

            return false;
        }

        /**
         * Both error overloads pass only the failing URL on to handleLoadError.
         */
        @TargetApi(24)
        public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
        {
            error.getErrorCode();
            handleLoadError(view, request.getUrl().toString());
        }

        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
            handleLoadError(view, failingUrl);
        }

        public final WebResourceResponse shouldInterceptRequest(WebView view, String url)
        {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * about:blank is not stored as currentUrl, so blanking the page after an error keeps the
         * failed URL for Retry and refresh.
         */
        public final void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }
            pageLoading = true;
            updateRefreshItem();
        }

        /**
         * Removes the spinner, flushes cookies, and on about:blank clears the back stack so the
         * back key cannot step back into it.
         */
        public final void onPageFinished(WebView view, String url)
        {
            pageLoading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
            }
            CookieSyncManager.getInstance().sync();
            if (url.equals("about:blank"))
                view.clearHistory();
        }
    }

    /**
     * Replaces the refresh icon with the progress layout; onPageFinished restores it by setting
     * the action view to null.
     */
    protected final void updateRefreshItem()
    {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
        }
    }

    /**
     * Back first walks the WebView history and falls back to default handling only when there is
     * none or the view is gone.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (webView != null) && (webView.canGoBack())) {
            webView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    public void onStart()
    {
        super.onStart();
    }

    public void onStop()
    {
        super.onStop();
    }

    /**
     * The menu can be created after a load has started, so pageLoading decides whether the spinner
     * shows at once.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);

        refreshItem = menu.findItem(R.id.refresh);
        if (pageLoading) {
            updateRefreshItem();
        }

        return super.onCreateOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // Reloads currentUrl through loadUrl, falling back to reload() when no page has
            // started yet; the item counts as handled even without a WebView.
            case R.id.refresh:
                if (webView != null) {
                    if (currentUrl != null) {
                        webView.loadUrl(currentUrl);
                    } else {
                        webView.reload();
                    }
                }

                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void onPause()
    {
        super.onPause();

        // Pauses the WebView, stops cookie syncing and clears resumed, so load errors while in the
        // background show no dialog.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;

    }

    public void onDestroy()
    {
        super.onDestroy();
    }

    public void onResume()
    {
        super.onResume();

        // Mirrors onPause: resumes the WebView and cookie syncing and allows error dialogs again.
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Reloads the content ad into the same container used in onCreate.
     */
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        LinearLayout container = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, container, AdConfig.AdPlacement.CONTENT);
    }

    // Calls a no-argument WebView method by name, ignoring any failure
    private void invokeWebViewMethod(String name)
    {
        if (this.webView != null) {
            try {
                // getMethod finds only public methods; a missing method or a failing call leaves
                // the WebView unchanged.
                final Method method = WebView.class.getMethod(name);
                method.invoke(this.webView);
            }
            catch (NoSuchMethodException localNoSuchMethodException) {
            }
            catch (IllegalAccessException localIllegalAccessException) {
            }
            catch (InvocationTargetException localInvocationTargetException) {
            }
        }
    }
}
