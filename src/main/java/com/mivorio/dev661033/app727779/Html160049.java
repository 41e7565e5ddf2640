/*
 * Shows HTML content in a WebView inside a toolbar activity with a refresh menu item and an ad
 * area. onCreate configures the WebView and attaches a WebClient and a ChromeClient. The WebClient
 * routes each navigation by URI scheme, either to another app or back to the WebView. The
 * ChromeClient answers location prompts, and the fields currentUrl, lastUrl, pageLoading, resumed
 * and refreshItem tie page events to the menu, the error dialog and the back key. A location
 * prompt parks its callback in geoCallback and geoOrigin until onRequestPermissionsResult answers
 * and clears them, and onPause and onResume stop and start cookie syncing.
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

public class Html160049 extends MivorioActivity {
	/**
	 * Both permissions are requested together with request code 1, the only code
	 * onRequestPermissionsResult treats as the location request.
	 */
	private static String[] PERMISSIONS = { "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION" };
	/**
	 * Shared by all instances of this activity; isParentReachable asks it about the "material"
	 * target.
	 */
	private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

	/**
	 * -1 means not loaded yet; onCreate fills it from ShareUtils only while it still holds -1.
	 */
	int configId = -1;
	
	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Html160049_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.webview_main);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return (String) "HTML Archive";
	}

	/**
	 * Its location path reads geolocationEnabled and writes geoCallback and geoOrigin of the
	 * enclosing activity.
	 */
	final class ChromeClient extends WebChromeClient {
        private ChromeClient() {}

        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota,
				long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size, so an estimate of 5 MB gives a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

		@Override
		public final void onGeolocationPermissionsShowPrompt (final String origin, final GeolocationPermissions.Callback callback) {
			// When geolocationEnabled is false, the else branch denies every origin without asking
			// the user.
			if (geolocationEnabled) {
				// Only when both fine and coarse location are already granted does the origin get
				// access at once; the final false keeps the WebView from remembering the answer.
				if (ContextCompat.checkSelfPermission(Html160049.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
						&& ContextCompat.checkSelfPermission(Html160049.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					callback.invoke(origin, true, false); // Permission already granted
				} else {
					// Stored so the dialog listeners and onRequestPermissionsResult can answer
					// later; a newer prompt overwrites one still pending.
					geoCallback = callback;
					geoOrigin = origin;
					// With no rationale to show for either permission, the system request goes out
					// directly; otherwise an explanation dialog comes first.
					if (!ActivityCompat.shouldShowRequestPermissionRationale(Html160049.this, Manifest.permission.ACCESS_FINE_LOCATION) &&
							!ActivityCompat.shouldShowRequestPermissionRationale(Html160049.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
						ActivityCompat.requestPermissions(Html160049.this, PERMISSIONS, 1);
					} else {
						String msg = getString(R.string.location_permission_request);

						DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int what) {
								switch (what) {
									case DialogInterface.BUTTON_NEGATIVE:
										// User cancelled the dialog
										geoCallback.invoke(geoOrigin, false, false);
										break;
									// The system request's result arrives in
									// onRequestPermissionsResult with code 1, which then answers
									// geoCallback.
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Html160049.this, PERMISSIONS, 1);
										break;
									default:
										break;
								}
							}
						};

						// Dismissing the dialog by back or an outside touch also denies, so the
						// pending callback is always answered.
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								geoCallback.invoke(geoOrigin, false, false);
							}
						};

						new android.support.v7.app.AlertDialog.Builder(Html160049.this)
								.setMessage(msg)
								.setPositiveButton(android.R.string.ok, listener)
								.setNegativeButton(android.R.string.cancel, listener)
								.setOnCancelListener(cancelListener)
								.create()
								.show();
					}
				}
			} else {
				callback.invoke(origin, false, false); // Location not allowed
			}
		}
    }
	
	/**
	 * Swaps the refresh item's view for a progress layout; before the menu exists refreshItem is
	 * null and nothing happens, which is why onCreateOptionsMenu calls this again while a page is
	 * loading.
	 */
	protected final void startRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
		}
	} 
	
	final class WebClient extends WebViewClient {

		/**
		 * The last URL handled or launched; handleUrl replays it when the WebView is sent to
		 * about:blank.
		 */
		String lastUrl = "";
		
		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			// After destroy the field is nulled, and onKeyDown, the refresh item,
			// onSaveInstanceState and invokeWebViewMethod all check it for null; returning true
			// tells the system the crash was handled so the app process keeps running.
			if (webView != null) {
				webView.destroy();
				webView = null;
			}
			
			return true;
		}
		
		private void handleLoadError(final WebView view, final String failingUrl) {
			// Failures for any URL other than the page being shown are ignored, so a broken
			// subresource does not blank the page.
			if (currentUrl == null || !currentUrl.equals(failingUrl)) {
				return;
			}
			
			// about:blank hides the WebView's error page; onPageStarted leaves currentUrl
			// unchanged for it, so Retry still reloads the failed page.
			view.loadUrl("about:blank");
			
			// The dialog appears only while the activity is in the foreground, with resumed set in
			// onResume and cleared in onPause, and not finishing.
			if (resumed && !isFinishing()) {
				android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(Html160049.this);

				dialogBuilder.setTitle("No Internet connection");
				dialogBuilder.setMessage("Please check your connection and try again.");

				dialogBuilder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						if (currentUrl != null) {
							view.loadUrl(currentUrl);
						}
					}
				});
				dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				});
				dialogBuilder.create().show();
			}
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			
		}

		@Override
		public final void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Skipping about:blank keeps currentUrl pointing at the real page for Retry and the
			// refresh item.
			if (!url.equals("about:blank")) {
				currentUrl = url;	
			}
			
			// pageLoading lets onCreateOptionsMenu restart the animation when the menu is built
			// during a load.
			pageLoading = true;
			startRefreshAnimation();
		}

        @Override
        public final void onPageFinished(WebView view, String url) {
			pageLoading = false;
			if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
			}
			
			// Flushes cookies to storage after each finished page.
			CookieSyncManager.getInstance().sync();
			
			// Clearing history once the blank page is shown empties the back list, so onKeyDown's
			// canGoBack check passes the back key to the activity.
			if (url.equals("about:blank")) {
				view.clearHistory();
			}
        }
        
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			// Both error callbacks reduce to the failing URL and share handleLoadError.
			handleLoadError(view, failingUrl);
		}
		
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError (WebView view, WebResourceRequest request, WebResourceError error) {
			int errorCode = error.getErrorCode();
			String failingUrl = request.getUrl().toString();
			handleLoadError(view, failingUrl);
		}

		@Override
		public final WebResourceResponse shouldInterceptRequest(WebView view,String url) {
			return super.shouldInterceptRequest(view, url);
		}
		
		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Null or empty URLs are consumed, so the WebView loads nothing, and lastUrl takes
			// that value.
			if (url == null || url.equals("")) {
				lastUrl = url;
				return true;
			}
			
			Uri uri = Uri.parse(url);
			return handleUrl(view, uri);
        }
		
		/**
		 * Both overloads forward to handleUrl, whose result decides: true means the app handled
		 * the URL, false lets the WebView load it.
		 */
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public final boolean shouldOverrideUrlLoading (WebView view, WebResourceRequest request) {
			Uri uri = request.getUrl();
			return handleUrl(view, uri);
        }

		/**
		 * lastUrl is set before the launch, whether or not it succeeds; any exception shows
		 * errorMsg unless it is 0 and yields false.
		 */
		private boolean launchIntentForUrl(String intentAction, Uri uri, int errorMsg) {
			lastUrl = uri.toString();
			
			Intent intent = null;
			boolean ret = false;
			
			try {
				intent = new Intent(intentAction, uri);
				startActivity(intent);
				
				ret = true;
				
			} catch (Exception ex) {
				if (errorMsg != 0) {
					Toast.makeText(getApplicationContext(), errorMsg, Toast.LENGTH_SHORT).show();	
				}
				
				ret = false;
			}
			
			return ret;
		}

		/**
		 * Builds the intent through IntentHelper.createIntent with defaultMessage, and every
		 * failure shows the same toast.
		 */
		private boolean launchUrlWithChooser(Uri uri, String defaultMessage) {
			lastUrl = uri.toString();
			
			Intent intent = null;
			boolean ret = false;
			
			try {
				intent = IntentHelper.createIntent(uri, defaultMessage);
				startActivity(intent);
				
				ret = true;
			} catch (Exception ex) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				
				ret = false;
			}
			
			return ret;
		}
		
		/**
		 * Branch order matters: app URIs, then tel, sms (only without externalHandling), mailto,
		 * geo, market and the last fixed scheme, then external handling, then the asset and blank
		 * cases. Every scheme branch returns true even when no app opens the link, so the WebView
		 * never loads these schemes.
		 */
		private boolean handleUrl(WebView view, Uri uri) {
			String action = uri.getScheme();
			String url = uri.toString();

			// App links are checked first and are always consumed, even when no app opens them.
			// The WebView never loads them itself.
			if (UrlUtils.isAppUri(uri)) {
				boolean ok = IntentHelper.openUri(Html160049.this, uri);

				if (!ok) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
				}
				
				lastUrl = uri.toString();
				return true;
			}

			if ("tel".equals(action)) {
				// The number is extracted from the tel URI and rebuilt; ACTION_DIAL opens the
				// dialer with it filled in without placing a call.
				Uri dialUri = IntentBuilder.prepareUri(UrlUtils.getPhoneNumber(uri), 5432);
				launchIntentForUrl(Intent.ACTION_DIAL, dialUri, R.string.dialer_not_available);

				return true;
			}
			
			// With externalHandling on, sms links skip this branch and reach the external-handling
			// block below instead.
			if (!externalHandling && ("sms".equals(action) || "smsto".equals(action))) {
				Uri smsUri = IntentBuilder.prepareUri(uri, 5432);
				launchUrlWithChooser(smsUri, action);
				return true;
			}
			
			if ("mailto".equals(action)) {
				Uri mailUri = IntentBuilder.prepareUri(uri, 5418);
				launchIntentForUrl(Intent.ACTION_VIEW, mailUri, R.string.no_email_clients_configured);

				return true;
			}

			if ("geo".equals(action)) {
				Uri geoUri = IntentBuilder.prepareUri(uri, 5418);
				launchIntentForUrl(Intent.ACTION_VIEW, geoUri, R.string.no_app_found_to_open_map_location);
				return true;
			}

			if ("market".equals(action)) {
				Uri marketUri = IntentBuilder.prepareUri(uri, 5432);
				launchIntentForUrl(Intent.ACTION_VIEW, marketUri, R.string.no_app_found_to_open_market_link);
				return true;
			}
			
			if ("vnd.youtube".equals(action)) {
				Uri youtubeUri = IntentBuilder.prepareUri(uri, 5383);
				launchIntentForUrl(Intent.ACTION_VIEW, youtubeUri, R.string.no_app_found_to_open_url);
				return true;
			}
			
			// In external mode every remaining URL either loads in the WebView (false) or is sent
			// to a browser (true).
			if (externalHandling) {
				Uri launchUri = null;
				String launchURL = null;
				try {
					// URIs the WebView shows itself return false, so the WebView tries to load them itself
					// instead of passing them to a browser.
					if (UrlUtils.shouldLoadInWebView(uri)) {
						lastUrl = url;
						return false;
					}

					// If this conversion or toString throws, launchUri may still be null, which
					// the catch block uses to pick the URL it shows.
					launchUri = IntentBuilder.toExternalUri(uri);
					
					launchURL = launchUri.toString();
					
					try {
						IntentHelper.openInBrowser(view.getContext(), launchURL);
					} catch (ActivityNotFoundException ex) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}

					lastUrl = launchURL;
					return true;
				} catch (Exception e) {
					// The toast shows the sanitized original when it would load in the WebView,
					// the converted URI if conversion succeeded, otherwise the original.
					if (UrlUtils.shouldLoadInWebView(uri)) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
								UrlUtils.sanitize(UrlUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
						
						lastUrl = url;
					} else if (launchUri != null) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
								UrlUtils.getDisplayUrl(launchUri)), Toast.LENGTH_SHORT).show();
						
						lastUrl = launchURL;
					} else {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
								UrlUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
						
						lastUrl = url;
					}

					return true;
				}
			}

			// The asset webkit folder loads in the WebView as is, without updating lastUrl.
			if ("file:///android_asset/webkit/".equals(url)) {
				return false;
			}
			
			// Navigating to about:blank replays lastUrl instead. For example, lastUrl "tel:123"
			// has scheme tel, so isSkip is true and handleUrl dials again rather than loading tel
			// in the WebView; an http lastUrl is simply reloaded.
			if ("about:blank".equalsIgnoreCase(url)) {
				Uri lastUri = Uri.parse(lastUrl);

				if (lastUri != null) {
					String scheme = lastUri.getScheme();
					boolean isSkip = "mivorio".equals(scheme) || ("tel".equals(scheme) || "mailto".equals(scheme) ||
							"geo".equals(scheme) || "market".equals(scheme) || "vnd.youtube".equals(scheme) ||
							"sms".equals(scheme) || "smsto".equals(scheme));

					if (!isSkip) {
						view.loadUrl(lastUrl);
					} else {
						handleUrl(view, lastUri);
					}
				} else {
					view.loadUrl(lastUrl);
				}
			} else {
				// Any other URL loads normally; recording it lets a later about:blank navigation
				// return to it.
				lastUrl = url;
				return false;
			}

			// After the replay, the about:blank navigation itself is consumed.
			return true;
		}
	}

	private int lastRequestCode = -1;
	/**
	 * Switches handleUrl between sending ordinary URLs to a browser and letting the WebView load
	 * them; it also disables the sms branch.
	 */
	private boolean externalHandling = false;
	
	private boolean pageLoading = false;
	private boolean geolocationEnabled = false;
	/**
	 * Drives all zoom-related settings in onCreate together.
	 */
	private boolean zoomEnabled = true;
	
	/**
	 * Pending location prompt, non-null only between a permission request and its answer.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (configId == -1) {
			configId = ShareUtils.getConfigId(this);		
		}
		
		setToolbarTitle(R.string.Html160049_activity_title);
		
		// Must run before the CookieSyncManager.getInstance calls in onPageFinished, onPause and
		// onResume.
		CookieSyncManager.createInstance(this);
		
		webView = (WebView)findViewById(R.id.webView1);	
		// Clients are attached before any loadUrl below, so the first page already passes through
		// them.
		webView.setWebChromeClient(new ChromeClient());
		
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		
		WebClient client = new WebClient();
		
		webView.setWebViewClient(client);
		webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Points WebView databases at the databases folder in the app's private data directory.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // Both calls exist only from API 21; compatibility mode lets some insecure content load on
        // secure pages.
        if (Build.VERSION.SDK_INT >= 21) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager cookieMgr = CookieManager.getInstance();
            cookieMgr.setAcceptThirdPartyCookies(webView, true);
        }
		
		if (Build.VERSION.SDK_INT > 7) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// Pinch zoom stays available while the on-screen zoom buttons are hidden.
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
		
        // A download goes to an app that accepts its MIME type; if none exists the URL goes to a
        // browser, and only if that fails too does a toast appear.
        webView.setDownloadListener(new DownloadListener() {
			  @Override
			  public void onDownloadStart(String url, String userAgent,
			                                  String contentDisposition, String mimetype,
			                                  long contentLength) {
				  
				  Intent intent = new Intent(Intent.ACTION_VIEW); 
				  intent.setDataAndType(Uri.parse(url), mimetype);
				  
				  try {
					  startActivity(intent);
				  } catch (ActivityNotFoundException e) {
						try {
							IntentHelper.openInBrowser(webView.getContext(), url);
						} catch (ActivityNotFoundException ex) {
							Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
						}
				  }
			   }
		});
        
		// The extra names a file under the activity's asset folder; without it, saved state is
		// restored, or the default content loads on a fresh start.
		Intent intent = getIntent();
        
        String filename = "";
        
        if (intent != null) {
        	filename = intent.getStringExtra("com.mivorio.dev661033.app727779.NAVIGATION_PAGE");
        }
        
        if (filename == null || filename.equals("")) {
        	if (savedInstanceState != null) {
        		webView.restoreState(savedInstanceState);
        	} else {
        		webView.loadUrl(getString(R.string.Html160049_webview_content));
        	}
        } else {
        	String url = "file:///android_asset/Html160049" + filename;
        	webView.loadUrl(url);
        }
        
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdSettings.AdPlacement.DEFAULT);
	}
	
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	// webView may already be null after the render process died.
    	if (webView != null) {
    		webView.saveState(outState);    		
    	}
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    	// Only code 1 with a pending prompt is handled here; everything else goes to the
    	// superclass.
    	if (requestCode == 1 && geoCallback != null && geoOrigin != null) {
			boolean allGranted = false;

			// An empty result array, as from an interrupted request, counts as denial; otherwise
			// every entry must be granted.
			if (grantResults.length > 0) {
				allGranted = true;

				for (int result : grantResults) {
					if (result != PackageManager.PERMISSION_GRANTED) {
						allGranted = false;
						break;
					}
				}
			}

			geoCallback.invoke(geoOrigin, allGranted, false);
			// Cleared so a later result with code 1 cannot answer the same prompt twice.
			geoCallback = null;
			geoOrigin = null;
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // The back key walks the WebView's history before the activity handles it.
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
    	MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.webview_options_menu, menu);
        
        // Kept for startRefreshAnimation and onPageFinished, which swap its view during loads.
        refreshItem = menu.findItem(R.id.refresh);

        if (pageLoading) {
        	startRefreshAnimation();
        }
        
        return super.onCreateOptionsMenu(menu);
    }

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	int menuId = item.getItemId();
    	
    	switch (menuId) {
    	// Reloads currentUrl rather than the shown page, so after an error's about:blank the
    	// failed page is tried again; reload() applies only before any page has started.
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
    
    MenuItem refreshItem;

    @Override
    public void onPause() {
        super.onPause();
        
        // Forwarded by name through invokeWebViewMethod rather than called directly.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        // Clearing resumed keeps handleLoadError from showing its dialog while in the background.
        resumed = false;
    }
    
    WebView webView;

    /**
     * Looks up a public no-argument WebView method by name and calls it; lookup, access and
     * invocation failures are all ignored, and nothing happens once webView is null.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
        try {
            WebView.class.getMethod(methodName).invoke(webView);
        } catch (NoSuchMethodException e) {
        } catch (IllegalAccessException e) {
        } catch (InvocationTargetException e) {
        }
	}
    }

    @Override
    public void onDestroy() {
    	super.onDestroy();
    }
    
    private String currentUrl;
    private boolean resumed;
    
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
		
    	// Loads the ad into the same layout and placement as onCreate.
    	AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdSettings.AdPlacement.DEFAULT);
	}
}
