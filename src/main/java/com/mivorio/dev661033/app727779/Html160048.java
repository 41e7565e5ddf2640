/*
 * Shows an HTML page in a toolbar activity's WebView, loading a bundled asset page named by an
 * intent extra, a saved WebView state, or a URL from a string resource, in that order.
 * PageWebViewClient decides on each navigation whether the WebView loads a URL or an outside app
 * gets it through an intent. It tracks currentUrl for refresh and error retry, and shows a retry
 * dialog on main-page errors while the activity is resumed. PageChromeClient answers storage-quota
 * and geolocation prompts; a pending geolocation answer is parked in geoCallback and geoOrigin
 * until onRequestPermissionsResult completes it. Lifecycle methods pause and resume the WebView
 * and cookie syncing, and the refresh menu item shows a progress view while pageLoading is true.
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
import java.lang.reflect.Method;

public class Html160048 extends MivorioActivity {
	/**
	 * -1 marks the id as not yet read; onCreate fills it from ShareUtils only while it still holds
	 * -1.
	 */
	int configId = -1;
	WebView webView;
	MenuItem refreshItem;
	private int defaultMode = -1;
	/**
	 * When true, handleUrlOverride sends ordinary links out of the app, except those
	 * UrlUtils.shouldLoadInWebView accepts, and sms and smsto links skip their own branch.
	 */
	private boolean useExternalIntents = false;
	/**
	 * Set by onPageStarted and cleared by onPageFinished; onCreateOptionsMenu reads it so a menu
	 * built mid-load still shows progress.
	 */
	private boolean pageLoading = false;
	private boolean geolocationEnabled = false;
	/**
	 * One flag drives five zoom and viewport settings in onCreate, so they are all on or all off
	 * together.
	 */
	private boolean zoomEnabled = true;
	/**
	 * geoCallback and geoOrigin hold a geolocation prompt that waits on a runtime permission
	 * answer; onRequestPermissionsResult invokes and clears them.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentLookup.isReachable(this, "material");
	}

	/**
	 * Static, so every instance shares it; isParentReachable queries it with the key "material".
	 */
	private static MivorioActivity.ActivityHelper parentLookup = new MivorioActivity.ActivityHelper();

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
		return getString(R.string.Html160048_activity_title);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (configId == -1) {
			configId = ShareUtils.getConfigId(this);
		}

		setToolbarTitle(R.string.Html160048_activity_title);
		
    	//Init cookie manger
    	CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new PageChromeClient());
		// While geolocationEnabled is false the setting stays off, and PageChromeClient also
		// denies every prompt.
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new PageWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// On API 21 and above, mixed content is allowed in compatibility mode and third-party
		// cookies are accepted for this WebView.
		if (Build.VERSION.SDK_INT >= 21) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if (Build.VERSION.SDK_INT > 7)  {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		// Built-in zoom is on but its on-screen buttons are hidden, so zooming is by gesture only.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// A download is offered to any app that views the URL with its MIME type; if none exists
		// the browser is tried, and if that also fails a toast is shown.
		webView.setDownloadListener(new DownloadListener() {
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(intent);
				} catch (android.content.ActivityNotFoundException ex) {
					try {
						IntentHelper.openInBrowser(webView.getContext(), url);
					} catch (android.content.ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

		Intent intent = getIntent();
		String page = "";
		if (intent != null) {
			page = intent.getStringExtra("com.mivorio.dev661033.app727779.NAVIGATION_PAGE");
		}
		if (page != null && !page.equals("")) {
			String url = "file:///android_asset/Html160048" + page;
			webView.loadUrl(url);
		} else if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		} else {
			webView.loadUrl(getString(R.string.Html160048_webview_content));
		}
		
		// Ads!
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), com.mivorio.dev661033.app727779.AdConfig.AdPlacement.CONTENT);
	}
	
	/**
	 * currentUrl is the last URL that started loading other than about:blank; refresh, the error
	 * filter and Retry all use it.
	 */
	private String currentUrl;
	/**
	 * True between onResume and onPause; handleLoadError shows its dialog only while this holds.
	 */
	private boolean resumed;

	/**
	 * Tracks page state for the activity and routes each navigation through handleUrlOverride. Its
	 * lastUrl records the last URL acted on, so a later about:blank navigation can replay it.
	 */
	class PageWebViewClient extends WebViewClient {
		// Last URL seen by the override logic
		String lastUrl = "";

		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			// Destroys the crashed WebView and drops the field, and returning true tells the
			// WebView the crash was handled. Later uses of webView in this class check it for null
			// first.
			if (webView != null) {
				webView.destroy();
				webView = null;
			}
			return true;
		}

		private void handleLoadError(final WebView view, String failingUrl) {
			// Only a failure of the main page in currentUrl counts; errors for subresources or
			// earlier URLs are ignored.
			if (currentUrl == null || !currentUrl.equals(failingUrl)) {
				return;
			}

			// Replaces the error page. Because onPageStarted skips about:blank, currentUrl keeps
			// the failing URL for Retry.
			view.loadUrl("about:blank");

			if (!resumed) {
				// Not in a resumed state, we can't show dialog
				return;
			}

			if (!isFinishing()) {
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html160048.this);
				builder.setTitle("No Internet connection");
				builder.setMessage("Please check your connection and try again.");
				// Retry reads currentUrl when clicked, not when the dialog was built.
				builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (currentUrl != null) {
							view.loadUrl(currentUrl);
						}
					}
				});
				builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.create().show();
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Without this check, the blank page loaded after an error would overwrite currentUrl
			// and Retry would reload a blank page.
			if (!url.equals("about:blank")) {
				currentUrl = url;
			}
			pageLoading = true;
			// Does nothing until onCreateOptionsMenu has stored refreshItem.
			showRefreshProgress();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			pageLoading = false;
			if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
			}
			// Flushes cookies to storage after each finished page.
			CookieSyncManager.getInstance().sync();
			if (url.equals("about:blank")) {
				// Clearing the whole back list after the error page means onKeyDown finds no
				// history to return to.
				view.clearHistory();
			}
		}

		@SuppressWarnings("deprecation")
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Both error callbacks pass only the URL to handleLoadError; this one gets it as a
			// string, the newer one from the request.
			handleLoadError(view, failingUrl);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			int errorCode = error.getErrorCode();
			handleLoadError(view, request.getUrl().toString());
		}
		
		@SuppressWarnings("deprecation")
		@Override
		public void onLoadResource(WebView view, String url) {
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is recorded as lastUrl, and returning true stops the WebView
			// from loading anything.
			if (url != null && !url.equals("")) {
				return handleUrlOverride(view, Uri.parse(url));
			} else {
				lastUrl = url;
				return true;
			}
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			return handleUrlOverride(view, request.getUrl());
		}

		/**
		 * Records the URI as lastUrl before starting, so an about:blank replay can reissue it. Any
		 * exception gives a toast, unless the resource id is 0, and a false result; callers ignore
		 * the result and still return true.
		 */
		private boolean startIntentWithFallback(String action, Uri uri, int fallbackStringResource) {
			lastUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				if (fallbackStringResource != 0) {
					Toast.makeText(getApplicationContext(), fallbackStringResource, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}

		/**
		 * Like startIntentWithFallback, but IntentHelper builds the intent from the URI and pkg,
		 * and failure always shows the same toast.
		 */
		private boolean startPackageIntent(Uri uri, String pkg) {
			lastUrl = uri.toString();
			try {
				Intent intent = IntentHelper.buildIntent(uri, pkg);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		/**
		 * Returns true when the WebView must not load the URL itself. isAppUri is checked
		 * before the scheme branches, so it takes precedence over them.
		 */
		private boolean handleUrlOverride(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String urlString = uri.toString();
			boolean handled = UrlUtils.isAppUri(uri);
			if (handled) {
				if (!IntentHelper.openUri(Html160048.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			} else if ("tel".equals(scheme)) {
				// A tel link such as "tel:123" is converted with UrlUtils.toDialUri and opened
				// with ACTION_DIAL whatever useExternalIntents holds.
				startIntentWithFallback(Intent.ACTION_DIAL, IntentBuilder.prepareUri(UrlUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
				return true;
			} else if (!useExternalIntents && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				// The scheme string, "sms" or "smsto", is passed as the package argument.
				startPackageIntent(IntentBuilder.prepareUri(uri, 5432), scheme);
				return true;
			} else if ("mailto".equals(scheme)) {
				startIntentWithFallback(Intent.ACTION_VIEW, IntentBuilder.prepareUri(uri, 5418), R.string.no_email_clients_configured);
				return true;
			} else if ("geo".equals(scheme)) {
				startIntentWithFallback(Intent.ACTION_VIEW, IntentBuilder.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(scheme)) {
				startIntentWithFallback(Intent.ACTION_VIEW, IntentBuilder.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			} else if ("vnd.youtube".equals(scheme)) {
				startIntentWithFallback(Intent.ACTION_VIEW, IntentBuilder.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			} else if (useExternalIntents) {
        String fixedUrl = null;
        Uri fixedUri = null;
        try {
        	// Let the web view load these itself
        	if (UrlUtils.shouldLoadInWebView(uri)) {
	        	lastUrl = urlString;
	          return false;
          }
          // Other links are converted and opened in the browser. A missing browser only gives a
          // toast, and the link still counts as handled.
          fixedUri = IntentBuilder.toExternalUri(uri);
	        fixedUrl = fixedUri.toString();
          try {
            IntentHelper.openInBrowser(view.getContext(), fixedUrl);
          } catch (ActivityNotFoundException e) {
	          Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
          }
          lastUrl = fixedUrl;
          return true;
        } catch (Exception e) {
          if (UrlUtils.shouldLoadInWebView(uri)) {
            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
                    UrlUtils.formatForDisplay(UrlUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
            lastUrl = urlString;
          } else if (fixedUri != null) {
            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
                    UrlUtils.getDisplayUrl(fixedUri)), Toast.LENGTH_SHORT).show();
            lastUrl = fixedUrl;
          } else {
		        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
				    lastUrl = urlString;
	        }
        }
        // Every path through this branch that has not yet returned ends here, so the WebView never
        // loads these links itself.
        return true;
      } else if ("file:///android_asset/webkit/".equals(urlString)) {
        // Let WebKit load its own asset path
				return false;
			} else if ("about:blank".equalsIgnoreCase(urlString)) {
				// On about:blank, replay the last URL
				Uri last = Uri.parse(lastUrl);
				// The replay list below matches the intent branches plus "mivorio", so returning
				// to about:blank after such a link relaunches the outside app instead of loading
				// the link.
				if (last != null) {
					String lastScheme = last.getScheme();
					boolean isIntent;
					// This list matches the scheme branches above, plus "mivorio".
					if ("mivorio".equals(lastScheme)
							|| "tel".equals(lastScheme)
							|| "mailto".equals(lastScheme)
							|| "geo".equals(lastScheme)
							|| "market".equals(lastScheme)
							|| "vnd.youtube".equals(lastScheme)
							|| "sms".equals(lastScheme)
							|| "smsto".equals(lastScheme)) {
						isIntent = true;
					} else {
						isIntent = false;
					}
					if (isIntent) {
						// Handle the last intent URL again
						handleUrlOverride(view, last);
						return true;
					}
				}
				// Otherwise load the last URL in the web view
				view.loadUrl(lastUrl);
				// The last URL has already been loaded by hand, so returning true keeps the
				// WebView from loading about:blank as well.
				return true;
			} else {
				// With external intents off, an ordinary link is recorded and the WebView loads
				// it.
				lastUrl = urlString;
				return false;
			}
		}
	}

	/**
	 * Answers the WebView's storage-quota and geolocation prompts. A geolocation answer may be
	 * deferred through a dialog and the runtime permission request.
	 */
	class PageChromeClient extends WebChromeClient {
		/**
		 * Grants double the estimated size: an estimate of 1,000,000 bytes gives a quota of
		 * 2,000,000.
		 */
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Give estimated size * 2
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
			// Denied at once and not retained, so the WebView asks again next time.
			if (!geolocationEnabled) {
				callback.invoke(origin, false, false);
				return;
			}

			// Both fine and coarse location must already be granted to answer yes without asking.
			if (ContextCompat.checkSelfPermission(Html160048.this,
					Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
					ContextCompat.checkSelfPermission(Html160048.this,
							Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				// We already have permission, just grant it here
				callback.invoke(origin, true, false);
				return;
			}

			// Need to ask permission
			geoCallback = callback;
			geoOrigin = origin;
			// With no rationale to show, the system request goes out directly; otherwise this
			// activity's own dialog explains the request first.
			if (!ActivityCompat.shouldShowRequestPermissionRationale(Html160048.this,
					Manifest.permission.ACCESS_FINE_LOCATION) &&
					!ActivityCompat.shouldShowRequestPermissionRationale(Html160048.this,
					Manifest.permission.ACCESS_COARSE_LOCATION)) {
				// Not been asked yet or user has checked the "do not show again" box
				ActivityCompat.requestPermissions(Html160048.this, permissionNames, 1);
				return;
			}

			// Ask user for permission
			String message = getString(R.string.location_permission_request);
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case DialogInterface.BUTTON_NEGATIVE:
							// Cancel and dismissing the dialog both deny. OK sends the system
							// request, whose answer reaches onRequestPermissionsResult through the
							// parked geoCallback and geoOrigin.
							geoCallback.invoke(geoOrigin, false, false);
							break;
						case DialogInterface.BUTTON_POSITIVE:
							// Open standard permission request
							ActivityCompat.requestPermissions(Html160048.this,
									permissionNames,
									1);
							break;
						default:
							// Do nothing
					}
				}
			};
			DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					geoCallback.invoke(geoOrigin, false, false);
				}
			};
			android.support.v7.app.AlertDialog.Builder coolerDialog = new android.support.v7.app.AlertDialog.Builder(Html160048.this);
			coolerDialog.setMessage(message)
					.setPositiveButton(android.R.string.ok, listener)
					.setNegativeButton(android.R.string.cancel, listener)
					.setOnCancelListener(cancelListener)
					.create()
					.show();
		}
	}

	/**
	 * Requested with code 1, the same code onRequestPermissionsResult checks.
	 */
	private static String[] permissionNames = new String[] {
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION
	};

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Other request codes, or results with no parked prompt, go to the superclass untouched.
		if (requestCode != 1 ||
				geoCallback == null ||
				geoOrigin == null) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			return;
		}

		// A single denial denies the prompt: {GRANTED, DENIED} gives false. {GRANTED, GRANTED}
		// gives true, and an empty array gives false.
		for (int grantResult : grantResults) {
			if (grantResult != PackageManager.PERMISSION_GRANTED) {
				geoCallback.invoke(geoOrigin, false, false);
				geoCallback = null;
				geoOrigin = null;
				return;
			}
		}
		// An empty result means the request was cancelled
		geoCallback.invoke(geoOrigin, grantResults.length > 0, false);
		// Cleared so a later result cannot answer the same prompt twice.
		geoCallback = null;
		geoOrigin = null;
	}
	
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		// webView is null after a renderer crash, so nothing is saved then.
		if (webView != null) {	
			webView.saveState(bundle);
		}
	}

	/**
	 * Swaps the refresh icon for a progress layout; onPageFinished puts the icon back.
	 */
	protected final void showRefreshProgress() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
		}
	}
		
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first walks the WebView's history; the activity's default handling runs only when
		// there is none.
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
		// Kept so showRefreshProgress and onPageFinished can change its action view later.
		refreshItem = menu.findItem(R.id.refresh);
		if (pageLoading) {
			showRefreshProgress();
		}

		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.refresh:
			if (webView != null) {
				// Loading currentUrl, not reload(), makes refresh after an error retry the failed
				// page instead of reloading about:blank.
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
		// Pausing also sets resumed to false, so handleLoadError stops showing dialogs until
		// onResume.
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
		// Mirrors onPause: the WebView and cookie syncing resume, and error dialogs are allowed
		// again.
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
		// Loads the same content placement that onCreate used.
		com.mivorio.dev661033.app727779.AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), com.mivorio.dev661033.app727779.AdConfig.AdPlacement.CONTENT);
	}

	private void invokeWebViewMethod(String name) {
		if (webView != null) {
			try {
			    // Looks up a public no-argument WebView method by name and calls it. A missing
			    // method or a failed call is silently ignored.
			    Method method = WebView.class.getMethod(name);
				method.invoke(webView);
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}
	}
}
