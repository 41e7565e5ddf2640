/*
 * Shows bundled HTML asset pages or a default URL inside a WebView and hands links the WebView
 * should not load over to other apps through intents. It also shows a retry dialog when the
 * current page fails and asks for runtime location permission when a page asks for geolocation.
 * onCreate configures the WebView and attaches the two inner clients. HtmlWebViewClient then
 * records currentUrl and the loading flag, which the refresh menu item and the offline dialog
 * read. HtmlChromeClient parks a geolocation callback in pendingGeoCallback and pendingGeoOrigin
 * until onRequestPermissionsResult answers it under request code 1.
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

public class Html160044 extends MivorioActivity {
    /**
     * -1 marks the value as unset, and onCreate fills it from ShareUtils only while it is still
     * -1.
     */
    int pageId = -1;

    MenuItem refreshItem;
    WebView webView;
    /**
     * Holds the last URL whose load started, skipping about:blank. Refresh reloads it, and
     * showOfflineDialog compares a failing URL against it.
     */
    private String currentUrl;
    /**
     * True between onResume and onPause, so showOfflineDialog can avoid building a dialog while
     * the activity is not in the foreground.
     */
    private boolean resumed;
    private int lastState = -1;
    /**
     * When true, sms and smsto links skip the chooser branch in handleUrlScheme and fall into the
     * external-open branch, along with ordinary web links.
     */
    private boolean externalLinks = false;
    /**
     * Set in onPageStarted and cleared in onPageFinished. The options menu can be created after a
     * load has already begun, so onCreateOptionsMenu reads this flag to restore the spinner.
     */
    private boolean loading = false;
    /**
     * Controls both the WebView geolocation setting and whether page prompts go through the
     * runtime permission flow or are denied at once.
     */
    private boolean geolocationEnabled = false;
    /**
     * One switch drives the built-in zoom, zoom support, overview mode and wide viewport settings
     * together in onCreate.
     */
    private boolean zoomEnabled = true;

    /**
     * Static, so every instance of this activity shares one helper.
     */
    private static ActivityHelper parentHelper = new ActivityHelper();

    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html160044_activity_title);
    }

    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }

    protected boolean isDetailActivity() {
        return false;
    }

	protected boolean isToolbarEnabled() {
		return true;
	}

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The guard keeps any value already assigned, and looks up the theme id only for the -1
        // default.
        if (pageId == -1) {
            pageId = ShareUtils.getThemeId(Html160044.this);
        }

        setToolbarTitle(R.string.Html160044_activity_title);

        // The sync manager must exist before onPause, onResume and onPageFinished call
        // CookieSyncManager.getInstance().
        CookieSyncManager.createInstance(Html160044.this);

        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new HtmlChromeClient());

        if (this.geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new HtmlWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // The plugin state setter is only applied on API levels above 7.
        if (Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        webView.getSettings().setLightTouchEnabled(true);

        webView.getSettings().setDatabaseEnabled(true);
        // Database storage goes under the app's own data directory, built from the package name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // Mixed content mode and the third-party cookie setting are only applied from API 21 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Pinch zoom stays available through the built-in controls, but the on-screen zoom buttons
        // are hidden.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        // Opens downloads with a VIEW intent typed by the server's MIME type. If no activity
        // matches, it falls back to IntentHelper.openUrl, and only when that also throws
        // ActivityNotFoundException does it show a toast.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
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

        // getStringExtra returns null when the extra is absent, so the check below treats null and
        // an empty string alike as no parameter.
        String pageParameter = "";
        Intent startingIntent = getIntent();
        if (startingIntent != null) {
            pageParameter = startingIntent.getStringExtra("com.mivorio.dev661033.app727779.NAVIGATION_PAGE");
        }

        // If a page parameter was supplied then use that to start the page
        // else use default webview_content
        if (pageParameter != null && !pageParameter.equals("")) {
            String filePathPrefix = "file:///android_asset/Html160044";

            webView.loadUrl(filePathPrefix + pageParameter);
        } else {
            // Saved WebView state is only restored when no page parameter was given, so an
            // explicit parameter always wins over a restored history.
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            } else {
                webView.loadUrl(getString(R.string.Html160044_webview_content));
            }
        }

        // The same call is repeated in onDelayedAdLoad, which fills the same layout later.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // webView can already be null here after onRenderProcessGone destroyed it.
        if (webView != null) {
            // Pairs with restoreState in onCreate, so the back/forward history survives
            // recreation.
            webView.saveState(outState);
        }
    }

    //Method to add our xml menu to the top bar, using the menu inflater
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // Kept so startRefreshing and onPageFinished can swap the item's action view between the
        // progress layout and the plain icon.
        refreshItem = menu.findItem(R.id.refresh);
        // A load may have started before the menu existed, so the spinner is applied now.
        if (this.loading) {
            startRefreshing();
        }
        return super.onCreateOptionsMenu(menu);
    }

    //Detect clicks on specific menu items
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.refresh:
                // webView is null after the renderer has died, and the refresh item then does
                // nothing.
                if (webView != null) {
                    // currentUrl is null until the first non-blank page has started loading, so
                    // the code falls back to reload() in that case.
                    String reloadUrl = currentUrl;
                    if (reloadUrl != null)
                        webView.loadUrl(reloadUrl);
                    else webView.reload();
                }
                return true;
        }

        return super.onOptionsItemSelected(item);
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
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Forwards the lifecycle call to the WebView by reflection, and a missing method is
        // silently skipped.
        invokeWebViewMethod("onPause");
        // Cookie syncing stops while paused and restarts in onResume.
        CookieSyncManager.getInstance().stopSync();
        this.resumed = false;
    }

    @Override
    public void onResume() {
        super.onResume();

        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        this.resumed = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Replaces the refresh icon with the progress layout. Before the menu is inflated refreshItem
     * is null and this call does nothing.
     */
    protected final void startRefreshing() {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
    }

    /**
     * Holds the WebView's geolocation answer while a runtime permission request is in flight. Both
     * fields are cleared once onRequestPermissionsResult answers it.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    /**
     * Fine and coarse location are requested together, and a prompt is granted only if both are
     * granted.
     */
    private static String[] locationPermissions = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1 with a parked callback is handled here, and every other result goes
        // to the superclass.
        if (requestCode == 1 && this.pendingGeoCallback != null && this.pendingGeoOrigin != null) {
            // The result is true only if the array is non-empty and every entry is granted. For
            // example, [GRANTED, DENIED] gives false, and an empty array, which arrives when the
            // request is interrupted, also gives false.
            boolean result = grantResults.length > 0;
            if (grantResults.length > 0) {
                for (int r : grantResults) {
                    if (r != PackageManager.PERMISSION_GRANTED) {
                        result = false;
                        break;
                    }
                }
            }

            // The third argument false means the WebView does not retain the decision, so the
            // origin is asked again next time.
            this.pendingGeoCallback.invoke(pendingGeoOrigin, result, false);
            this.pendingGeoCallback = null;
            this.pendingGeoOrigin = null;
        } else super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
    }

    /**
     * Looks up a public no-argument WebView method by name and calls it. Any reflection failure is
     * swallowed, so an unknown name is a no-op.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                final Method method = WebView.class.getMethod(methodName);
                method.invoke(webView);
            } catch (NoSuchMethodException e) {
                // do nothing
            } catch (IllegalAccessException e) {
                // do nothing
            } catch (InvocationTargetException e) {
                // do nothing
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key first walks the WebView's history. Only when there is no history, or
        // webView is null, does it reach the activity.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    //WebViewClient for web content
    final class HtmlWebViewClient extends WebViewClient {
        /**
         * Remembers the last URL that was handed off or allowed to load. When about:blank is
         * requested later, this value is re-dispatched or reloaded. It starts as an empty string.
         */
        String lastUrl = "";

        @TargetApi(Build.VERSION_CODES.O)
        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // After the renderer dies, the WebView is destroyed and the field is nulled, which is
            // why later uses check for null. Returning true reports the crash as handled, so the
            // framework does not end the app's process.
            if (webView != null) {
                webView.destroy();
                webView = null;
            }

            return true;
        }

        // Show a dialog box explaining that the resource cannot be loaded.
        // Prompt the user for a retry.
        private void showOfflineDialog(final WebView view, final String failingUrl) {
            // Only a failure of the current page triggers this, so errors on other URLs, such as
            // subresources, are ignored.
            if (currentUrl != null && currentUrl.equals(failingUrl)) {
                // Stop the WebView from trying to load the bad url
                view.loadUrl("about:blank");
                // The blank page is loaded before this check, so the failed page is cleared even
                // when no dialog can be shown.
                if (!resumed || isFinishing()) return;

                android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(Html160044.this);
                dialogBuilder.setTitle("No Internet connection");
                dialogBuilder.setMessage("Please check your connection and try again.");
                dialogBuilder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (currentUrl != null) {
                            // onPageStarted ignores about:blank, so currentUrl still holds the
                            // failed URL when Retry is pressed.
                            view.loadUrl(currentUrl);
                        }
                    }
                });
                dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                android.support.v7.app.AlertDialog dialog = dialogBuilder.create();
                dialog.show();
            }
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // The request-based overload, used from API 24, delegates to the same scheme dispatch
            // as the string overload.
            return handleUrlScheme(view, request.getUrl());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // A null or empty URL is recorded in lastUrl and the load is blocked by returning
            // true.
            if (url != null && !url.equals("")) {
                Uri uri = Uri.parse(url);
                return handleUrlScheme(view, uri);

            } else {
                lastUrl = url;
            }

            return true;
        }

        /**
         * Returns whether an activity started. Any exception is caught, and errorId 0 suppresses
         * the toast.
         */
        private boolean startIntentOrToast(String intentType, Uri intentData, int errorId) {
            lastUrl = intentData.toString();

            try {
                Intent intent = new Intent(intentType, intentData);
                startActivity(intent);

                return true;
            } catch (Exception e) {
                if (errorId != 0) {
                    Toast.makeText(getApplicationContext(), errorId, Toast.LENGTH_SHORT).show();
                }
            }

            return false;
        }

        /**
         * Builds the intent through IntentHelper.createIntent with the title passed in, and shows
         * a fixed toast when starting it throws.
         */
        private boolean startIntentWithChooser(Uri intentData, String intentTitle) {
            lastUrl = intentData.toString();

            try {
                Intent intent = IntentHelper.createIntent(intentData, intentTitle);
                startActivity(intent);

                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }

            return false;
        }

        /**
         * Tests run in a fixed order: app URIs, then specific schemes, then external-link mode,
         * then the webkit asset folder and about:blank, and finally everything else. A true result
         * means the WebView does not load the URI itself.
         */
        private boolean handleUrlScheme(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String uriString = uri.toString();

            if (UrlUtils.isAppUri(uri)) {
                if (!IntentHelper.openUri(Html160044.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }

                lastUrl = uri.toString();
                return true;

            } else if ("tel".equals(scheme)) {
                // tel URIs are normalized before preparation and then opened with ACTION_DIAL,
                // which shows the dialer without placing the call.
                uri = IntentBuilder.prepareUri(UrlUtils.normalizePhoneUri(uri), 5432);

                startIntentOrToast(Intent.ACTION_DIAL, uri, R.string.dialer_not_available);
                return true;

            } else if (!externalLinks && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                // Handled here only when externalLinks is false, and the opened chooser is titled
                // with the scheme name.
                uri = IntentBuilder.prepareUri(uri, 5432);

                startIntentWithChooser(uri, scheme);
                return true;

            } else if ("mailto".equals(scheme)) {
                uri = IntentBuilder.prepareUri(uri, 5418);

                startIntentOrToast(Intent.ACTION_VIEW, uri, R.string.no_email_clients_configured);
                return true;

            } else if ("geo".equals(scheme)) {
                uri = IntentBuilder.prepareUri(uri, 5418);

                startIntentOrToast(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_map_location);
                return true;

            } else if ("market".equals(scheme)) {
                uri = IntentBuilder.prepareUri(uri, 5432);

                startIntentOrToast(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_market_link);
                return true;

            } else if ("vnd.youtube".equals(scheme)) {
                uri = IntentBuilder.prepareUri(uri, 5383);

                startIntentOrToast(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_url);
                return true;

            } else if (externalLinks) {

                // Even in external mode, URIs that UrlUtils says belong in the WebView are loaded
                // there.
                if (UrlUtils.shouldLoadInWebView(uri)) {
                    lastUrl = uriString;
                    return false;
                }

                //Try to open the address outside the app
                String parseableUrl = null;
                Uri parseableUri = null;

                try {
                    // If toExternalUri or the conversion to a string throws, the catch below drops
                    // through to the error toasts. A missing app only shows a toast and still
                    // returns true.
                    parseableUri = IntentBuilder.toExternalUri(uri);

                    parseableUrl = parseableUri.toString();
                    try {
                        IntentHelper.openUrl(view.getContext(), parseableUrl);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = parseableUrl;

                    return true;

                } catch (Exception e) {
                    // do nothing
                }

                //Opening failed, so display an error message.
                if (UrlUtils.shouldLoadInWebView(uri)) {
                    // Three toasts cover the failure case. The first applies when the URI belongs
                    // in the WebView, the second when a converted URI exists, and the third
                    // otherwise. lastUrl follows whichever form was shown.
                    Toast.makeText(getApplicationContext()
                            , getString(R.string.failed_to_open_url, UrlUtils.formatForDisplay(UrlUtils.getDisplayUrl(uri)))
                            , Toast.LENGTH_SHORT).show();

                    lastUrl = uriString;

                } else if (parseableUri != null) {
                    Toast.makeText(getApplicationContext()
                            , getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(parseableUri))
                            , Toast.LENGTH_SHORT).show();

                    lastUrl = parseableUrl;

                } else {
                    Toast.makeText(getApplicationContext()
                            , getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri))
                            , Toast.LENGTH_SHORT).show();

                    lastUrl = uriString;
                }

                return true;

            } else if ("file:///android_asset/webkit/".equals(uriString)) {
                //Do not intercept loads from the webkit asset folder
                return false;

            } else if ("about:blank".equalsIgnoreCase(uriString)) {
                // A blank-page request resumes from lastUrl. For example, if lastUrl is "tel:123",
                // its scheme is in the list below, so it is dispatched to the dialer again. Any
                // other value is loaded back into the WebView.
                Uri finalUri = Uri.parse(lastUrl);
                boolean callback = false;

                if (finalUri != null) {
                    String finalScheme = finalUri.getScheme();

                    callback = "mivorio".equals(finalScheme) ||
                            "tel".equals(finalScheme) ||
                            "mailto".equals(finalScheme) ||
                            "geo".equals(finalScheme) ||
                            "market".equals(finalScheme) ||
                            "vnd.youtube".equals(finalScheme) ||
                            "sms".equals(finalScheme) ||
                            "smsto".equals(finalScheme);
                }

                if (callback) {
                    handleUrlScheme(view, finalUri);
                } else {
                    view.loadUrl(lastUrl);
                }

                return true;

            } else {
                lastUrl = uriString;
                return false;
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is excluded so that currentUrl keeps the real page for refresh and
            // retry.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }

            // Sets the loading flag before the spinner, so a menu created mid-load shows the
            // spinner too.
            loading = true;
            startRefreshing();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            loading = false;

            // Clearing the action view brings the plain refresh icon back.
            if (refreshItem != null)
                android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);

            // Cookies are flushed to storage after every finished page.
            CookieSyncManager.getInstance().sync();

            // Clearing the back/forward list after the blank page means onKeyDown finds no
            // history, and the back key leaves the activity.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();

            // Both error overloads pass the failing URL to showOfflineDialog, which acts only if
            // it matches currentUrl.
            showOfflineDialog(view, request.getUrl().toString());
        }

        @Override
        public void onReceivedError(final WebView view, int errorCode, String description, final String failingUrl) {
            // The older overload, used below API 23, funnels into the same dialog.
            showOfflineDialog(view, failingUrl);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }
    }

    //Extended WebChromeClient to allow for webview actions
    final class HtmlChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size. For example, an estimate of 5 MB raises the quota
            // to 10 MB.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // When geolocation is off, every prompt is denied at the else branch without asking
            // the user.
            if (geolocationEnabled) {
                if (ContextCompat.checkSelfPermission(Html160044.this, Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(Html160044.this, Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED) {
                    // With both permissions already held, the origin is allowed immediately
                    // without being retained.
                    callback.invoke(origin, true, false);
                } else {
                    // The callback is parked before asking, because the answer arrives later in
                    // onRequestPermissionsResult or in the dialog listeners.
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;

                    // If the system advises a rationale for either permission, a dialog explains
                    // it first. OK then requests the permissions, while Cancel or dismissing the
                    // dialog denies the origin.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html160044.this, Manifest.permission.ACCESS_FINE_LOCATION)
                            || ActivityCompat.shouldShowRequestPermissionRationale(Html160044.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        String messageText = getString(R.string.location_permission_request);

                        DialogInterface.OnClickListener positiveButtonListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the same request code 1 that
                                        // onRequestPermissionsResult checks.
                                        ActivityCompat.requestPermissions(Html160044.this, locationPermissions, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Cancel denies directly. No permission request is made,
                                        // so onRequestPermissionsResult is never reached.
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                }
                            }
                        };

                        // Use the compatibility Alert dialog rather than the API-AlertDialog
                        android.support.v7.app.AlertDialog.Builder alertDialog = new android.support.v7.app.AlertDialog.Builder(Html160044.this);
                        alertDialog.setMessage(messageText);
                        alertDialog.setPositiveButton(android.R.string.ok, positiveButtonListener);
                        alertDialog.setNegativeButton(android.R.string.cancel, positiveButtonListener);
                        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Backing out of the dialog also denies the origin.
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        });
                        alertDialog.create().show();
                    } else {
                        // When no rationale is needed, the permissions are requested straight
                        // away.
                        ActivityCompat.requestPermissions(Html160044.this, locationPermissions, 1);
                    }
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }
    }
}
