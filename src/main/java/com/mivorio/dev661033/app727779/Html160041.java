/*
 * Hosts a WebView that shows either a bundled HTML page chosen by an intent extra, a restored
 * session, or a default start URL. Link taps go through PageClient.handleUrl, which sends special
 * schemes (phone, SMS, mail, maps, store, video) to other apps by intent and lets other URLs load
 * in place. ChromeClient answers geolocation prompts by requesting runtime location permission;
 * the pending callback and origin are held in fields until onRequestPermissionsResult or a dialog
 * button answers them. Page start and finish toggle a spinner on the refresh menu item, and a
 * failed main-page load swaps in about:blank and offers a retry dialog. The lifecycle methods
 * pause and resume the WebView and cookie syncing, and track whether the activity is in the
 * foreground.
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

public class Html160041 extends MivorioActivity
{
    /**
     * -1 means not yet resolved; onCreate fills it from ShareUtils only while it still holds -1.
     */
    int themeId = -1;

	WebView webView;

	private int pendingCode = -1;

	/**
	 * When true, URLs that UrlUtils.shouldLoadInWebView rejects are sent to an external browser,
	 * and sms/smsto links take that external path instead of launchIntentWithScheme.
	 */
	private boolean useExternalHandler = false;

    /**
     * True from onPageStarted to onPageFinished; onCreateOptionsMenu reads it so the spinner
     * appears even if the menu is built while a page is already loading.
     */
    private boolean pageLoading = false;

    /**
     * When false, ChromeClient denies every geolocation prompt at once and onCreate leaves
     * geolocation off in the settings.
     */
    private boolean geolocationEnabled = false;

    /**
     * Drives the zoom and viewport settings applied in onCreate.
     */
    private boolean zoomEnabled = true;

    /**
     * True between onResume and onPause; handleLoadError shows no dialog while it is false.
     */
    private boolean isResumed;

    /**
     * Null until onCreateOptionsMenu runs, so each use checks it first.
     */
    MenuItem refreshItem;

    /**
     * Pending geolocation answer, stored because the permission result arrives later; a second
     * prompt before the answer replaces both fields.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;
    /**
     * Last non-blank URL a page load started on; used by refresh, by the retry button, and to tell
     * a main-page failure from other failures.
     */
    private String currentUrl;

    final class ChromeClient extends WebChromeClient
	{
        @Override
        public void onExceededDatabaseQuota(String origin,
                                            String databaseIdentifier,
                                            long quota,
                                            long estimatedDatabaseSize,
                                            long totalQuota,
                                            WebStorage.QuotaUpdater quotaUpdater)
        {
            // Grants double the estimated size, whatever the current or total quota; an estimate
            // of 5 MB yields a 10 MB quota.
            quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // The final false argument stops the WebView from remembering the decision, so the
            // next prompt asks again.
            if (!geolocationEnabled) {
                callback.invoke(origin, false, false);
                return;
            }

            boolean fineGrantedNow = android.support.v4.content.ContextCompat.checkSelfPermission(Html160041.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            boolean coarseGrantedNow = android.support.v4.content.ContextCompat.checkSelfPermission(Html160041.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            // Both permissions must already be held; otherwise the request flow below runs.
            if (fineGrantedNow && coarseGrantedNow) {
                callback.invoke(origin, true, false);
            } else {
                // Kept in fields because the answer comes back asynchronously through
                // onRequestPermissionsResult or the dialog listeners.
                geoCallback = callback;
                geoOrigin = origin;

                boolean doAskRequest = true;
                // Check if the user has denied it in the past
                if (ActivityCompat.shouldShowRequestPermissionRationale(Html160041.this, Manifest.permission.ACCESS_FINE_LOCATION)
                        || ActivityCompat.shouldShowRequestPermissionRationale(Html160041.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    String message = getString(R.string.location_permission_request);

                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    geoCallback.invoke(geoOrigin, false, false);
                                    break;
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Request code 1 is the only code onRequestPermissionsResult
                                    // treats as a geolocation answer.
                                    ActivityCompat.requestPermissions(Html160041.this, locationPermissions, 1);
                                    return;
                            }
                        }
                    };

                    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            geoCallback.invoke(geoOrigin, false, false);
                        }
                    };

                    new android.support.v7.app.AlertDialog.Builder(Html160041.this)
                            .setMessage(message)
                            .setPositiveButton(android.R.string.ok, listener)
                            .setNegativeButton(android.R.string.cancel, listener)
                            .setOnCancelListener(cancelListener)
                            .create().show();
                    // The dialog now decides whether to request, so the direct request below is
                    // skipped.
                    doAskRequest = false;
                }

                if (doAskRequest) {
                    ActivityCompat.requestPermissions(Html160041.this, locationPermissions, 1);
                }
            }
        }
	}

    /**
     * Tracks page state for the refresh spinner and decides, per navigation, whether the WebView
     * loads a URL or another app receives it.
     */
    final class PageClient extends WebViewClient
    {
    	/**
    	 * Last URL handled; an about:blank navigation replays it.
    	 */
    	String lastUrl = "";

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Destroys the dead view and nulls the field; the back key, refresh, state saving and
            // pause/resume paths check for null and then do nothing.
            if (webView != null) {
                webView.destroy();
                webView = null;
            }

            // The Chrome process was either terminated by the system or crashed.
            // Returning true here prevents the host app from crashing.
            return true;
        }

        /**
         * Acts only when the failing URL equals currentUrl, so a failed image or script on another
         * URL leaves the page alone. The page is replaced by about:blank, and since onPageStarted
         * skips about:blank, currentUrl still holds the failed URL for Retry.
         */
        private void handleLoadError(final WebView view, String failingUrl) {
            if (currentUrl != null && currentUrl.equals(failingUrl)) {
                view.loadUrl("about:blank");
                // The placeholder page is still loaded, but the dialog is not shown over an
                // activity that is paused or closing.
                if (!isResumed || isFinishing())
                    return;

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html160041.this);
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

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Skipping about:blank keeps the error placeholder from overwriting the URL that
            // refresh and Retry reload.
            if (!url.equals("about:blank"))
                currentUrl = url;
            pageLoading = true;
            animateRefreshItem();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            pageLoading = false;
            // Removing the action view restores the normal refresh icon.
            if (refreshItem != null)
                android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);

            // Flushes cookies to storage after each finished page.
            CookieSyncManager.getInstance().sync();

            // Clearing history after the placeholder loads means canGoBack is false, so the back
            // key falls through to the default handling.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        /**
         * Older-API error callback; feeds the shared handler with the failing URL.
         */
        @SuppressWarnings("deprecation")
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            handleLoadError(view, failingUrl);
        }

        /**
         * Newer callback, also reported for subresources; handleLoadError's URL comparison keeps
         * those from blanking the page.
         */
        @TargetApi(24)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            handleLoadError(view, request.getUrl().toString());
        }

        @SuppressWarnings("deprecation")
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @SuppressWarnings("deprecation")
        @Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            // Non-empty URLs are routed through handleUrl; a null or empty one is recorded and
            // cancelled by returning true.
            if (url != null && !url.equals(""))
                return handleUrl(view, Uri.parse(url));

            lastUrl = url;
            return true;
        }

        @TargetApi(24)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Same routing as the string overload, using the request's URI.
            return handleUrl(view, request.getUrl());
        }

        /**
         * Records the URI first so an about:blank navigation can replay it. Any launch exception
         * yields false and a toast, unless reportedErrorId is 0. The callers in handleUrl ignore
         * the result and return true either way.
         */
        private boolean launchIntentAction(String intentAction, Uri data, int reportedErrorId) {
            lastUrl = data.toString();

        	try {
				Intent intent = new Intent(intentAction, data);
                startActivity(intent);
			} catch (Exception e) {
                if (reportedErrorId != 0) {
                    Toast.makeText(getApplicationContext(), reportedErrorId, Toast.LENGTH_SHORT).show();
                }
				return false;
			}
        	
        	return true;
        }

        /**
         * Like launchIntentAction, but IntentHelper builds the intent from the URI and scheme, and
         * a failure always shows the same toast.
         */
        private boolean launchIntentWithScheme(Uri data, String scheme) {
            lastUrl = data.toString();

            try {
                Intent intent = IntentHelper.createIntent(data, scheme);
                startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }

            return true;
        }

        private boolean handleUrl(WebView view, final Uri uri) {
            String urlScheme = uri.getScheme();
            final String urlString = uri.toString();

            // App URIs are opened by IntentHelper and never loaded in the WebView; a failure shows
            // the URI's display form in a toast.
            if (UrlUtils.isAppUri(uri)) {
                if (!IntentHelper.openUri(Html160041.this, uri))
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();

                lastUrl = uri.toString();
                return true;
            }

            if ("tel".equals(urlScheme)) {
                // The number is normalized before dialing; ACTION_DIAL opens the dialer without
                // placing the call.
                launchIntentAction(Intent.ACTION_DIAL, IntentBuilder.prepareUri(UrlUtils.normalizePhoneUri(uri), 5432), R.string.dialer_not_available);

                return true;
            } else if (!useExternalHandler && ("sms".equals(urlScheme) || "smsto".equals(urlScheme))) {
                launchIntentWithScheme(IntentBuilder.prepareUri(uri, 5432), urlScheme);

                return true;
            } else if ("mailto".equals(urlScheme)) {
                launchIntentAction(Intent.ACTION_VIEW, IntentBuilder.prepareUri(uri, 5418), R.string.no_email_clients_configured);

                return true;
            } else if ("geo".equals(urlScheme)) {
                launchIntentAction(Intent.ACTION_VIEW, IntentBuilder.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);

                return true;
            } else if ("market".equals(urlScheme)) {
                launchIntentAction(Intent.ACTION_VIEW, IntentBuilder.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);

                return true;
            } else if ("vnd.youtube".equals(urlScheme)) {
                launchIntentAction(Intent.ACTION_VIEW, IntentBuilder.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);

                return true;
            } else if (useExternalHandler) {
                Uri externalUri = null;
                String externalUrl = null;

                try {
                    if (UrlUtils.shouldLoadInWebView(uri)) {
                        lastUrl = urlString;
                        return false;
                    }

                    externalUri = IntentBuilder.toExternalUri(uri);
                    externalUrl = externalUri.toString();

                    try {
                        // A missing browser only shows a toast; the URL still counts as handled.
                        IntentHelper.openInBrowser(view.getContext(), externalUrl);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }

                    lastUrl = externalUrl;
                    return true;
                } catch (Exception e) {
                }

                // If we get here, either we could not create an Intent for the URL, or we got an exception when launching it
                if (UrlUtils.shouldLoadInWebView(uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.formatForDisplay(UrlUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                    lastUrl = urlString;
                } else if (externalUri != null) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(externalUri)), Toast.LENGTH_SHORT).show();
                    lastUrl = externalUrl;
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                    lastUrl = urlString;
                }

                return true;
            } else {
                // This asset page loads in place and leaves lastUrl unchanged.
                if ("file:///android_asset/webkit/".equals(urlString)) {
                    return false;
                } else if ("about:blank".equalsIgnoreCase(urlString)) {
                    // Go back to the last URL, handling it again if it used one of the special schemes
                    Uri orgUri = Uri.parse(lastUrl);
                    boolean specialScheme = false;
                    if (orgUri != null) {
                        String orgScheme = orgUri.getScheme();
                        specialScheme = "mivorio".equals(orgScheme) || "tel".equals(orgScheme) || "mailto".equals(orgScheme)
                                || "geo".equals(orgScheme) || "market".equals(orgScheme) || "vnd.youtube".equals(orgScheme)
                                || "sms".equals(orgScheme) || "smsto".equals(orgScheme);
                    }
                    if (specialScheme) {
                        handleUrl(view, orgUri);
                    } else {
                        view.loadUrl(lastUrl);
                    }

                    return true;
                }

                // Ordinary URLs are remembered and left for the WebView to load itself.
                lastUrl = urlString;
                return false;
            }
        }
	}

    /**
     * Both location permissions are requested together under request code 1.
     */
    private static String[] locationPermissions = new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION};

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results for other codes, or when no prompt is pending, go to the superclass.
        if (requestCode != 1 || geoCallback == null || geoOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // Every entry must be granted; an empty array, as when the request is interrupted, counts
        // as denied. For [GRANTED, DENIED] the origin is denied.
        boolean allGranted = true;
        if (grantResults.length > 0) {
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
            }
        } else {
            allGranted = false;
        }

        // Answers the stored prompt without retaining the decision, then clears the fields so the
        // callback is used only once.
        geoCallback.invoke(geoOrigin, allGranted, false);
        geoCallback = null;
        geoOrigin = null;
    }

    /**
     * Swaps the refresh icon for a progress layout until onPageFinished clears it.
     */
    protected final void animateRefreshItem() {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // The back key walks the WebView's history first; with no history, default handling takes
	    // over.
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
	        webView.goBack();
	        return true;
	    }


	    return super.onKeyDown(keyCode, event);
	}

    /**
     * Shared by all instances of this activity.
     */
    private static MivorioActivity.ParentChecker parentHelper = new MivorioActivity.ParentChecker();

    protected boolean isParentReachable() {
        // Delegates to the shared checker with a fixed key.
        return parentHelper.isReachable(this, "material");
    }

    public String[] getParentClassNamesArray() {
        // Parent class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html160041_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    @SuppressLint("SetJavaScriptEnabled")
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Clients and settings are all set before any URL loads, so the first navigation already
        // passes through PageClient and ChromeClient.
        super.onCreate(savedInstanceState);

        if (themeId == -1)
            themeId = ShareUtils.getThemeId(this);

        setToolbarTitle(R.string.Html160041_activity_title);

		// Must run before the CookieSyncManager.getInstance calls in onPageFinished, onPause and
		// onResume, which throw if no instance exists.
		CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);

        webView.setWebChromeClient(new ChromeClient());

        if (geolocationEnabled)
            webView.getSettings().setGeolocationEnabled(true);

        webView.setWebViewClient(new PageClient());

        // Pages may run JavaScript and open windows without a user gesture.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically (true);

        webView.getSettings().setLightTouchEnabled(true);

		// Web databases live in the app's own databases directory, and DOM storage is on.
		webView.getSettings().setDatabaseEnabled(true);
		String databasePath = "/data/data/" + getPackageName() + "/databases/";
		webView.getSettings().setDatabasePath(databasePath);
		webView.getSettings().setDomStorageEnabled(true);
		
        // These calls exist only from API 21: mixed content is allowed in compatibility mode and
        // third-party cookies are accepted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // Pinch zoom works without the on-screen buttons; overview mode with a wide viewport fits
        // pages to the screen width.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // A download goes to an app that can view its MIME type, then to a browser; if neither
        // exists, a toast is shown.
        webView.setDownloadListener(new DownloadListener() {

            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {

                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    try {
                        IntentHelper.openInBrowser(webView.getContext(), url);
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // The page extra takes precedence over saved state, so recreating the activity with the
        // same intent reloads the asset page instead of restoring the session.
        Intent intent = getIntent();
        String bucketPage = "";

        if (intent != null) {
            bucketPage = intent.getStringExtra("com.mivorio.dev661033.app727779.NAVIGATION_PAGE");
        }

        if (bucketPage != null && !bucketPage.equals("")) {
            String url = "file:///android_asset/Html160041" + bucketPage;
            webView.loadUrl(url);
        } else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Html160041_webview_content));
        }

        // Fills the content ad slot; onDelayedAdLoad repeats the same call.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @SuppressLint("NewApi")
	@Override
    public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (webView != null) {
            // Saved history lets onCreate restore the session when no page extra is present.
            webView.saveState(outState);
		}
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);

        // Captured for the spinner; if a load is already running, the spinner starts at once.
        refreshItem = menu.findItem(R.id.refresh);

        if (pageLoading) {
            animateRefreshItem();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.refresh) {
        	if (webView != null) {
                // Reloads currentUrl rather than calling reload, because after an error the
                // WebView shows about:blank and reload would only reload the placeholder; reload
                // is used when no page has started yet.
                if (currentUrl != null)
                    webView.loadUrl(currentUrl);
        		else
        			webView.reload();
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
    public void onPause() {
        super.onPause();
        // Pauses the WebView, stops cookie syncing and marks the activity as not in the
        // foreground, so handleLoadError will not show its dialog.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        isResumed = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Mirrors onPause in reverse: the WebView resumes, syncing restarts and dialogs are
        // allowed again.
        invokeWebViewMethod("onResume");

        CookieSyncManager.getInstance().startSync();
        isResumed = true;
    }

    // Calls a no-argument WebView method by name, ignoring failures
    private void invokeWebViewMethod(String methodName) {
        // A null WebView, as after renderer loss, makes this a no-op; getMethod finds only public
        // methods.
        if (webView != null) {
            try {
                java.lang.reflect.Method method = WebView.class.getMethod(methodName);
                method.invoke(webView);
            } catch (NoSuchMethodException e) { } catch (IllegalAccessException e) { } catch (InvocationTargetException e) { }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content ad again after the superclass's delayed-load handling.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
}
