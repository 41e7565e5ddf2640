/*
 * Hosts a WebView that shows either a bundled asset page named by an intent extra, a restored
 * session, or a default URL from resources, and routes each link either into the WebView or out to
 * other apps. ChromeClient handles database quota and location prompts, passing pending permission
 * requests to onRequestPermissionsResult through two shared fields. UrlHandlingClient tracks the
 * current page in reloadUrl and the last handled link in lastUrl; the refresh menu, the connection
 * error dialog and the about:blank recovery path all read these. Lifecycle callbacks pause and
 * resume the WebView and cookie syncing.
 */
package com.mivorio.dev661033.app727779;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Dialog;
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

public class Html160047 extends MivorioActivity {

	/**
	 * -1 marks the theme as not yet looked up; onCreate fills it in once from ShareUtils.
	 */
	int themeResId = -1;

    /**
     * Static, so a single helper is shared by every instance of this activity; isParentReachable
     * delegates to it.
     */
    private static MivorioActivity.ActivityHelper navigationChecker = new MivorioActivity.ActivityHelper();

    @Override
    protected boolean isParentReachable() {
        return navigationChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string array resource rather than from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html160047_activity_title);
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

    WebView webView;
    MenuItem refreshItem;
    /**
     * URL of the last page that started loading, other than about:blank; refresh and the error
     * dialog's Retry both reload it.
     */
    private String reloadUrl;
    /**
     * True only between onResume and onPause; the connection error dialog is shown only while it
     * is true.
     */
    private boolean isResumed;
    private int lastIndex = -1;
    /**
     * When true, handleUrl sends most links to an external browser and skips the sms branch.
     */
    private boolean useCustomUrlHandling = false;
    /**
     * Set in onPageStarted and cleared in onPageFinished, so a menu built in the middle of a load
     * can still show the progress view.
     */
    private boolean isLoading = false;
    /**
     * When false, geolocation is not enabled in the WebView settings and every location prompt is
     * denied.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives five WebView settings at once: built-in zoom, zoom support, overview mode and wide
     * viewport.
     */
    private boolean zoomEnabled = true;
	/**
	 * Requested together under request code 1, which onRequestPermissionsResult matches.
	 */
	private static String[] locationPermissions = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Looks the theme up only while the sentinel is still -1.
        if (themeResId == -1) {
            themeResId = ShareUtils.getThemeId(this);
        }
        setToolbarTitle(R.string.Html160047_activity_title);

