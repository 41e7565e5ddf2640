/*
 * Shows bundled HTML pages in a WebView under a toolbar and decides, link by link, whether the
 * WebView loads a URL or another app receives it through an intent. ChromeClient answers
 * storage-quota and geolocation prompts. A geolocation prompt that needs a runtime permission is
 * parked in geoCallback and geoOrigin until a rationale dialog or onRequestPermissionsResult
 * answers it. PageClient records the current page and the last handled URL, shows a retry dialog
 * when the current page fails, and routes schemes to intents. onCreate configures the WebView and
 * picks the start page, and the lifecycle callbacks pause and resume the WebView and cookie
 * syncing.
 */
package com.mivorio.dev661033.app727779;

import android.Manifest;
import android.annotation.SuppressLint;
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

public class Html70448 extends MivorioActivity {

    /**
     * Both location permissions are requested together with request code 1, the code
     * onRequestPermissionsResult matches to answer a pending geolocation prompt.
     */
    private static String[] LOCATION_PERMISSIONS = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    int requestCode = -1;
    /**
     * Set to null when the renderer process dies, so most uses check it for null before calling
     * into it.
     */
    WebView webView;
    MenuItem refreshItem;
    /**
     * Last non-blank URL whose load started; handleLoadError compares failures against it, and the
     * Retry button and refresh menu reload it.
     */
    private String currentUrl;

    private int lastErrorCode = -1;
    /**
     * True between onResume and onPause; handleLoadError shows its retry dialog only while this is
     * true.
     */
    private boolean resumed;
    /**
     * Nothing in this class changes it, so with false the sms/smsto branch of handleUrl applies
     * and the external-browser branch is never reached.
     */
    private boolean openExternally = false;
    /**
     * Lets onCreateOptionsMenu show the progress view when the menu is built after a load has
     * already started.
     */
    private boolean pageLoading = false;
    /**
     * With false, onCreate leaves WebView geolocation off and every geolocation prompt is denied
     * at once.
     */
    private boolean geolocationEnabled = false;

    /**
     * Drives the built-in zoom, zoom support, overview mode and wide viewport settings in onCreate
     * together.
     */
    private boolean zoomEnabled = true;

    /**
     * Holds a geolocation prompt that is waiting for a permission result or a rationale-dialog
     * answer; onRequestPermissionsResult clears it after answering.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    final class ChromeClient extends WebChromeClient {

        @Override
        public void onExceededDatabaseQuota(
                String url,
                String databaseIdentifier,
                long currentQuota,
                long estimatedSize,
                long totalUsedQuota,
                WebStorage.QuotaUpdater quotaUpdater)
        {
            // Grants double the size the page estimates it needs, e.g. an estimate of 5 MB yields
            // a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {

            // The final false on every invoke here means the decision is not retained, so the page
            // is asked again on its next request.
            if (!geolocationEnabled) {
                callback.invoke(origin, false, false);
                return;
            }

            // Answer immediately only when both fine and coarse location are already granted;
            // either one missing goes down the request path.
            if (ContextCompat.checkSelfPermission(
                    Html70448.this,
                    Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(
                    Html70448.this,
                    Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED) {

                callback.invoke(origin, true, false);
            }
            else {

                // Saved because the answer arrives later, from a dialog button or from
                // onRequestPermissionsResult.
                geoCallback = callback;
                geoOrigin = origin;

                // When the system says a rationale should be shown for either permission, explain
                // first. OK then requests the permissions; Cancel or dismissing the dialog denies
                // the prompt.
                if (ActivityCompat.shouldShowRequestPermissionRationale(Html70448.this,
                        android.Manifest.permission.ACCESS_FINE_LOCATION )
                    || ActivityCompat.shouldShowRequestPermissionRationale(Html70448.this,
                        android.Manifest.permission.ACCESS_COARSE_LOCATION )) {

                    String message = getString(com.mivorio.dev661033.app727779.R.string.location_permission_request);

                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Html70448.this,
                                            LOCATION_PERMISSIONS,
                                            1);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                    geoCallback.invoke(geoOrigin, false, false);
                                    break;
                            }
                        }
                    };

                    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            geoCallback.invoke(geoOrigin, false, false);
                        }
                    };

                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html70448.this);
                    builder.setMessage(message)
                            .setPositiveButton(android.R.string.ok, listener)
                            .setNegativeButton(android.R.string.cancel, listener)
                            .setOnCancelListener(cancelListener)
                            .create()
                            .show();
                }
                else {

                    // Without a rationale, request straight away; the result comes back through
                    // onRequestPermissionsResult with code 1.
                    ActivityCompat.requestPermissions(Html70448.this,
                            LOCATION_PERMISSIONS,
                            1);
                }
            }
        }
    }

    final class PageClient extends WebViewClient {

        /**
         * Last URL handed to an intent or let through to the WebView; the about:blank branch of
         * handleUrl replays it.
         */
        String lastUrl = "";

