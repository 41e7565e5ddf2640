/*
 * Shows HTML pages in a WebView, either bundled assets picked by a launch extra or a default URL
 * from resources, and sends links with non-web schemes to other apps. onCreate sets up the WebView
 * and attaches AppWebViewClient for navigation and errors and AppWebChromeClient for storage quota
 * and geolocation prompts. The client keeps two fields: currentUrl, the page to reload on refresh
 * or Retry, and lastUrl, the link to replay when the WebView then navigates to about:blank. The
 * refresh menu item shows a spinner while pageLoading is true. A page's geolocation callback is
 * held in fields until onRequestPermissionsResult answers request code 1.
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

import com.mivorio.dev661033.app727779.AdConfig.AdPlacement;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Html160043 extends MivorioActivity {

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html160043_activity_title);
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    /**
     * One static checker is shared by every instance of this activity; isParentReachable asks it
     * about this activity with the fixed key "material".
     */
    private static ParentChecker parentChecker = new ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Both location permissions are requested together, and onRequestPermissionsResult allows
     * geolocation only if every requested one is granted.
     */
    private static String[] LOCATION_PERMISSIONS =
            {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION};

    /**
     * -1 means not yet set; onCreate fills it from ShareUtils only while it still holds -1.
     */
    int shareId = -1;
    private int lastId = -1;
    /**
     * Set by onResume and cleared by onPause; handleLoadError shows its dialog only while this is
     * true.
     */
    private boolean resumed;

    /**
     * When true, handleUri skips the sms/smsto branch and sends any unmatched scheme to an
     * external app instead of the WebView.
     */
    private boolean fallbackMode = false;
    WebView webView;
    private boolean pageLoading = false;
    /**
     * Read in onCreate to turn WebView geolocation on, and in onGeolocationPermissionsShowPrompt,
     * which denies every prompt while it is false.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives all five zoom-related settings in onCreate at once, so zoom support, built-in
     * controls, overview mode and wide viewport are turned on or off together.
     */
    private boolean zoomEnabled = true;

    MenuItem refreshItem;

    /**
     * Held from a page's geolocation prompt until the permission result or the rationale dialog
     * answers it; the origin is kept alongside so the callback can be invoked later.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;
    /**
     * Last non-blank page that started loading; refresh and the error dialog's Retry reload this
     * instead of the WebView's current page, which may be about:blank.
     */
    private String currentUrl;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        if (shareId == -1) {
            shareId = ShareUtils.getThemeId(this);
        }

        setToolbarTitle(R.string.Html160043_activity_title);

        // The sync manager must exist before onResume, onPause and onPageFinished call
        // CookieSyncManager.getInstance.
        CookieSyncManager.createInstance (this);

        // Get the Webview UI control
        webView = (WebView)findViewById(R.id.webView1);

        webView.setWebChromeClient(new AppWebChromeClient());

        // Only enables geolocation in the WebView; pages still go through the permission prompt in
        // AppWebChromeClient.
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        // Set a custom web view client that will handle URLs
        webView.setWebViewClient(new AppWebViewClient());

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Stores WebView databases under the app's private databases directory, built from the
        // package name.
        webView.getSettings().setDatabasePath(
                "/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Allow mixed content and force 3rd party cookies on >= Lollipop
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        // Plugin state is only set on API levels above ECLAIR_MR1.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // On-screen zoom buttons are hidden even when built-in zoom is on, so zoom is by pinch
        // only.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Set a listener to handle downloads
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition,
                                        String mimetype, long contentLength) {
                // A download is first offered to any app that can view the URL with its mime type;
                // if none exists, IntentHelper.openUrl gets the bare URL, and only if that also
                // finds no app is a toast shown.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    try {
                        IntentHelper.openUrl(webView.getContext(), url);
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // getStringExtra returns null when the extra is absent, so the check below covers both
        // null and empty.
        String pageParam = "";
        Intent activityData = getIntent();
        if (activityData != null) {
            pageParam = activityData.getStringExtra("com.mivorio.dev661033.app727779.NAVIGATION_PAGE");
        }

        // A page extra takes priority over saved state; saved state is restored only when no extra
        // is given, and the default URL is used only on a fresh start.
        if ((pageParam == null) || (pageParam.equals(""))) {
            // If there is no page param, use the saved info
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            } else {
                // Load the default URL
                webView.loadUrl(getString(R.string.Html160043_webview_content));
            }
        } else {
            pageParam = "file:///android_asset/Html160043" + pageParam;

            // Load initial URL from param
            webView.loadUrl(pageParam);
        }
        // The same banner load is repeated in onDelayedAdLoad into the same layout.
        LinearLayout contentAdLayout=(LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, contentAdLayout, AdPlacement.BANNER);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (webView != null) {
            // Pairs with restoreState in onCreate so back/forward history survives recreation when
            // no page extra is given.
            webView.saveState(savedInstanceState);
        }
    }

    /**
     * lastUrl starts empty and is updated by handleUri and its helpers on every link they see,
     * including links handed to other apps.
     */
    final class AppWebViewClient extends WebViewClient {
        String lastUrl = "";

        /**
         * Returning true tells the WebView the app handled the crash; the field is nulled so
         * onKeyDown, refresh, saveState and the reflective pause/resume calls skip the destroyed
         * view.
         */
        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Release the web view instead of letting the app crash with the render process.
                if (webView != null) {
                    webView.destroy();
                    webView = null;
                }
                return true;
        }

        /**
         * Acts only when the failure is for the main page in currentUrl, so a failed image or
         * script on a loaded page changes nothing.
         */
        private void handleLoadError(final WebView webView, final String failingUrl) {
            if ((currentUrl != null) &&
                    (currentUrl.equals(failingUrl))) {
                // about:blank does not overwrite currentUrl in onPageStarted, so Retry and refresh
                // still point at the failed page; onPageFinished then clears history so Back
                // cannot land on the blank page.
                webView.loadUrl("about:blank");

                // The dialog is shown only while the activity is in the foreground and not
                // finishing.
                if (resumed && !isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html160043.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            if (currentUrl != null) {
                                // Uses the WebView passed in by the client, not the activity
                                // field.
                                webView.loadUrl(currentUrl);
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
                    android.support.v7.app.AlertDialog errorDialog = builder.create();
                    errorDialog.show();
                }
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Keeps currentUrl on the last real page, so the blank page from handleLoadError does
            // not replace it.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }

            pageLoading = true;
            // Shows the spinner if the menu exists; if the menu is created later,
            // onCreateOptionsMenu starts it from pageLoading.
            startRefreshing();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Older callback taking the failing URL as a string; the newer overload below passes
            // the request URL to the same handler.
            handleLoadError(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            handleLoadError(view, request.getUrl().toString());
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public WebResourceResponse shouldInterceptRequest (WebView view, String url) {
            // Defers to the default, so requests load normally.
            WebResourceResponse result =
                    super.shouldInterceptRequest(view, url);
            return result;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            pageLoading = false;
            if (refreshItem != null) {
                // Setting the action view to null removes the progress view that startRefreshing
                // put on the refresh item.
                android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
            }
            CookieSyncManager.getInstance().sync();

            if (url.equals("about:blank")) {
                // Clearing history here drops entries before the blank error page, so Back leaves
                // the activity instead of returning to the failed page.
                view.clearHistory();
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is consumed so nothing loads; lastUrl takes that value as given.
            if ((url == null) || (url.equals(""))) {
                lastUrl = url;
                return true;
            } else {
                return handleUri(view, Uri.parse(url));
            }
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUri(view, request.getUrl());
        }

        /**
         * lastUrl is set before the attempt so an about:blank navigation that follows can replay
         * this link; an errorMessageId of 0 suppresses the toast, and handleUri ignores the
         * returned result.
         */
        private boolean startIntent(String action, Uri intentUri, int errorMessageId) {
            lastUrl = intentUri.toString();

            try {
                Intent intent = new Intent(action, intentUri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (errorMessageId != 0) {
                    Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        /**
         * Like startIntent, but the Intent is built by IntentHelper from the URI and scheme, and a
         * failure always shows the generic no-app toast.
         */
        private boolean startIntentForScheme(Uri originalUri, String scheme) {
            lastUrl = originalUri.toString();

            try {
                Intent intent = IntentHelper.createIntent(originalUri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Returns true when this method has dealt with the URL and the WebView must not load it,
         * false to let the WebView load it; the branches are tested in order and the first match
         * wins.
         */
        private boolean handleUri(WebView view, Uri parsedUri) {
            String scheme = parsedUri.getScheme();
            String uriString = parsedUri.toString();
            // The app-link check runs before any scheme test, so a URL it accepts never
            // reaches the scheme branches below.
            if (UrlUtils.isAppUri(parsedUri)) {
                // The link is consumed even when no app opens it; the user only gets a toast
                // naming the display form of the URL.
                if (!IntentHelper.openUri(Html160043.this, parsedUri)) {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url,
                                    UrlUtils.getDisplayUrl(parsedUri)),
                            Toast.LENGTH_SHORT).show();
                }

                lastUrl = parsedUri.toString();

                return true;
            } else if ("tel".equals(scheme)) {
                startIntent(
                        Intent.ACTION_DIAL,
                        IntentBuilder.buildUri(
                                UrlUtils.getPhoneNumber(parsedUri),
                                5432),
                        R.string.dialer_not_available);
                return true;
            } else if (!fallbackMode && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                startIntentForScheme(
                        IntentBuilder.buildUri(
                                parsedUri,
                                5432),
                        scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                startIntent(
                        Intent.ACTION_VIEW,
                        IntentBuilder.buildUri(
                                parsedUri,
                                5418),
                        R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                startIntent(
                        Intent.ACTION_VIEW,
                        IntentBuilder.buildUri(
                                parsedUri,
                                5418),
                        R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                startIntent(
                        Intent.ACTION_VIEW,
                        IntentBuilder.buildUri(
                                parsedUri,
                                5432),
                        R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                startIntent(
                        Intent.ACTION_VIEW,
                        IntentBuilder.buildUri(
                                parsedUri,
                                5383),
                        R.string.no_app_found_to_open_url);
                return true;
            } else if (fallbackMode) {
                Uri intentUri = null;
                String intentUriStr = null;

                try {
                    // Pages the WebView shows itself are left to it in fallbackMode, with lastUrl updated
                    // first.
                    if (UrlUtils.shouldLoadInWebView(parsedUri)) {
                        // Let the web view handle it.
                        lastUrl = uriString;
                        return false;
                    }
                    // If the conversion or toString throws, intentUri or intentUriStr stays null
                    // and control reaches the toast cases below with whatever was built.
                    intentUri = IntentBuilder.toExternalUri(parsedUri);
                    intentUriStr = intentUri.toString();

                    try {
                        try {
                            // A missing app only produces a toast; the link is still recorded and
                            // consumed.
                            IntentHelper.openUrl(view.getContext(), intentUriStr);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(getApplicationContext(),
                                    R.string.no_app_found_to_open_url,
                                    Toast.LENGTH_SHORT).show();
                        }
                        lastUrl = intentUriStr;
                        return true;
                    } catch (Exception e) {
                    }
                } catch (Exception e) {
                }

                // For those pages the display text is passed through UrlUtils.sanitize before it
                // is shown. The other two cases show the built fallback URI or the original URI as
                // given.
                if (UrlUtils.shouldLoadInWebView(parsedUri)) {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url,
                                    UrlUtils.sanitize(UrlUtils.getDisplayUrl(parsedUri))),
                            Toast.LENGTH_SHORT).show();
                    lastUrl = uriString;
                } else if (intentUri != null) {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url,
                                    UrlUtils.getDisplayUrl(intentUri)),
                            Toast.LENGTH_SHORT).show();
                    lastUrl = intentUriStr;
                } else {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url,
                                    UrlUtils.getDisplayUrl(parsedUri)),
                            Toast.LENGTH_SHORT).show();
                    lastUrl = uriString;
                }
                return true;

            } else {
                // Exceptions, which we should ignore and allow the
                // normal web view to handle.
                boolean ignoreRedirect = false;

                // This exact asset URL is passed to the WebView without touching lastUrl.
                if ("file:///android_asset/webkit/".equals(uriString)) {
                    ignoreRedirect = true;
                }

                if (!ignoreRedirect) {
                    // Example: a page opens "tel:123", startIntent sets lastUrl to it, then the
                    // page goes to about:blank; the scheme is tel, so handleUri runs again for
                    // "tel:123" and the dialer opens again.
                    if ("about:blank".equalsIgnoreCase(uriString)) {
                        // A blank page after one of the schemes above:
                        // handle the last URL again instead.
                        Uri lastParsedUri = Uri.parse(lastUrl);
                        boolean redirect = false;
                        if (lastParsedUri != null) {
                            scheme = lastParsedUri.getScheme();
                            // The list matches the schemes handled above, plus one that no branch
                            // above tests by name.
                            if ("mivorio".equals(scheme) ||
                                    "tel".equals(scheme) ||
                                    "mailto".equals(scheme) ||
                                    "geo".equals(scheme) ||
                                    "market".equals(scheme)||
                                    "vnd.youtube".equals(scheme)||
                                    "sms".equals(scheme)||
                                    "smsto".equals(scheme)) {
                                redirect = true;
                            }
                        }
                        if (redirect) {
                            handleUri(view, lastParsedUri);
                        } else {
                            view.loadUrl(lastUrl);
                        }
                        return true;
                    } else {
                        // Ordinary links are recorded so a later about:blank can reload them.
                        lastUrl = uriString;
                        return false;
                    }
                } else {
                    return false;
                }
            }
        }

    }

    /**
     * Handles storage quota and geolocation prompts for the WebView, using the activity's pending
     * geolocation fields and request code 1.
     */
    final class AppWebChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(
                String url, String databaseIdentifier,
                long currentQuota, long estimatedSize,
                long totalUsedQuota,
                WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size, e.g. an estimate of 5,000,000 bytes gives a quota
            // of 10,000,000.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin,
                                                       final GeolocationPermissions.Callback callback) {
            if (!geolocationEnabled) {
                // Denied without retaining the decision.
                callback.invoke(origin, false, false);
            } else {
                if ((ContextCompat.checkSelfPermission(Html160043.this,
                        Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
                        (ContextCompat.checkSelfPermission(Html160043.this,
                                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {

                    // Both permissions are already granted, so the origin is allowed at once;
                    // false as the third argument means the decision is not retained.
                    callback.invoke(origin, true, false);
                } else {
                    // Stored before any request, since the answer arrives later in
                    // onRequestPermissionsResult or a dialog listener.
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;

                    if (!ActivityCompat.shouldShowRequestPermissionRationale(
                            Html160043.this,
                            Manifest.permission.ACCESS_FINE_LOCATION) &&
                            !ActivityCompat.shouldShowRequestPermissionRationale(
                                    Html160043.this,
                                    Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        // No rationale needed: request the permissions directly.
                        ActivityCompat.requestPermissions(
                                Html160043.this,
                                LOCATION_PERMISSIONS,
                                1);
                    } else {
                        String message =
                                getString(R.string.location_permission_request);

                        // One listener serves both buttons: OK goes on to the system request,
                        // Cancel denies the pending origin at once.
                        DialogInterface.OnClickListener onClick = new
                                DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        switch (which) {
                                            case DialogInterface.BUTTON_POSITIVE:
                                                ActivityCompat.requestPermissions(
                                                        Html160043.this,
                                                        LOCATION_PERMISSIONS,
                                                        1);
                                                break;
                                            case DialogInterface.BUTTON_NEGATIVE:
                                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                                break;
                                        }
                                    }
                                };
                        // Dismissing the dialog without a button also denies, so the page's
                        // request gets an answer.
                        DialogInterface.OnCancelListener cancelListener =
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                    }
                                };

                        android.support.v7.app.AlertDialog.Builder builder =
                                new android.support.v7.app.AlertDialog.Builder(
                                        Html160043.this);

                        builder.setMessage(message)
                                .setPositiveButton(android.R.string.ok, onClick)
                                .setNegativeButton(android.R.string.cancel, onClick)
                                .setOnCancelListener(cancelListener);
                        android.support.v7.app.AlertDialog dialog = builder.create();
                        dialog.show();
                    }
                }
            }
        }
    }

    /**
     * Answers the pending geolocation callback for request code 1; any other code, or a missing
     * callback or origin, falls through to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (pendingGeoCallback == null) {
                    break;
                }

                if (pendingGeoOrigin == null) {
                    break;
                }

                // If request is cancelled, the result arrays are empty.
                boolean allow = true;
                if (grantResults.length > 0) {
                    for (int i : grantResults) {
                        if (i != PackageManager.PERMISSION_GRANTED) {
                            allow = false;
                        }
                    }
                } else {
                    allow = false;
                }

                pendingGeoCallback.invoke(pendingGeoOrigin, allow, false);
                // Cleared after use so a later result cannot invoke the same callback again.
                pendingGeoCallback = null;
                pendingGeoOrigin = null;

                // Returns without calling super once the pending callback has been answered.
                return;
            }
        }

        super.onRequestPermissionsResult(
                requestCode,
                permissions,
                grantResults);
    }

    /**
     * Replaces the refresh item with the progress layout; it does nothing before the menu exists.
     */
    protected final void startRefreshing() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
        }
    }

    /**
     * Back first walks the WebView's history and only reaches the default behaviour at its first
     * page or once the view has been destroyed.
     */
    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Check if the key event was the Back button and if there's history
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
            // Pop to the previous page if we can
            webView.goBack();
            return true;
        }
        // If not, then use the default behavior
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

    // Creates the options menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.webview_options_menu, menu);

        // Kept so the WebView client can swap the item's view when pages start and finish.
        refreshItem = menu.findItem(R.id.refresh);

        // A page may start before the menu is built, so the spinner is started here in that case.
        if (pageLoading) {
            startRefreshing();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                if (webView != null) {
                    // Reloads the recorded page, not the view's current one, so after the blank
                    // error page this retries the failed URL; reload is used only when no page has
                    // started yet.
                    if (currentUrl != null) {
                        webView.loadUrl(currentUrl);
                    } else {
                        webView.reload();
                    }
                }

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses the WebView by name through reflection, then stops cookie syncing; clearing
        // resumed stops handleLoadError from showing dialogs while in the background.
        invokeWebViewMethod("onPause");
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
        // Mirror of onPause: resumes the WebView and cookie syncing, then lets error dialogs show
        // again.
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // Calls a no-argument WebView method by name, ignoring failures.
    private void invokeWebViewMethod(String name) {
        // Looks up a public no-argument WebView method by name and calls it; a missing method or
        // an exception thrown inside the call is ignored, and nothing happens once the view is
        // null.
        if (webView != null) {
            try {
                Method m = WebView.class.getMethod(name);
                m.invoke(webView);
            } catch  (NoSuchMethodException e) {
            } catch  (IllegalAccessException e) {
            } catch  (InvocationTargetException e) {
            }
        }
    }

    /**
     * Loads the banner into the same layout that onCreate used.
     */
    @Override public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this,contentAdLayout,AdPlacement.BANNER);
    }
}