        // CookieSyncManager.getInstance is used later in onPause, onResume and onPageFinished, so
        // the instance is created here before any of them run.
        CookieSyncManager.createInstance(this);


        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeClient());
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}

        // Link clicks, page start and finish, and load errors are all routed through
        // UrlHandlingClient.
        webView.setWebViewClient(new UrlHandlingClient());

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // The database path is built from the package name, so a package "a.b" stores databases
        // under /data/data/a.b/databases/.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // Mixed content mode and third-party cookies exist only from API 21, so they are set only
        // there.
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (android.os.Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // With zoom enabled, pinch zoom works while the on-screen zoom buttons stay hidden.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);

        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);



        // A download is first offered to an app that handles its MIME type, then to a browser, and
        // only if both fail is a toast shown.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
                                        long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException ex) {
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
        if (intent != null) {
            page = intent.getStringExtra("com.mivorio.dev661033.app727779.NAVIGATION_PAGE");
        }

        // A non-empty page extra takes priority over any saved state; null or "" falls through to
        // the restore or default path.
        if (page != null && !page.equals("")) {
            String url = "file:///android_asset/Html160047".concat(String.valueOf(page));

            webView.loadUrl(url);

        } else {
            if (savedInstanceState != null) {
                // Restores the history saved by onSaveInstanceState, so a recreated activity does
                // not reload the default URL.
                webView.restoreState(savedInstanceState);
            } else {
                webView.loadUrl(getString(R.string.Html160047_webview_content));
            }
        }

        // Add content ads
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The same content ad layout is filled again later by onDelayedAdLoad.
        AdManager.loadAds(this, contentAdLayout, AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The WebView can be null here after onRenderProcessGone has destroyed it, hence the
        // check.
        super.onSaveInstanceState(outState);
        if (webView != null) {
            webView.saveState(outState);
        }
    }

	@Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only code 1 with a stored callback and origin is handled here; any other result goes to
		// the superclass.
		if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {
            // An empty result array, as from a cancelled request, counts as denied; otherwise
            // every entry must be granted, so [GRANTED, DENIED] gives false.
            boolean allGranted = false;
			if (grantResults.length > 0) {
				allGranted = true;
                for (int grantResult : grantResults) {
					if (grantResult != PackageManager.PERMISSION_GRANTED) {
						allGranted = false;
						break;
					}
				}
			}
			// Answers the stored prompt with retain set to false, so the page is asked again next
			// time, then clears both fields so a later result cannot answer it twice.
			pendingGeoCallback.invoke(pendingGeoOrigin, allGranted, false);
			pendingGeoCallback = null;
			pendingGeoOrigin = null;
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
    }

	/**
	 * Set by ChromeClient just before permissions are requested and read once the answer arrives,
	 * either in onRequestPermissionsResult or in the rationale dialog's listeners.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;

	/**
	 * Supplies the WebView's browser-level callbacks: it raises storage quota and decides location
	 * prompts against the runtime permissions.
	 */
	final class ChromeClient extends WebChromeClient {

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
                                            long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {

            // Grants twice the page's estimate, so an estimate of 5 MB becomes a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);

        }

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			if (geolocationEnabled) {
				// Both fine and coarse location must already be granted for the prompt to be
				// answered at once.
				if (ContextCompat.checkSelfPermission(Html160047.this, Manifest.permission.ACCESS_FINE_LOCATION)
						== PackageManager.PERMISSION_GRANTED
						&& ContextCompat.checkSelfPermission(Html160047.this, Manifest.permission.ACCESS_COARSE_LOCATION)
						== PackageManager.PERMISSION_GRANTED) {
					callback.invoke(origin, true, false);
				} else {
					// Stored before requesting because the permission answer arrives later in
					// onRequestPermissionsResult.
					pendingGeoCallback = callback;
					pendingGeoOrigin = origin;
					// If either permission needs an explanation, a dialog is shown first: OK goes
					// on to request the permissions, while Cancel or dismissing the dialog denies
					// the prompt.
					if (ActivityCompat.shouldShowRequestPermissionRationale(Html160047.this, Manifest.permission.ACCESS_FINE_LOCATION)
							|| ActivityCompat.shouldShowRequestPermissionRationale(Html160047.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
						String message = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener handler = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case Dialog.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Html160047.this, locationPermissions, 1);
									break;
								case Dialog.BUTTON_NEGATIVE:
									pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
									break;
								}
							}
						};
						DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
							}
						};
						new android.support.v7.app.AlertDialog.Builder(Html160047.this)
								.setMessage(message)
								.setPositiveButton(android.R.string.ok, handler)
								.setNegativeButton(android.R.string.cancel, handler)
								.setOnCancelListener(cancelHandler)
								.create()
								.show();
					} else {
						// No explanation needed, so the permissions are requested straight away.
						ActivityCompat.requestPermissions(Html160047.this, locationPermissions, 1);
					}
				}
			} else {
				// With geolocation off, each prompt is refused without asking the user.
				callback.invoke(origin, false, false);
            }
		}

    }

    /**
     * Shows the loading state on the refresh menu item.
     */
    protected final void startRefreshAnimation() {
        // refreshItem is null until the menu is built; onCreateOptionsMenu calls this again if a
        // load is still running by then.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Check if the key event was the Back button and if there's history
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
            // Back moves through WebView history first and reaches the default handling only when
            // there is none.
            webView.goBack();
            return true;
        }
        // If it wasn't the Back key or there's no web page history, bubble up
        // to the default system behavior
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

    /**
     * Specify the support menu items to be displayed
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        // The first page starts loading in onCreate, before the menu exists, so the progress view
        // is restored here if isLoading is still set.
        refreshItem = menu.findItem(R.id.refresh);
        if (isLoading) {
            startRefreshAnimation();
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Handle a user selection from the support menu
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
        case R.id.refresh :
            if (webView != null) {
                // reloadUrl is preferred because after an error the WebView shows about:blank, and
                // reload would only reload that blank page.
                if (reloadUrl != null) {
                    webView.loadUrl(reloadUrl);
                } else {
                    webView.reload();
                }
            }
            return true;
        default :
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pauses WebView work in the background; done after super.onPause and mirrored in
        // onResume.
        invokeWebViewMethod("onPause");

        CookieSyncManager.getInstance().stopSync();
        // Cleared so connection errors that arrive while paused load the blank page without
        // showing a dialog.
        isResumed = false;

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");

        // Resumes cookie syncing that onPause stopped.
        CookieSyncManager.getInstance().startSync();
        isResumed = true;

    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Fills the same content ad layout that onCreate used.
        AdManager.loadAds(this, contentAdLayout, AdConfig.AdPlacement.CONTENT);

    }

    /**
     * This attempts to invoke the pause or resume method of the webview via reflection. Pausing stops the webview
     * working in the background
     * 
     * @param methodName name of the WebView method to invoke
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                // Looks up a public no-argument WebView method by name; all three reflection
                // failures are swallowed, so the call is best effort and does nothing when the
                // WebView is null.
                Method method = WebView.class.getMethod(methodName);
                method.invoke(webView);
            } catch (NoSuchMethodException e) {
                // ignore
            } catch (IllegalAccessException e) {
                // ignore
            } catch (InvocationTargetException e) {
                // ignore
            }

        }

    }

    /**
     * A WebViewClient that will handle our custom urls
     * 
     */
    final class UrlHandlingClient extends WebViewClient {

        /**
         * Last URL handled by this client, set before any external launch; the about:blank branch
         * of handleUrl reads it to relaunch or reload. Starts as "".
         */
        String lastUrl = "";

        @TargetApi(Build.VERSION_CODES.O)
        @Override
        public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // The render process has crashed; clean up the now invalid WebView

            if (webView != null) {
                // The WebView is destroyed and the field nulled, which is why the other callers
                // check webView for null.
                webView.destroy();
                webView = null;
            }

            // Returning true tells the framework the crash was handled, so the app process is not
            // killed with the renderer.
            return true;
        }

        private void showConnectionError(final WebView view, final String message) {
            // Acts only when the failing URL is the current page; a failed sub-resource such as an
            // image has a different URL and is ignored.
            if (reloadUrl != null && reloadUrl.equals(message)) {
                // we have an error to display.
                view.loadUrl("about:blank");

                // The blank page is loaded regardless, but the dialog appears only while the
                // activity is resumed and not finishing.
                if (isResumed) {
                    if (!isFinishing()) {
                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html160047.this);
                        builder.setTitle("No Internet connection");
                        builder.setMessage("Please check your connection and try again.");
                        builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (reloadUrl != null) {
                                    // reloadUrl still holds the failed page because onPageStarted
                                    // does not store about:blank.
                                    view.loadUrl(reloadUrl);
                                }
                            }
                        });
                        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        android.support.v7.app.AlertDialog alertDialog = builder.create();
                        alertDialog.show();
                    }

                }
            }

        }

        @Override
        public final void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {

            // Skipping about:blank keeps reloadUrl pointing at the real page after the error path
            // loads the blank one.
            if (!url.equals("about:blank")) {
                reloadUrl = url;
            }

            isLoading = true;
            startRefreshAnimation();
        }

        @Override
        public final void onPageFinished(WebView view, String url) {

            isLoading = false;

            if (refreshItem != null) {
                // A null action view removes the progress indicator that startRefreshAnimation
                // set.
                android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
            }
            // Writes cookies from this load to storage now instead of waiting for the next sync.
            CookieSyncManager.getInstance().sync();

            // A blank page is loaded after a connection error. Clear the
            // history so the Back button does not return to it.
            if (url.equals("about:blank")) {
                // Clearing the history here means Back does not land on the blank page again.
                view.clearHistory();
            }

        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String url) {
            // Older overload: passes the failing URL so showConnectionError can compare it with
            // reloadUrl.
            showConnectionError(view, url);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            // Newer overload fires for sub-resource requests as well; the URL comparison in
            // showConnectionError filters those out.
            showConnectionError(view, request.getUrl().toString());
        }

        @Override
        public final void onLoadResource(WebView view, String url) {
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // The default returns null, so the WebView fetches each request itself.
            WebResourceResponse response = super.shouldInterceptRequest(view, url);
            return response;
        }

        /**
         * By overriding this method, we handle each link when the user clicks a link in a dynamic web page. This
         * enables us to intercept links and display them in the same WebView
         */
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty link is consumed, so nothing is loaded.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }

            Uri uri = Uri.parse(url);
            return handleUrl(view, uri);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // API 24 and later deliver the request object instead; both overloads share handleUrl.
            Uri uri = request.getUrl();
            return handleUrl(view, uri);
        }

        private boolean launchIntent(String action, Uri uri, int notFoundMessageResourceId) {
            // Recorded before launching so a later about:blank can dispatch this URI again.
            lastUrl = uri.toString();

            try {
                Intent i = new Intent(action, uri);
                startActivity(i);
            } catch (Exception ex) {
                // Any launch failure shows the given message unless its resource id is 0, and
                // returns false; callers here still report the link as handled.
                if (notFoundMessageResourceId != 0) {
                    Toast.makeText(getApplicationContext(), notFoundMessageResourceId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
            return true;
        }

        /**
         * Like launchIntent but uses a chooser intent from IntentHelper and always shows the
         * generic no-app message on failure.
         */
        private boolean launchWithChooser(Uri uri, String prompt) {
            lastUrl = uri.toString();

            try {
                Intent i = IntentHelper.createIntent(uri, prompt);
                startActivity(i);
            } catch (Exception ex) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
            return true;
        }

        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();

            // App URIs are opened through IntentHelper; a failure only shows a toast, and the link
            // is still consumed.
            if (UrlUtils.isAppUri(uri)) {
                if (!IntentHelper.openUri(Html160047.this, uri)) {
                    String linkText = getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri));
                    Toast.makeText(getApplicationContext(), linkText, Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // ACTION_DIAL opens the dialer with the normalized number filled in rather than
                // placing the call.
                launchIntent(Intent.ACTION_DIAL, IntentBuilder.prepareUri(
                        UrlUtils.normalizePhoneUri(uri), 5432),
                        R.string.dialer_not_available);
                return true;
            } else if (!useCustomUrlHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {

                // The scheme itself ("sms" or "smsto") is passed as the chooser prompt.
                launchWithChooser(
                    IntentBuilder.prepareUri(uri, 5432), scheme);
                return true;

            } else if ("mailto".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentBuilder.prepareUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentBuilder.prepareUri(uri, 5418),
                        R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentBuilder.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentBuilder.prepareUri(uri, 5383),
                        R.string.no_app_found_to_open_url);
                return true;
            } else if (useCustomUrlHandling) {

                // try to open the url outside the app, otherwise report the
                // failure and mark it handled
                Uri customerUri = null;
                try {
                    // Links that should stay in the app load in the WebView; all others are
                    // converted and sent to an external browser.
                    if (UrlUtils.shouldLoadInWebView(uri)) {
                        lastUrl = url;
                        return false;
                    }

                    customerUri = IntentBuilder.toExternalUri(uri);
                    String parsedUrl = customerUri.toString();

                    try {
                        IntentHelper.openInBrowser(view.getContext(), parsedUrl);
                    } catch (ActivityNotFoundException acEx) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT)
                                .show();
                    }
                    lastUrl = parsedUrl;
                    return true;

                } catch (Exception ex) {
                    // fall through and report the failure below
                }

                // Reached only when conversion or checking threw; the toast shows the converted
                // URI if conversion got that far, otherwise the original.
                if (UrlUtils.shouldLoadInWebView(uri)) {
                    String linkText = getString(R.string.failed_to_open_url, UrlUtils.formatForDisplay(UrlUtils.getDisplayUrl(uri)));
                    Toast.makeText(getApplicationContext(), linkText, Toast.LENGTH_SHORT).show();
                    lastUrl = url;

                } else {

                    if (customerUri != null) {
                        String linkText = getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(customerUri));
                        Toast.makeText(getApplicationContext(), linkText, Toast.LENGTH_SHORT).show();
                        lastUrl = customerUri.toString();
                    } else {
                        String linkText = getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri));
                        Toast.makeText(getApplicationContext(), linkText, Toast.LENGTH_SHORT).show();
                        lastUrl = url;
                    }
                }

                return true;

            } else if ("file:///android_asset/webkit/".equals(url)) {
                // We are handling this case directly
                return false;
            } else if ("about:blank".equalsIgnoreCase(url)) {

                // The webview can return here after an intent has been
                // launched, or after a connection error
                Uri lastRequestUri = Uri.parse(lastUrl);
                boolean wasRequestExternalUrl = false;
                if (lastRequestUri != null) {
                    String lastRequestScheme = lastRequestUri.getScheme();
                    // This list must name the same schemes as the external branches above, or a
                    // return from about:blank would load that link in the WebView instead.
                    wasRequestExternalUrl = "mivorio".equals(lastRequestScheme) || "tel".equals(lastRequestScheme)
                            || "mailto".equals(lastRequestScheme) || "geo".equals(lastRequestScheme)
                            || "market".equals(lastRequestScheme) || "vnd.youtube".equals(lastRequestScheme)
                            || "sms".equals(lastRequestScheme) || "smsto".equals(lastRequestScheme);
                }

                // Leaving about:blank after an external launch re-dispatches the last external URL
                // through handleUrl, which launches it again. Any other last URL is reloaded in
                // the WebView. This list must name the same schemes as the branches above, plus
                // "mivorio".
                if (wasRequestExternalUrl) {
                    // The relaunched URI matches an external branch, not this one, so this
                    // recursion goes only one level deep.
                    handleUrl(view, lastRequestUri);
                } else {
                    // Any other last URL, such as an ordinary web page, is loaded again in the
                    // WebView.
                    view.loadUrl(lastUrl);
                }

                return true;

            }

            // remember the last url the user visited
            lastUrl = url;
            // We are handling this URL inside the webview
            return false;
        }

    }

}