        @Override
        public boolean onRenderProcessGone(
                WebView view,
                RenderProcessGoneDetail detail) {

            // After the renderer dies the WebView can't be reused, so it is destroyed and dropped;
            // returning true tells the WebView the crash was handled so the app keeps running.
            if (Html70448.this.webView != null) {
                Html70448.this.webView.destroy();
                Html70448.this.webView = null;
            }
            return true;
        }

        /**
         * Reacts only when the failing URL equals currentUrl, so failed sub-resources such as
         * images or scripts are ignored. The view is blanked, but onPageStarted skips about:blank,
         * so currentUrl still names the page that Retry reloads.
         */
        private void handleLoadError(final WebView view, String failingUrl) {

            // If the current page was the one that failed, show an error and stop loading
            if (currentUrl != null && currentUrl.equals(failingUrl))
            {
                //Stop the web view and set it to blank
                view.loadUrl("about:blank");

                // When paused or finishing, no dialog is shown and the page simply stays blank.
                if (resumed && !isFinishing()) {

                    // Show a dialog allowing retry
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html70448.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            if (currentUrl != null) {
                                view.loadUrl(currentUrl);
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            dialog.dismiss();
                        }
                    });

                    builder.create().show();
                }
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

            // Both error overloads go through handleLoadError with only the failing URL.
            handleLoadError(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {

            error.getErrorCode();

            // The request URL may belong to a sub-resource; handleLoadError filters those out by
            // comparing with currentUrl.
            handleLoadError(view, request.getUrl().toString());
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {

            // about:blank is skipped so the blank page loaded after an error doesn't replace the
            // page to retry.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }

            pageLoading = true;
            // Swaps the refresh menu icon for a progress view while loading.
            updateRefreshItem();
        }

        @Override
        public void onPageFinished(WebView view, String url) {

            pageLoading = false;
            if (refreshItem != null) {
                // Clears the progress view so the normal refresh icon shows again.
                android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
            }

            // Flushes cookies set during this page load to persistent storage.
            CookieSyncManager.getInstance().sync();
            if (url.equals("about:blank"))
            {
                // Dropping the history once the blank page is shown makes canGoBack false, so the
                // back key leaves the activity instead of stepping back through the blank or
                // failed page.
                view.clearHistory();
            }
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // A null or empty URL is recorded and consumed, so nothing loads.
            if (url != null && !url.equals("")) {
                return handleUrl(view, Uri.parse(url));
            }
            else {

                lastUrl = url;
                return true;
            }
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // On API 24 and above this overload is called; it passes the request URI straight to
            // handleUrl.
            return handleUrl(view, request.getUrl());
        }

        /**
         * lastUrl is updated before launching so a later about:blank can replay it. Any launch
         * failure shows the given toast unless the id is 0; callers ignore the result and report
         * the link as consumed anyway.
         */
        private boolean startIntent(String action, Uri uri, int textResourceId) {

            lastUrl = uri.toString();

            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            }
            catch (Exception ex) {

                // Show a toast to indicate it failed
                if (textResourceId != 0) {
                    Toast.makeText(getApplicationContext(), textResourceId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        /**
         * Like startIntent, but the intent is built by IntentHelper from the URI and its scheme,
         * and a failure always shows the generic no-app message.
         */
        private boolean startUriIntent(Uri uri, String scheme) {

            lastUrl = uri.toString();

            try {

                Intent i = IntentHelper.createIntent(uri, scheme);
                startActivity(i);
                return true;
            }
            catch (Exception ex) {

                // Show a toast to indicate it failed
                Toast.makeText(getApplicationContext(), com.mivorio.dev661033.app727779.R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Returns true when the link was consumed here and false to let the WebView load it.
         * Branches are tested in order: app URIs, tel, sms/smsto, mailto, geo, market,
         * vnd.youtube, external mode, the asset webkit folder, about:blank, and finally everything
         * else. For example "mailto:" goes to ACTION_VIEW and returns true, while an http URL
         * falls to the last branch and returns false.
         */
        private boolean handleUrl(WebView view, Uri uri) {

            String scheme = uri.getScheme();
            String strUrl = uri.toString();

            // App URIs are consumed even when opening fails; the toast shows their display form.
            if (UrlUtils.isAppUri(uri)) {

                if (!IntentHelper.openUri(Html70448.this, uri)) {

                    Toast.makeText(getApplicationContext(),
                            getString(com.mivorio.dev661033.app727779.R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)),
                            Toast.LENGTH_SHORT).show();
                }

                lastUrl = uri.toString();
                return true;
            }
            else if ("tel".equals(scheme)) {

                // ACTION_DIAL opens the dialer with the normalized number filled in rather than
                // placing the call.
                Uri callUri = IntentBuilder.prepareUri(UrlUtils.normalizePhoneUri(uri), 5432);
                startIntent(Intent.ACTION_DIAL, callUri, com.mivorio.dev661033.app727779.R.string.dialer_not_available);
                return true;
            }
            else if (!openExternally &&
                    ("sms".equals(scheme) ||
                            "smsto".equals(scheme))) {

                // Only when not opening externally; with openExternally true, sms links fall
                // through to the external branch below.
                startUriIntent(IntentBuilder.prepareUri(uri, 5432), scheme);
                return true;
            }
            else if ("mailto".equals(scheme)) {

                startIntent(Intent.ACTION_VIEW, IntentBuilder.prepareUri(uri, 5418), com.mivorio.dev661033.app727779.R.string.no_email_clients_configured);
                return true;
            }
            else if ("geo".equals(scheme)) {

                startIntent(Intent.ACTION_VIEW, IntentBuilder.prepareUri(uri, 5418), com.mivorio.dev661033.app727779.R.string.no_app_found_to_open_map_location);
                return true;
            }
            else if ("market".equals(scheme)) {

                startIntent(Intent.ACTION_VIEW, IntentBuilder.prepareUri(uri, 5432), com.mivorio.dev661033.app727779.R.string.no_app_found_to_open_market_link);
                return true;
            }
            else if ("vnd.youtube".equals(scheme)) {

                startIntent(Intent.ACTION_VIEW, IntentBuilder.prepareUri(uri, 5383), com.mivorio.dev661033.app727779.R.string.no_app_found_to_open_url);
                return true;
            }
            else if (openExternally) {

                // URLs that UrlUtils says belong in the WebView load there. Others are converted
                // and opened in another app, and a missing handler only shows a toast. Any other
                // exception reaches the outer catch with extUri set or not depending on how far
                // conversion got.
                Uri extUri = null;
                String extUrl = null;
                try {
                    if (UrlUtils.shouldLoadInWebView(uri)) {
                        lastUrl = strUrl;
                        return false;
                    }

                    extUri = IntentBuilder.toExternalUri(uri);
                    extUrl = extUri.toString();

                    try {
                        IntentHelper.openUrl(view.getContext(), extUrl);
                    }
                    catch (ActivityNotFoundException t) {

                        // No application can handle this intent
                        Toast.makeText(getApplicationContext(), com.mivorio.dev661033.app727779.R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }

                    lastUrl = extUrl;
                    return true;
                }
                catch (Exception ex) {

                    // Picks the toast text: the formatted original for WebView-type URLs, the
                    // converted URL if conversion succeeded, otherwise the original; the link is
                    // consumed in all three cases.
                    if (UrlUtils.shouldLoadInWebView(uri)) {
                        Toast.makeText(getApplicationContext(),
                                getString(com.mivorio.dev661033.app727779.R.string.failed_to_open_url, UrlUtils.formatForDisplay(UrlUtils.getDisplayUrl(uri))),
                                Toast.LENGTH_SHORT).show();

                        lastUrl = strUrl;
                    } else if (extUri != null) {
                        Toast.makeText(getApplicationContext(),
                                getString(com.mivorio.dev661033.app727779.R.string.failed_to_open_url, UrlUtils.getDisplayUrl(extUri)),
                                Toast.LENGTH_SHORT).show();

                        lastUrl = extUrl;
                    } else {

                        Toast.makeText(getApplicationContext(),
                                getString(com.mivorio.dev661033.app727779.R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)),
                                Toast.LENGTH_SHORT).show();

                        lastUrl = strUrl;
                    }
                    return true;
                }
            }
            else if ("file:///android_asset/webkit/".equals(strUrl)) {

                // Load normal content
                return false;
            }
            else if ("about:blank".equalsIgnoreCase(strUrl)) {

                // Navigation to about:blank replays lastUrl. Intent-type schemes go back through
                // handleUrl so the intent is fired again, e.g. "tel:123" reopens the dialer;
                // anything else is loaded in the WebView.
                Uri url = Uri.parse(lastUrl);
                boolean intentUrl = false;
                if (url != null) {
                    String lastScheme = url.getScheme();
                    // Scheme test against lastUrl, which is separate from UrlUtils.isAppUri
                    // used at the top of this method.
                    if ("mivorio".equals(lastScheme) ||
                            "tel".equals(lastScheme) ||
                            "mailto".equals(lastScheme) ||
                            "geo".equals(lastScheme) ||
                            "market".equals(lastScheme) ||
                            "vnd.youtube".equals(lastScheme) ||
                            "sms".equals(lastScheme) ||
                            "smsto".equals(lastScheme))
                        intentUrl = true;
                }

                if (intentUrl) {
                    // This call can't loop, since url has one of the listed schemes and so takes
                    // an intent branch; its result is ignored because this branch always consumes
                    // the navigation.
                    handleUrl(view, url);
                }
                else {

                    view.loadUrl(lastUrl);
                }
                return true;
            }
            else {

                // Ordinary links are recorded and left to the WebView.
                lastUrl = strUrl;
                return false;
            }
        }
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper with this activity and the string key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from a string array resource rather than code.
        return getResources().getStringArray(com.mivorio.dev661033.app727779.R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.mivorio.dev661033.app727779.R.string.Html70448_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // Fixed type label reported to the analytics hooks of the base activity.
        return "HTML Archive";
    }

    @Override
    protected void setContentView() {
        // The layout must contain webView1 and contentAdLayout, which onCreate looks up.
        setContentView(com.mivorio.dev661033.app727779.R.layout.webview_main);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(com.mivorio.dev661033.app727779.R.string.Html70448_activity_title);

        // Need to initialize the cookie manager to allow cookies to be saved.
        CookieSyncManager.createInstance(this);

        // Get the WebView
        WebView webview = (WebView) findViewById(com.mivorio.dev661033.app727779.R.id.webView1);
        // Kept in a field for the lifecycle, back-key, menu and renderer-crash code; setup below
        // uses the local.
        this.webView = webview;

        // Set the WebView client's for the WebView
        webview.setWebChromeClient(new ChromeClient());

        // Stays off unless the flag is set, matching the prompt handler's early denial.
        if (geolocationEnabled) {
            webview.getSettings().setGeolocationEnabled(true);
        }

        webview.setWebViewClient(new PageClient());

        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webview.getSettings().setLightTouchEnabled(true);
        webview.getSettings().setDatabaseEnabled(true);
        // Web databases are stored under this app's own data directory, built from the package
        // name.
        String dbPath = "/data/data/" + getPackageName() + "/databases/";
        webview.getSettings().setDatabasePath(dbPath);
        webview.getSettings().setDomStorageEnabled(true);

        // From API 21, mixed HTTP/HTTPS content is allowed in compatibility mode and third-party
        // cookies are accepted for this WebView.
        if (Build.VERSION.SDK_INT >= 21) {

            webview.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

            // Allow third party cookies on 5.0
            CookieManager.getInstance().setAcceptThirdPartyCookies(webview, true);
        }

        // Plugins are turned on for every API level above ECLAIR_MR1.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
            webview.getSettings().setPluginState(WebSettings.PluginState.ON);

        webview.getSettings().setBuiltInZoomControls(zoomEnabled);
        // The on-screen zoom buttons stay hidden even when zoom is on, so zooming is by pinch
        // only.
        webview.getSettings().setDisplayZoomControls(false);
        webview.getSettings().setSupportZoom(zoomEnabled);
        webview.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webview.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads first try an app registered for the URL and MIME type, then
        // IntentHelper.openUrl, and only if both fail with ActivityNotFoundException show a toast.
        webview.setDownloadListener(new DownloadListener() {

            @Override
            public void onDownloadStart(final String url, final String userAgent, final String contentDisposition,
                                        final String mimeType, final long contentLength) {

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimeType);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException t) {
                    try {
                        IntentHelper.openUrl(webView.getContext(), url);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), com.mivorio.dev661033.app727779.R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // Get the URL for the webview
        String url = "";
        Intent intent = getIntent();
        if (intent != null)
        {
            // Check to see if the intent has a URL for the WebView
            url = intent.getStringExtra("com.mivorio.dev661033.app727779.NAVIGATION_PAGE");
        }

        // Start page order: intent extra, then saved state, then the default from a string
        // resource. The extra is appended to the asset prefix with no separator, so it must begin
        // with "/" to name a file inside the Html70448 folder.
        if (url != null && !url.equals("")) {

            url = "file:///android_asset/Html70448" + url;
            webview.loadUrl(url);
        }
        else if (savedInstanceState != null) {

            // Restored only when no extra is present, so an activity started with an extra reloads
            // its page after recreation and loses its history.
            webview.restoreState(savedInstanceState);
        }
        else {

            webview.loadUrl(getString(com.mivorio.dev661033.app727779.R.string.Html70448_webview_content));
        }

        LinearLayout layout = (LinearLayout)findViewById(com.mivorio.dev661033.app727779.R.id.contentAdLayout);
        // Fills the content ad layout with the default placement.
        AdManager.loadAd(this, layout, AdConfig.AdPlacement.DEFAULT);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (webView != null) {
            // Saves the back/forward history for restoreState in onCreate; skipped if a renderer
            // crash destroyed the view.
            webView.saveState(outState);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                // Code 1 with a pending prompt counts as granted only if at least one result came
                // back and all were granted; an empty result array denies. The pending prompt is
                // cleared so it is answered once. Code 1 with nothing pending goes to the base
                // class.
                if (geoCallback != null && geoOrigin != null) {

                    boolean granted = false;
                    if (grantResults.length > 0) {

                        granted = true;
                        for (int grant : grantResults) {

                            if (grant != PackageManager.PERMISSION_GRANTED) {
                                granted = false;
                                break;
                            }
                        }
                    }

                    // false: the page is asked again next time rather than remembering this
                    // answer.
                    geoCallback.invoke(geoOrigin, granted, false);
                    geoCallback = null;
                    geoOrigin = null;
                }
                else {
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * Does nothing until onCreateOptionsMenu has stored refreshItem.
     */
    protected final void updateRefreshItem() {

        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back first walks the WebView history; only when there is none does the activity handle
        // it.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack())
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
        inflater.inflate(com.mivorio.dev661033.app727779.R.menu.webview_options_menu, menu);

        // Stored for onPageStarted and onPageFinished to swap the icon and progress view.
        refreshItem = menu.findItem(com.mivorio.dev661033.app727779.R.id.refresh);

        // A load that began before the menu existed gets its progress view now, since
        // onPageStarted ran too early to set it.
        if (pageLoading) {
            updateRefreshItem();
        }

        return (super.onCreateOptionsMenu(menu));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            // Loads currentUrl rather than calling reload, because after an error the view shows
            // about:blank and reload would only reload the blank page; reload is used only when no
            // page has started yet.
            case com.mivorio.dev661033.app727779.R.id.refresh:
                if (webView != null) {
                    if (currentUrl != null)
                        webView.loadUrl(currentUrl);
                    else
                        webView.reload();
                }
                break;

            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pauses WebView activity, stops periodic cookie syncing and marks the activity as not
        // resumed so error dialogs are suppressed.
        callWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();

        resumed = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Mirrors onPause: resumes the WebView, restarts cookie syncing and allows error dialogs
        // again.
        callWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();

        resumed = true;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {

        // After the base class's delayed-load work, the ad is loaded again into the same layout.
        super.onDelayedAdLoad();

        // Reload the ad
        LinearLayout layout = (LinearLayout)findViewById(com.mivorio.dev661033.app727779.R.id.contentAdLayout);
        AdManager.loadAd(this, layout, AdConfig.AdPlacement.DEFAULT);
    }

    /**
     * Invokes a no-argument WebView method by name through reflection, ignoring failures.
     */
    private void callWebViewMethod(String name)
    {
        if (webView != null)
        {
            try
            {
                Class<?> webViewClass = WebView.class;
                // getMethod finds only public methods, inherited ones included, looked up by name
                // with no parameters; a missing method or a throwing call is silently ignored.
                java.lang.reflect.Method m = webViewClass.getMethod(name);
                m.invoke(webView);
            } catch (NoSuchMethodException | IllegalAccessException t) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    /**
     * Shared by all instances; used only by isParentReachable.
     */
    private static final MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
}
