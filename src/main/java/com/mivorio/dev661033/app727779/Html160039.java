/*
 * Hosts a WebView screen that shows one of three things: a bundled asset page named by an intent
 * extra, a saved WebView state, or a default URL from resources. PageClient tracks the current and
 * last URLs and drives the refresh item's progress view through the shared pageLoading flag. It
 * also routes links with special schemes (app URIs, tel, sms, mailto, geo, market, vnd.youtube) to
 * external activities instead of the WebView. ChromeClient answers geolocation prompts, parking
 * the WebView callback and origin in fields until onRequestPermissionsResult resolves request code
 * 1. Lifecycle methods pause and resume the WebView by reflection, start or stop cookie syncing,
 * and set the resumed flag that gates the connection-error dialog.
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
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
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

public class Html160039 extends MivorioActivity {
    /**
     * Last URL a page started loading, excluding about:blank; refresh and the error handler both
     * depend on it still naming the real page after an error.
     */
    private String currentUrl;
    /**
     * True between onResume and onPause; the connection-error dialog is only built while it is
     * true.
     */
    private boolean resumed;
    /**
     * -1 means not yet set; onCreate fills it from ShareUtils.getThemeId only while it still holds
     * -1.
     */
    int configValue = -1;
    private int unusedCode = -1;
    /**
     * When false, sms and smsto links get their own branch in handleUrl. When true, they skip it
     * and, like every other unmatched scheme, land in the custom-intent branch.
     */
    private boolean customIntentsEnabled = false;

    @Override
    protected boolean isParentReachable() {
        return Html160039.activityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html160039_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    WebView webView;
    /**
     * Set in onPageStarted and cleared in onPageFinished, so onCreateOptionsMenu can show the
     * progress view when the menu is built mid-load.
     */
    private boolean pageLoading = false;
    /**
     * Gates both the WebView geolocation setting in onCreate and the prompt handling in
     * ChromeClient; while false, every page request for location is denied.
     */
    private boolean geolocationEnabled = false;
    /**
     * One flag drives five zoom and viewport settings in onCreate.
     */
    private boolean zoomEnabled = true;
    MenuItem refreshMenuItem;
    private static ActivityHelper activityHelper = new ActivityHelper();
    /**
     * Fine and coarse location are always requested together under request code 1, which
     * onRequestPermissionsResult matches.
     */
    private static String[] locationPermissions = {"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};
    /**
     * Set only when a permission request or rationale dialog is needed, and cleared once the
     * result is delivered, so a later code-1 result with no prompt pending falls through to super.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (configValue == -1) {
            configValue = ShareUtils.getThemeId(this);
        }
        setToolbarTitle(R.string.Html160039_activity_title);
        // The CookieSyncManager instance has to exist before onPause, onResume and onPageFinished
        // call getInstance on it.
        CookieSyncManager.createInstance(this);
        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeClient());
        // Geolocation is enabled in settings only when the flag allows it; ChromeClient checks the
        // same flag again on each prompt.
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new PageClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // The path is built from the package name, for example package a.b gives
        // /data/data/a.b/databases/.
        webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // Mixed-content mode and third-party cookie acceptance exist only from API 21, so older
        // devices skip both.
        if (Build.VERSION.SDK_INT >= 21) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Built-in zoom stays on while the on-screen zoom buttons are hidden, leaving pinch zoom
        // as the only control.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        // Downloads are handed to an ACTION_VIEW activity by URL and MIME type. If none exists the
        // URL goes to a browser, and only if that also fails is a toast shown.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimeType);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    // No app handles this type; hand the URL to a browser instead
                    try {
                        IntentHelper.openInBrowser(webView.getContext(), url);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        String page = "";
        Intent intent = getIntent();
        if (intent == null) {
            page = "";
        } else {
            page = intent.getStringExtra("com.mivorio.dev661033.app727779.NAVIGATION_PAGE");
        }
        if (page != null && !page.equals("")) {
            String url = "file:///android_asset/Html160039";
            url = url.concat(page);
            webView.loadUrl(url);
        } else if (savedInstanceState != null) {
            // Saved state is restored only when no page extra was given, so an extra still wins
            // after rotation.
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Html160039_webview_content));
        }
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // webView can be null here after onRenderProcessGone has destroyed it.
        if (webView != null) {
            webView.saveState(outState);
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
                                           final int[] grantResults) {
        // Only results for request code 1 with a parked callback are handled here; anything else
        // goes to the base activity.
        if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {
            boolean granted = false;
            // Access counts as granted only if at least one result came back and every result is
            // granted. An empty array, as from a cancelled request, is a denial, and {GRANTED,
            // DENIED} also gives false.
            if (grantResults.length > 0) {
                granted = true;
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    }
                }
            }
            // The final false asks the WebView not to retain the decision, so the page is prompted
            // again next time.
            pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
            pendingGeoCallback = null;
            pendingGeoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    final class ChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url,
                                            String databaseIdentifier, long quota,
                                            long estimatedDatabaseSize,
                                            long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {

            // Each quota request is answered with twice the estimated size, for example an
            // estimate of 5 MB becomes a 10 MB quota.
            quotaUpdater.updateQuota(estimatedDatabaseSize * 2);

        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (!geolocationEnabled) {
                callback.invoke(origin, false, false);
                return;
            }
            // If both location permissions are already held, the origin is allowed at once and no
            // request or dialog is shown.
            if (android.support.v4.content.ContextCompat.checkSelfPermission(Html160039.this,
                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    android.support.v4.content.ContextCompat.checkSelfPermission(Html160039.this,
                            Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                callback.invoke(origin, true, false);
                return;
            }
            // The callback and origin are parked before either path below, since both the
            // permission result and the dialog listeners answer through these fields.
            pendingGeoCallback = callback;
            pendingGeoOrigin = origin;

            // When neither permission needs a rationale, the system request goes out directly;
            // otherwise the explanatory dialog is shown first.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(Html160039.this,
                    Manifest.permission.ACCESS_FINE_LOCATION) &&
                    !ActivityCompat.shouldShowRequestPermissionRationale(Html160039.this,
                            Manifest.permission.ACCESS_COARSE_LOCATION)) {
                ActivityCompat.requestPermissions(Html160039.this, Html160039.locationPermissions, 1);
                return;
            }

            String message = getString(R.string.location_permission_request);
            // OK sends the system request, whose answer arrives in onRequestPermissionsResult.
            // Cancel denies the origin right away.
            DialogInterface.OnClickListener selectListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Html160039.this, Html160039.locationPermissions, 1);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            break;
                    }
                }
            };
            // Dismissing the dialog with back or an outside tap also denies, so the WebView prompt
            // is never left unanswered.
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                }
            };
            final android.support.v7.app.AlertDialog.Builder builder =
                    new android.support.v7.app.AlertDialog.Builder(Html160039.this);
            builder.setMessage(message).setPositiveButton(android.R.string.ok, selectListener).setNegativeButton(android.R.string.cancel, selectListener).setOnCancelListener(cancelListener);
            builder.create().show();
        }
    }

    /**
     * Swaps the refresh icon for the progress layout; onPageFinished puts the icon back. The null
     * check covers pages that start loading before the menu exists.
     */
    protected final void updateRefreshItem()
    {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks the WebView history and reaches the activity only when there is nothing
        // to go back to, or when the WebView was destroyed.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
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
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        refreshMenuItem = menu.findItem(R.id.refresh);
        if (pageLoading) {
            updateRefreshItem();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Refresh reloads currentUrl rather than calling reload(). After an error the WebView
        // shows about:blank, so reload() would only reload the blank page.
        if (item.getItemId() != R.id.refresh) {
            return super.onOptionsItemSelected(item);
        }
        if (webView != null) {
            if (currentUrl != null) {
                webView.loadUrl(currentUrl);
            } else {
                webView.reload();
            }
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // WebView.onPause is called by name through invokeWebViewMethod, so a missing method or a
        // failure is skipped silently.
        invokeWebViewMethod("onPause");
        // Cookie syncing stops here and restarts in onResume, so it runs only while the activity
        // is in the foreground.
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
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // A delayed ad load fills the same layout and placement as the load at the end of
        // onCreate.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
    }

    // Calls a no-argument WebView method by name; failures are ignored
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                // getMethod finds only public no-argument methods; any lookup or invocation
                // failure is swallowed and the call has no effect.
                WebView.class.getMethod(methodName).invoke(webView);
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException ex) {
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    final class PageClient extends WebViewClient {

        /**
         * Last URL the router handled or let through, starting empty. The about:blank branch of
         * handleUrl retries it.
         */
        String lastUrl = "";

        @Override
        public boolean onRenderProcessGone(WebView view,
                                           RenderProcessGoneDetail detail) {
            // After a renderer crash the WebView is destroyed and the field nulled, which is why
            // other methods check webView for null. Returning true reports the crash as handled so
            // the app process is not killed.
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            return true;
        }

        private void handleReceivedError(@NonNull WebView view, @NonNull String url) {
            if (currentUrl != null && currentUrl.equals(url)) {
                view.loadUrl("about:blank");
                // The dialog is skipped when the activity is paused or finishing; the blank page
                // is still loaded either way.
                if (resumed && !isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html160039.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (currentUrl != null) {
                                // Retry can use currentUrl because onPageStarted did not overwrite
                                // it when about:blank loaded.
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
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is excluded so currentUrl keeps pointing at the real page for refresh
            // and retry.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }
            pageLoading = true;
            updateRefreshItem();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            pageLoading = false;
            if (refreshMenuItem != null) {
                android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
            }
            // Cookies are flushed after every finished page, not only when the activity pauses.
            CookieSyncManager.getInstance().sync();
            // Once the blank error placeholder finishes loading, all back history is cleared, so
            // the back key cannot land on it.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override
        public void onLoadResource(final WebView view, final String url) {
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onReceivedError(@NonNull WebView view, int errorCode, String description, @NonNull String url) {
            handleReceivedError(view, url);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public void onReceivedError(@NonNull WebView view, @NonNull WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            // Both error overloads funnel into handleReceivedError with the failing URL as a
            // string; the currentUrl match there filters out subresource errors.
            handleReceivedError(view, request.getUrl().toString());
        }

        @SuppressWarnings("deprecation")
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            // A null or empty URL is consumed (true) so the WebView loads nothing, and that value
            // is recorded as lastUrl.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }
            return handleUrl(webView, Uri.parse(url));
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
            // On API 24 and later the request overload is used; both overloads end in handleUrl.
            return handleUrl(webView, request.getUrl());
        }

        /**
         * Records the target as lastUrl, then returns true if an activity started. On any
         * exception it shows the given message unless the id is 0, and returns false. Callers
         * return true regardless, so the WebView never loads these schemes.
         */
        private boolean startExternalIntent(String action, Uri data, int missingAppErrorReference) {
            lastUrl = data.toString();
            try {
                Intent intent = new Intent(action, data);
                startActivity(intent);
                return true;
            } catch (Exception ex) {
                if (missingAppErrorReference != 0) {
                    Toast.makeText(getApplicationContext(), missingAppErrorReference, Toast.LENGTH_SHORT).show();
                }
            }
            return false;
        }

        /**
         * Like startExternalIntent, but the intent comes from IntentHelper.createIntent with the
         * scheme, and a failure always shows the generic no-app message.
         */
        private boolean launchIntentForUri(Uri uri, String urlScheme) {
            lastUrl = uri.toString();
            try {
                Intent intent = IntentHelper.createIntent(uri, urlScheme);
                startActivity(intent);
                return true;
            } catch (Exception ex) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
            return false;
        }

        /**
         * Follows the WebView contract: true means the URL was handled here and the WebView loads
         * nothing, false lets the WebView load it. The branch order decides which rule wins for a
         * URL.
         */
        private boolean handleUrl(@NonNull WebView webView, @NonNull Uri uri) {
            String scheme = uri.getScheme();
            String urlToOpen = uri.toString();
            // App URIs are always consumed. If IntentHelper cannot open them, a toast names the
            // display form of the URL.
            if(UrlUtils.isAppUri(uri)) {
                if (!IntentHelper.openUri(Html160039.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
                            UrlUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // tel links open the dialer with ACTION_DIAL, which shows the number without
                // placing a call.
                startExternalIntent(
                        Intent.ACTION_DIAL,
                        IntentBuilder.prepareUri(UrlUtils.normalizePhoneUri(uri), 5432),
                        R.string.dialer_not_available);
                return true;
            } else if (!customIntentsEnabled &&
                    ("sms".equals(scheme) || "smsto".equals(scheme))) {
                launchIntentForUri(IntentBuilder.prepareUri(uri, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                startExternalIntent(
                        Intent.ACTION_VIEW,
                        IntentBuilder.prepareUri(uri, 5418),
                        R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                startExternalIntent(
                        Intent.ACTION_VIEW,
                        IntentBuilder.prepareUri(uri, 5418),
                        R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                startExternalIntent(
                        Intent.ACTION_VIEW,
                        IntentBuilder.prepareUri(uri, 5432),
                        R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                startExternalIntent(
                        Intent.ACTION_VIEW,
                        IntentBuilder.prepareUri(uri, 5383),
                        R.string.no_app_found_to_open_url);
                return true;
            } else if (customIntentsEnabled) {
                Uri convertedUri = null;
                String convertedUrl = null;
                try {
                    // URLs that UrlUtils marks for the WebView are let through; anything else is
                    // converted and handed to a browser.
                    if (UrlUtils.shouldLoadInWebView(uri)) {
                        lastUrl = urlToOpen;
                        return false;
                    }
                    convertedUri = IntentBuilder.toExternalUri(uri);
                    convertedUrl = convertedUri.toString();
                    try {
                        IntentHelper.openInBrowser(webView.getContext(), convertedUrl);
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = convertedUrl;
                    return true;
                } catch (Exception ex) {
                    // The failure toast names the most specific URL known at the point of failure:
                    // the original link the WebView shows itself, the converted one, or the original.
                    if (UrlUtils.shouldLoadInWebView(uri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
                                UrlUtils.formatForDisplay(UrlUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                        lastUrl = urlToOpen;
                    } else if (convertedUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
                                UrlUtils.getDisplayUrl(convertedUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = convertedUrl;
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
                                UrlUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                        lastUrl = urlToOpen;
                    }
                }
                return true;
            } else if ("file:///android_asset/webkit/".equals(urlToOpen)) {
                return false;
            } else if ("about:blank".equalsIgnoreCase(urlToOpen)) {
                // Retry the previous URL: schemes handled above go back through handleUrl, others reload
                Uri lastUri = Uri.parse(lastUrl);
                boolean customSchemeOrTel = false;
                if (lastUri != null) {
                    String lastScheme = lastUri.getScheme();
                    // This list mirrors the scheme branches above, plus "mivorio". A scheme routed
                    // above must also be added here, or a retry loads it in the WebView.
                    customSchemeOrTel = "mivorio".equals(lastScheme) || "tel".equals(lastScheme)
                            || "mailto".equals(lastScheme) || "geo".equals(lastScheme)
                            || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme)
                            || "sms".equals(lastScheme) || "smsto".equals(lastScheme);
                }
                if (customSchemeOrTel) {
                    handleUrl(webView, lastUri);
                } else {
                    webView.loadUrl(lastUrl);
                }
                return true;
            }
            // Any other URL is recorded and loaded by the WebView itself.
            lastUrl = urlToOpen;
            return false;
        }
    }
}
