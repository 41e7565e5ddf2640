/*
 * Shows bundled HTML pages or a default start page in a WebView and decides, link by link, whether
 * the WebView loads a URL or hands it to another app. onCreate sets up the WebView and attaches
 * HtmlViewClient and HtmlChromeClient. It then picks the page from an intent extra, saved state or
 * a string resource. HtmlViewClient keeps currentUrl and loading up to date, and the refresh menu
 * item and the error dialog read them. HtmlChromeClient holds a geolocation callback in
 * pendingGeoCallback and pendingGeoOrigin until a dialog button or onRequestPermissionsResult
 * answers it. onPause and onResume pause and resume the WebView and cookie syncing, and toggle
 * resumed, which gates the error dialog.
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

public class Html160042 extends MivorioActivity {
	/**
	 * Both location permissions are requested together under request code 1.
	 * onRequestPermissionsResult grants only if every entry in grantResults is granted.
	 */
	private static String[] locationPermissions = {
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION
	};

	/**
	 * Static, so all instances share it; isParentReachable queries it with "material".
	 */
	private static ActivityHelper parentChecker = new ActivityHelper();

	final class HtmlViewClient extends WebViewClient {
		/**
		 * Holds the most recent URL routed by handleUrl and starts empty; the about:blank branch
		 * replays it.
		 */
		String lastUrl = "";

		@Override
		public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail)
		{
		    // Drops the dead WebView and nulls the field. Returning true reports the crash as
		    // handled. onKeyDown, onSaveInstanceState, the refresh item and invokeWebViewMethod
		    // all check for null, so they do nothing afterwards.
		    if (webView != null)
            {
                webView.destroy();
                webView = null;
            }
			return true;
		}

		private void showErrorDialog(final WebView view, String url) {
			// Acts only when the failing URL is the current page, so a failed subresource such as
			// an image at another URL leaves the page alone.
			if (currentUrl != null && currentUrl.equals(url)) {
				// Swaps the error page for about:blank. onPageStarted does not store about:blank
				// in currentUrl, so Retry and refresh still reach the failed page.
				view.loadUrl("about:blank");
				// The dialog is built only while the activity is between onResume and onPause and
				// not finishing; otherwise the blank page stays with no prompt.
				if (resumed && !isFinishing()) {
					android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html160042.this);
					builder.setTitle("No Internet connection")
							.setMessage("Please check your connection and try again.")
							.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
								public final void onClick(DialogInterface dialog, int id) {
									if (currentUrl != null) {
										// Reads currentUrl at click time, so it picks up any page
										// started after the dialog appeared.
										view.loadUrl(currentUrl);
									}
								}
							})
							.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
								public final void onClick(DialogInterface dialog, int id) {
									dialog.dismiss();
								}
							});
					builder.create().show();
				}
			}
		}

		public final void onLoadResource(WebView view, String url) {
		}

		public final void onPageFinished(WebView view, String url) {
			// Clears the flag so onCreateOptionsMenu does not restart the spinner, then removes
			// the progress view to restore the refresh icon.
			loading = false;
			if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
			}
			CookieSyncManager.getInstance().sync();
			// After an error the blank page clears the back list, so canGoBack in onKeyDown no
			// longer steps back onto the failed page.
			if (url.equals("about:blank")) {
				view.clearHistory();
			}
		}

		public final void onPageStarted(WebView view, String url, Bitmap b) {
			// Skipping about:blank keeps currentUrl on the last real page for Retry and refresh.
			if (!url.equals("about:blank")) {
				currentUrl = url;
			}
			loading = true;
			startRefreshAnimation();
		}

		/**
		 * Older callback form; both forms funnel into showErrorDialog with the failing URL.
		 */
		public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			showErrorDialog(view, failingUrl);
		}

		@TargetApi(Build.VERSION_CODES.N)
		public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			int errCode = error.getErrorCode();
			showErrorDialog(view, request.getUrl().toString());
		}

		public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		public final boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is consumed, so the WebView loads nothing.
			if (url == null || url.equals("")) {
				lastUrl = url;
				return true;
			} else {
				return handleUrl(view, Uri.parse(url));
			}
		}

		@TargetApi(Build.VERSION_CODES.N)
		public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			return handleUrl(view, request.getUrl());
		}

		/**
		 * lastUrl is set before the attempt, so it is recorded even on failure. Any exception
		 * shows errorMessageRes unless it is 0 and returns false. The callers in handleUrl ignore
		 * the result and return true either way.
		 */
		private boolean startActivityForAction(String action, Uri uri, int errorMessageRes) {
			lastUrl = uri.toString();
			try {
				Intent appRates = new Intent(action, uri);
				startActivity(appRates);
				return true;
			} catch (Exception ex) {
				if (errorMessageRes != 0) {
					Toast.makeText(getApplicationContext(), errorMessageRes, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}

		/**
		 * Works like startActivityForAction, but IntentHelper.createIntent builds the intent from
		 * the URI and scheme, and every failure shows the same toast.
		 */
		private boolean openUriWithApp(Uri uri, String scheme) {
			lastUrl = uri.toString();
			try {
				Intent intent = IntentHelper.createIntent(uri, scheme);
				startActivity(intent);
				return true;
			} catch (Exception ex) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		private boolean handleUrl(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String str = uri.toString();

			// App links are always handed on and never loaded in this WebView; the
			// result is true even when opening fails.
			if (UrlUtils.isAppUri(uri)) {
				if (!IntentHelper.openUri(Html160042.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getHost(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			} else if ("tel".equals(scheme)) {
				startActivityForAction(Intent.ACTION_DIAL, IntentBuilder.buildUri(UrlUtils.getPhoneNumber(uri), 5432),
						R.string.dialer_not_available);
				return true;
			} else if (!externalSchemeFallback && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				openUriWithApp(IntentBuilder.buildUri(uri, 5432), scheme);
				return true;
			} else if ("mailto".equals(scheme)) {
				startActivityForAction(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, 5418),
						R.string.no_email_clients_configured);
				return true;
			} else if ("geo".equals(scheme)) {
				startActivityForAction(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, 5418),
						R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(scheme)) {
				startActivityForAction(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, 5432),
						R.string.no_app_found_to_open_market_link);
				return true;
			} else if ("vnd.youtube".equals(scheme)) {
				startActivityForAction(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, 5383),
						R.string.no_app_found_to_open_url);
				return true;
			} else if (externalSchemeFallback) {
				boolean internal;
				Uri builtUri = null;
				String result = null;
				boolean handled;
				try {
					// Internal URIs return false so the WebView loads them itself. A toExternalUri
					// failure leaves handled false and result null, which leads to the toasts
					// below.
					if (UrlUtils.shouldLoadInWebView(uri)) {
						lastUrl = str;
						return false;
					} else {
						builtUri = IntentBuilder.toExternalUri(uri);
						result = builtUri.toString();
						handled = true;
					}
				} catch (Exception e) {
					handled = false;
					result = null;
				}
				// handled is true only when toExternalUri succeeded. A missing browser still
				// returns true after the toast; any other exception falls through to the toasts
				// below.
				if (handled) {
					try {
						try {
							IntentHelper.openInBrowser(view.getContext(), result);
						} catch (ActivityNotFoundException e) {
							Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
						}
						lastUrl = result;
						return true;
					} catch (Exception e) {
					}
				}

				// The failure toast names the original host when the URI is internal, the built
				// URI's host when one exists, and the original host otherwise.
				internal = UrlUtils.shouldLoadInWebView(uri);
				if (internal) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.formatForDisplay(UrlUtils.getHost(uri))), Toast.LENGTH_SHORT)
							.show();
					lastUrl = str;
				} else if (builtUri != null) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getHost(builtUri)), Toast.LENGTH_SHORT).show();
					lastUrl = result;
				} else {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getHost(uri)), Toast.LENGTH_SHORT).show();
					lastUrl = str;
				}
				return true;
			} else if ("file:///android_asset/webkit/".equals(str)) {
				return false;
			} else if ("about:blank".equalsIgnoreCase(str)) {
				boolean handled = false;
				Uri lastUri = Uri.parse(lastUrl);
				if (lastUri != null) {
					String lastScheme = lastUri.getScheme();
					handled = "mivorio".equals(lastScheme) ||
							"tel".equals(lastScheme) ||
							"mailto".equals(lastScheme) ||
							"geo".equals(lastScheme) ||
							"market".equals(lastScheme) ||
							"vnd.youtube".equals(lastScheme) ||
							"sms".equals(lastScheme) ||
							"smsto".equals(lastScheme);
				}
				if (handled) {
					handleUrl(view, lastUri);
				} else {
					view.loadUrl(lastUrl);
				}
				return true;
			} else {
				// Every other URL, such as http or https, is recorded and loaded in place.
				lastUrl = str;
				return false;
			}
		}
	}

	final class HtmlChromeClient extends WebChromeClient {
		@Override
		public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Each time a database outgrows its quota, the new quota is twice the estimate: an
			// estimatedSize of 5 MB yields 10 MB.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			// The third argument to invoke is false, so the WebView does not keep the answer and
			// asks again for the next request.
			if (geolocationEnabled) {
				if (ContextCompat.checkSelfPermission(Html160042.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
						&& ContextCompat.checkSelfPermission(Html160042.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					callback.invoke(origin, true, false);
				} else {
					// Stored so a dialog button or onRequestPermissionsResult can answer later. A
					// second prompt before the answer overwrites the pair.
					pendingGeoCallback = callback;
					pendingGeoOrigin = origin;
					// Requests at once when no rationale is needed for either permission.
					// Otherwise the dialog explains first, and only its OK button sends the
					// request.
					if (!ActivityCompat.shouldShowRequestPermissionRationale(Html160042.this, Manifest.permission.ACCESS_FINE_LOCATION)
							&& !ActivityCompat.shouldShowRequestPermissionRationale(Html160042.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
						ActivityCompat.requestPermissions(Html160042.this, locationPermissions, 1);
					} else {
						String message = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_NEGATIVE:
										pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
										break;
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Html160042.this, locationPermissions, 1);
										break;
								}
							}
						};
						new android.support.v7.app.AlertDialog.Builder(Html160042.this)
								.setMessage(message)
								.setPositiveButton(android.R.string.ok, clickListener)
								.setNegativeButton(android.R.string.cancel, clickListener)
								.setOnCancelListener(new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialog) {
										// Dismissing the dialog with back or an outside tap
										// denies, the same as Cancel.
										pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
									}
								})
								.create()
								.show();
					}
				}
			} else {
				// Disable geolocation
				callback.invoke(origin, false, false);
			}
		}
	}

	/**
	 * -1 means unset; onCreate fills it from ShareUtils.getThemeId.
	 */
	int colorTheme = -1;

	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Html160042_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "HTML Archive";
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

	private int requestCode = -1;
	/**
	 * When true, handleUrl sends every unmatched URI through its generic branch.
	 */
	private boolean externalSchemeFallback = false;
	private boolean loading = false;
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;
	WebView webView;
	/**
	 * Last non-blank URL a page started; the error dialog and refresh reload it.
	 */
	private String currentUrl;
	MenuItem refreshItem;
	/**
	 * True only between onResume and onPause; showErrorDialog checks it before building a dialog.
	 */
	private boolean resumed;

	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;

	/**
	 * Swaps the refresh icon for a progress layout. It does nothing until the menu exists, so
	 * onCreateOptionsMenu checks loading again.
	 */
	protected final void startRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
		}
	}

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		if (colorTheme == -1) {
			colorTheme = ShareUtils.getThemeId(this);
		}
		setToolbarTitle(R.string.Html160042_activity_title);

		// Must run before onPageFinished, onPause or onResume call CookieSyncManager.getInstance.
		CookieSyncManager.createInstance(this);
		webView = (WebView)findViewById(R.id.webView1);
		webView.setWebChromeClient(new HtmlChromeClient());
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new HtmlViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Web SQL data is kept under the app's own databases directory.
		String databasePath = "/data/data/" + getPackageName() + "/databases/";
		webView.getSettings().setDatabasePath(databasePath);
		webView.getSettings().setDomStorageEnabled(true);

		// The mixed-content and third-party-cookie settings exist only from Lollipop on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if (Build.VERSION.SDK_INT > 7) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		
		// One flag drives zoom, overview mode and wide viewport together; the on-screen zoom
		// buttons stay hidden even when pinch zoom is on.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		
		// A download first goes to an app that can view the URL with its MIME type. If none exists
		// it goes to a browser through IntentHelper, and if that also fails a toast appears.
		webView.setDownloadListener(new DownloadListener() {  
		    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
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

		String page = "";
		Intent fileIntent = getIntent();
		if (fileIntent != null) {
			page = fileIntent.getStringExtra("com.mivorio.dev661033.app727779.NAVIGATION_PAGE");
		}
		if (page != null && !page.equals("")) {
			String uri = "file:///android_asset/Html160042" + page;
			webView.loadUrl(uri);
		} else  if (bundle != null) {
			webView.restoreState(bundle);
		} else {
			webView.loadUrl(getString(R.string.Html160042_webview_content));
		}
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
    }
       
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (webView != null) {
			// Pairs with restoreState in onCreate, which brings the back list and page back after
			// recreation.
			webView.saveState(savedInstanceState);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Handles only request code 1 while a callback is pending; anything else goes to the
		// superclass.
		if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {
			boolean granted = true;
			// An empty result array, as from an interrupted request, counts as denial.
			if (grantResults.length > 0) {
				for (int grantResult : grantResults) {
					if (grantResult != PackageManager.PERMISSION_GRANTED) {
						granted = false;
						break;
					}
				}
			} else {
				granted = false;
			}
			pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
			// Cleared so a later result cannot answer the same callback twice.
			pendingGeoCallback = null;
			pendingGeoOrigin = null;
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back walks the WebView history first; the activity handles it only when no history is
		// left.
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
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		// Kept so startRefreshAnimation and onPageFinished can swap its action view.
		refreshItem = menu.findItem(R.id.refresh);
		if (loading) {
			startRefreshAnimation();
		}
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    if (item.getItemId() == R.id.refresh) {
	    	if (webView != null) {
		    	// Loading currentUrl rather than reloading restores the failed page after the
		    	// error path has swapped in about:blank.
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
		// WebView's onPause and onResume are looked up by name. A missing method or an access
		// error is swallowed, so this never throws.
		invokeWebViewMethod("onPause");
	    // Cookie syncing stops while paused and restarts in onResume.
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

		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		// Loads an ad into the same container that onCreate filled.
		AdManager.loadAd(this, layout, AdConfig.AdPlacement.DEFAULT);
	}

	private void invokeWebViewMethod(String methodName) {
		if (webView != null) {
			try {
				WebView.class.getMethod(methodName).invoke(webView);
			} catch (NoSuchMethodException e) {
			} catch (InvocationTargetException e) {
				return;
			} catch (IllegalAccessException e) {
			}
		}
	}
}
