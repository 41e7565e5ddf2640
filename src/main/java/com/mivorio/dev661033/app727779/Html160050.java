/*
 * Shows bundled HTML pages or a default URL in a WebView, and sets up JavaScript, storage, zoom
 * and cookies on it. Link taps go through UrlWebViewClient, which either lets the WebView load the
 * link or hands it to an external app according to its scheme. Geolocation prompts from
 * GeolocationChromeClient keep the WebView callback in geoCallback and geoOrigin until the runtime
 * permission result or the rationale dialog answers it. Page start and finish events update
 * currentUrl, pageLoading and the refresh spinner, and load errors on the current page replace it
 * with about:blank and offer a retry dialog.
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

import java.lang.reflect.InvocationTargetException;

public class Html160050 extends MivorioActivity {
	/**
	 * Requested together under request code 1; onRequestPermissionsResult reports the prompt as
	 * allowed only when every returned grant result is granted.
	 */
	private static String[] LOCATION_PERMISSIONS = { "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION" };

	WebView webView;

	MenuItem refreshMenuItem;

	/**
	 * Last non-blank URL whose load started; the refresh item and the retry dialog reload it, and
	 * handleLoadError compares it with the failing URL.
	 */
	private String currentUrl;

	/**
	 * -1 means not yet resolved; onCreate fills it from ShareUtils only while it is still -1.
	 */
	int themeId = -1;

	/**
	 * Static, so one helper is shared by every instance of this activity.
	 */
	private static MivorioActivity.ActivityHelper parentHelper = new MivorioActivity.ActivityHelper();

	private int pendingId = -1;

	/**
	 * While false, sms and smsto links go to launchIntentForScheme and ordinary links fall to the
	 * default branch of handleUrlLoading; while true, both reach the external-browser branch.
	 */
	private boolean externalAppHandling = false;
	private boolean pageLoading = false;
	/**
	 * Read both in onCreate and in the chrome client; while false, the WebView geolocation setting
	 * is left alone and every prompt is denied.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Drives the built-in zoom, zoom support, overview mode and wide viewport settings together.
	 */
	private boolean zoomEnabled = true;
	/**
	 * Set in onResume and cleared in onPause, so the error dialog is never shown while the
	 * activity is paused.
	 */
	private boolean isResumed;

	@Override
	protected boolean isParentReachable() {
		return parentHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "HTML Archive";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Html160050_activity_title);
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

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (themeId == -1) {
			themeId = ShareUtils.getThemeId(this);
		}

		setToolbarTitle(R.string.Html160050_activity_title);

		// The sync manager has to exist before getInstance() is called later in onPageFinished,
		// onPause and onResume.
		CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);

		webView.setWebChromeClient(new GeolocationChromeClient());
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}

		webView.setWebViewClient(new UrlWebViewClient());

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Keeps web databases under the app's private data directory for this package.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// On API 21 and later, mixed content uses compatibility mode and third-party cookies are
		// accepted for this WebView.
		if (android.os.Build.VERSION.SDK_INT >= 21) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if (android.os.Build.VERSION.SDK_INT > 7) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// Pinch zoom follows zoomEnabled, but the on-screen zoom buttons stay hidden.
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// Downloads are handed to another app with ACTION_VIEW and the reported MIME type; if none
		// accepts it the URL opens in a browser, and if that fails too a toast is shown.
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				Uri uri = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(uri, mimetype);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException ex) {
					try {
						IntentHelper.openInBrowser(webView.getContext(), url);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

		String navigationPage = "";
		Intent sourceIntent = getIntent();
		if (sourceIntent != null) {
			navigationPage = sourceIntent.getStringExtra("com.mivorio.dev661033.app727779.NAVIGATION_PAGE");
		}
		// getStringExtra returns null when the extra is absent, so null is checked before equals.
		if (navigationPage != null && !navigationPage.equals("")) {
			String path = "file:///android_asset/Html160050" + navigationPage;
			webView.loadUrl(path);
		} else if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		} else {
			// load the default content
			webView.loadUrl(getString(R.string.Html160050_webview_content));
		}

		// onDelayedAdLoad repeats this same load into the same layout.
		LinearLayout linearLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, linearLayout, AdConfig.AdPlacement.CONTENT);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// webView is null after the render process has gone, so there is no state to save.
		if (webView != null) {
			webView.saveState(outState);
		}
	}

	/**
	 * Grants storage quota increases and answers geolocation prompts for the page.
	 */
	final class GeolocationChromeClient extends WebChromeClient {
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimated size; an estimate of 5 MB yields a 10 MB quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			if (geolocationEnabled) {
				// Both fine and coarse location must already be granted to allow the prompt at
				// once; retain=false means the WebView asks again on the next request.
				if (ContextCompat.checkSelfPermission(Html160050.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
						ContextCompat.checkSelfPermission(Html160050.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					callback.invoke(origin, true, false);
				} else {
					// Stored so that the asynchronous dialog or permission result can answer this
					// same prompt later.
					geoCallback = callback;
					geoOrigin = origin;
					// When a rationale is due, a dialog comes first: OK requests the permissions,
					// while Cancel or dismissing the dialog denies the prompt.
					if (ActivityCompat.shouldShowRequestPermissionRationale(Html160050.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
							ActivityCompat.shouldShowRequestPermissionRationale(Html160050.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
						String message = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener handler = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								switch (i) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Html160050.this, LOCATION_PERMISSIONS, 1);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										geoCallback.invoke(geoOrigin, false, false);
										break;
								}
							}
						};
						DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								geoCallback.invoke(geoOrigin, false, false);
							}
						};
						new android.support.v7.app.AlertDialog.Builder(Html160050.this)
								.setMessage(message)
								.setPositiveButton(android.R.string.ok, handler)
								.setNegativeButton(android.R.string.cancel, handler)
								.setOnCancelListener(cancelHandler)
								.create().show();
					} else {
						// Request code 1 must match the check in onRequestPermissionsResult, or
						// the stored callback is never answered.
						ActivityCompat.requestPermissions(Html160050.this, LOCATION_PERMISSIONS, 1);
					}
				}
			} else {
				// With geolocation disabled, every prompt is denied immediately.
				callback.invoke(origin, false, false);
			}
		}
	}

	/**
	 * The pending prompt, set by the chrome client and cleared once it has been answered.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only code 1 with a pending prompt is handled here; any other result goes to the
		// superclass.
		if (requestCode == 1 && geoCallback != null && geoOrigin != null) {
			boolean allowed = false;
			// An empty grantResults array, which Android returns when the request is interrupted,
			// counts as denied.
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
			// Clearing both fields keeps a later result from answering the same prompt twice.
			geoCallback = null;
			geoOrigin = null;
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	final class UrlWebViewClient extends WebViewClient {
		/**
		 * Last URL that the routing methods handled or passed on; an about:blank navigation
		 * replays it.
		 */
		String lastUrl = "";

		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			// After a renderer crash the WebView is destroyed and the field is nulled, which is
			// why other methods check webView for null; returning true reports the crash as
			// handled.
			if (webView != null) {
				webView.destroy();
				webView = null;
			}
			return true;
		}

		private void handleLoadError(final WebView view, String failingUrl) {
			// Only failures of the current page are handled, so failing sub-resources with other
			// URLs are ignored; the page is replaced with about:blank.
			if (currentUrl != null && currentUrl.equals(failingUrl)) {
				view.loadUrl("about:blank");
				// The dialog is skipped while the activity is paused or finishing, so no window is
				// attached to an activity that is going away.
				if (isResumed && !isFinishing()) {
					android.support.v7.app.AlertDialog.Builder dialog = new android.support.v7.app.AlertDialog.Builder(Html160050.this);
					dialog.setTitle("No Internet connection");
					dialog.setMessage("Please check your connection and try again.");
					dialog.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (currentUrl != null) {
								view.loadUrl(currentUrl);
							}
						}
					});
					dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					dialog.create().show();
				}
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// about:blank is excluded so that refresh and retry return to the real page, not the
			// placeholder.
			if (!url.equals("about:blank")) {
				currentUrl = url;
			}
			// pageLoading lets onCreateOptionsMenu restart the spinner if the menu is built in the
			// middle of a load.
			pageLoading = true;
			startRefreshAnimation();
		}

		@Override
		public void onPageFinished(WebView view, final String url) {
			pageLoading = false;
			if (refreshMenuItem != null) {
				android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
			}
			CookieSyncManager.getInstance().sync();
			// Clearing history after the blank placeholder loads leaves no back entries, so the
			// back key leaves the activity instead of stepping through history.
			if (url.equals("about:blank")) {
				view.clearHistory();
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			handleLoadError(view, failingUrl);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			// do checks here on the kind of error, request, etc. if you want to filter
			error.getErrorCode();
			handleLoadError(view, request.getUrl().toString());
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
			// Non-empty URLs are routed by scheme; an empty URL is blocked by returning true.
			if (url != null && !url.equals("")) {
				return handleUrlLoading(view, Uri.parse(url));
			} else {
				lastUrl = url;
				return true;
			}
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			return handleUrlLoading(view, request.getUrl());
		}

		/**
		 * Records the URI, then returns true only if startActivity succeeded; a resource id of 0
		 * suppresses the failure toast.
		 */
		private boolean launchExternalIntent(String action, Uri uri, int errorMessageResourceId) {
			boolean didHandle = false;
			lastUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				didHandle = true;
			} catch (Exception ex) {
				if (errorMessageResourceId != 0) {
					Toast.makeText(getApplicationContext(), errorMessageResourceId, Toast.LENGTH_SHORT).show();
				}
			}
			return didHandle;
		}

		/**
		 * Builds the intent through IntentHelper with the original scheme as fallback, and always
		 * shows a toast on failure.
		 */
		private boolean launchIntentForScheme(Uri uri, String fallbackScheme) {
			boolean didHandle = false;
			lastUrl = uri.toString();
			try {
				Intent intent = IntentHelper.createIntent(uri, fallbackScheme);
				startActivity(intent);
				didHandle = true;
			} catch (Exception ex) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}
			return didHandle;
		}

		/**
		 * Returns true when the URL has been dealt with and the WebView must not load it, or false
		 * to let the WebView load it. App URIs are checked first, then the fixed schemes, then the
		 * externalAppHandling mode, then the default.
		 */
		private boolean handleUrlLoading(WebView view, Uri uri) {
			String urlScheme = uri.getScheme();
			String urlToBeLoadedString = uri.toString();
			if (UrlUtils.isAppUri(uri)) {
				if (!IntentHelper.openUri(Html160050.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			} else if ("tel".equals(urlScheme)) {
				// ACTION_DIAL opens the dialer with the number filled in without placing the call;
				// true is returned even when no dialer exists, so the WebView never loads tel:
				// itself.
				launchExternalIntent(Intent.ACTION_DIAL, IntentBuilder.prepareUri(UrlUtils.normalizePhoneUri(uri), 5432), R.string.dialer_not_available);
				return true;
			} else if (!externalAppHandling && ("sms".equals(urlScheme) || "smsto".equals(urlScheme))) {
				launchIntentForScheme(IntentBuilder.prepareUri(uri,5432), urlScheme);
				return true;
			} else if ("mailto".equals(urlScheme)) {
				launchExternalIntent(Intent.ACTION_VIEW, IntentBuilder.prepareUri(uri,5418), R.string.no_email_clients_configured);
				return true;
			} else if ("geo".equals(urlScheme)) {
				launchExternalIntent(Intent.ACTION_VIEW, IntentBuilder.prepareUri(uri,5418), R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(urlScheme)) {
				launchExternalIntent(Intent.ACTION_VIEW, IntentBuilder.prepareUri(uri,5432), R.string.no_app_found_to_open_market_link);
				return true;
			} else if ("vnd.youtube".equals(urlScheme)) {
				launchExternalIntent(Intent.ACTION_VIEW, IntentBuilder.prepareUri(uri,5383), R.string.no_app_found_to_open_url);
				return true;
			} else if (externalAppHandling) {
				String newUrlToBeLoadedString = null;
				Uri newUri = null;
				try {
					if (UrlUtils.shouldLoadInWebView(uri)) {
						lastUrl = urlToBeLoadedString;
						return false;
					}

					newUri = IntentBuilder.toExternalUri(uri);
					newUrlToBeLoadedString = newUri.toString();
					try {
						IntentHelper.openInBrowser(view.getContext(), newUrlToBeLoadedString);
					}
					catch (ActivityNotFoundException ex) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUrl = newUrlToBeLoadedString;
					return true;
				}
				catch (Exception ex) {
					// fall through to the error message below
				}

				// When an exception occurs, the toast shows the in-WebView URL, the converted URI
				// if conversion got that far, or otherwise the original URI.
				if (UrlUtils.shouldLoadInWebView(uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.formatForDisplay(UrlUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
					lastUrl = urlToBeLoadedString;
				} else if (newUri != null) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(newUri)), Toast.LENGTH_SHORT).show();
					lastUrl = newUrlToBeLoadedString;
				} else {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
					lastUrl = urlToBeLoadedString;
				}

				return true;
			} else {
				// This exact asset URL is always left for the WebView to load.
				if ("file:///android_asset/webkit/".equals(urlToBeLoadedString)) {
					return false;
				}
				/* on about:blank, handle or reload the last requested URL instead */
				if ("about:blank".equalsIgnoreCase(urlToBeLoadedString)) {
					boolean known = false;
					Uri checkUri = Uri.parse(lastUrl);
					if (checkUri != null) {
						String scheme = checkUri.getScheme();
						known = "mivorio".equals(scheme) || "tel".equals(scheme) || "mailto".equals(scheme) || "geo".equals(scheme) || "market".equals(scheme) || "vnd.youtube".equals(scheme) || "sms".equals(scheme) || "smsto".equals(scheme);
					}
					if (known) {
						handleUrlLoading(view, checkUri);
					} else {
						view.loadUrl(lastUrl);
					}
					return true;
				} else {
					// Ordinary links are recorded and loaded by the WebView itself.
					lastUrl = urlToBeLoadedString;
					return false;
				}
			}
		}
	}

	/**
	 * Swaps in the progress layout as the item's action view; does nothing until the menu exists.
	 */
	protected final void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Back steps through WebView history first; the null check covers the state after a
	    // renderer crash.
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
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

		refreshMenuItem = menu.findItem(R.id.refresh);
		// onPageStarted may already have run before this item existed, so the spinner is started
		// here instead.
		if (pageLoading) {
			startRefreshAnimation();
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.refresh) {
			if (webView != null) {
				// Loading currentUrl instead of calling reload() brings back the real page after
				// an error has replaced it with about:blank.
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

	@Override
	public void onPause() {
		super.onPause();

		// Pauses the WebView, stops cookie syncing and clears isResumed so error dialogs are held
		// back.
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

		// Resumes the WebView and cookie syncing, and allows error dialogs again.
		invokeWebViewMethod("onResume");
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

		LinearLayout linearLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, linearLayout, AdConfig.AdPlacement.CONTENT);
	}

	/**
	 * Looks up a public no-argument WebView method by name and calls it; lookup and call failures
	 * are ignored, and a null webView makes this do nothing.
	 */
	private void invokeWebViewMethod(String method) {
		if (webView != null) {
			try {
				WebView.class.getMethod(method).invoke(webView);
				return;
			}
			catch (NoSuchMethodException e) {
			}
			catch (IllegalAccessException e) {
			}
			catch (InvocationTargetException e) {
			}
		}
	}

}
