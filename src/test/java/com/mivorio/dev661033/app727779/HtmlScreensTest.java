/*
 * Runs all thirteen HTML archive screens through the same checks: first page and page extra,
 * refresh, back, downloads, link routing, load errors with retry, and location prompts. Each test
 * loops over SCREENS, opens a screen with the intent its tile would use, and drives the WebView's
 * client, chrome client and download listener directly. Results are read from Robolectric shadows,
 * such as the last URL loaded, the next started activity, the latest toast and the latest dialog.
 * Toast, dialog and activity-check state is global, so some checks reset it or switch it back
 * afterwards.
 */
package com.mivorio.dev661033.app727779;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;

/** The thirteen "HTML Archive" screens, each run through its own WebView clients. */
@RunWith(RobolectricTestRunner.class)
public class HtmlScreensTest {

    /**
     * Every test iterates this array, so a screen added here is covered by all of them.
     */
    private static final Class<?>[] SCREENS = {Html70448.class, Html160039.class, Html160040.class,
            Html160041.class, Html160042.class, Html160043.class, Html160044.class, Html160045.class,
            Html160046.class, Html160047.class, Html160048.class, Html160049.class, Html160050.class};

    /**
     * Extra key that carries a page path, such as "/page2.html", into a screen.
     */
    private static final String PAGE_EXTRA = "com.mivorio.dev661033.app727779.NAVIGATION_PAGE";

    /** Opens the screen as its dashboard tile does. */
    private static MivorioActivity open(Class<?> screen, String page) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
        // Without a page the extra is left out and the screen falls back to its index page.
        if (page != null) intent.putExtra(PAGE_EXTRA, page);
        MivorioActivity activity = (MivorioActivity) Robolectric
                .buildActivity(screen.asSubclass(MivorioActivity.class), intent).setup().get();
        // Lets the page load that the screen posted during setup run, so getLastLoadedUrl reflects
        // it.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static WebView webView(MivorioActivity activity) {
        return (WebView) activity.findViewById(R.id.webView1);
    }

    private static ShadowWebView web(MivorioActivity activity) {
        return shadowOf(webView(activity));
    }

    private static String page(Class<?> screen, String name) {
        return "file:///android_asset/" + screen.getSimpleName() + "/" + name;
    }

    @Test
    public void eachScreenLoadsItsFirstPageFromTheApp() throws Exception {
        for (Class<?> screen : SCREENS) {
            MivorioActivity activity = open(screen, null);
            // The screen name is the assertion message, so a failure tells which screen broke.
            assertEquals(screen.getSimpleName(), page(screen, "index.html"), web(activity).getLastLoadedUrl());
            try (InputStream in = activity.getAssets().open(screen.getSimpleName() + "/index.html")) {
                // Reading a first byte above zero shows the asset exists and is not empty.
                assertTrue(in.read() > 0);
            }
        }
    }

    @Test
    public void aNavigationPageExtraPicksThePage() {
        for (Class<?> screen : SCREENS) {
            // The extra starts with a slash and is appended to the screen's asset folder, matching
            // page(screen, "page2.html").
            assertEquals(page(screen, "page2.html"), web(open(screen, "/page2.html")).getLastLoadedUrl());
        }
    }

    @Test
    public void refreshReloadsBackStepsThroughHistoryAndDownloadsGoToAViewer() {
        for (Class<?> screen : SCREENS) {
            MivorioActivity activity = open(screen, null);
            WebView view = webView(activity);
            String first = page(screen, "index.html");
            // Reports index.html as the started page. page2 is loaded afterwards without that
            // callback, and refresh is expected to reload index.html.
            web(activity).getWebViewClient().onPageStarted(view, first, null);
            view.loadUrl(page(screen, "page2.html"));
            assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(R.id.refresh)));
            assertEquals(screen.getSimpleName(), first, web(activity).getLastLoadedUrl());

            // Without this the shadow says there is no history, and back would not reach goBack.
            web(activity).setCanGoBack(true);
            assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
            assertEquals(1, web(activity).getGoBackInvocations());

            // The download goes to an ACTION_VIEW intent typed with the given MIME type.
            web(activity).getDownloadListener().onDownloadStart("file:///sdcard/a.pdf", "", "", "application/pdf", 10);
            Intent viewer = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, viewer.getAction());
            assertEquals("application/pdf", viewer.getType());
        }
    }

    @Test
    public void linksAreKeptInsideHandedOutOrReportedUnsupported() {
        for (Class<?> screen : SCREENS) {
            MivorioActivity activity = open(screen, null);
            WebView view = webView(activity);
            WebViewClient client = web(activity).getWebViewClient();
            String name = screen.getSimpleName();

            // kept inside: the archive's own pages
            assertFalse(name, client.shouldOverrideUrlLoading(view, page(screen, "page2.html")));
            // A page of the archive itself is loaded in place and starts no activity.
            assertNull(shadowOf(activity).getNextStartedActivity());

            // handed out: mail, phone (dialled, not called, separators taken out), another screen of the app
            assertTrue(client.shouldOverrideUrlLoading(view, "mailto:info@example.com"));
            Intent mail = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, mail.getAction());
            assertEquals("mailto:info@example.com", mail.getDataString());

            assertTrue(client.shouldOverrideUrlLoading(view, "tel:+1 555-0100"));
            Intent dial = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_DIAL, dial.getAction());
            // "tel:+1 555-0100" reaches the dialler as "+15550100", with spaces and dashes
            // removed.
            assertEquals("+15550100", dial.getData().getSchemeSpecificPart());

            // The host names the target screen class and the path becomes its page extra.
            assertTrue(client.shouldOverrideUrlLoading(view, "mivorio://Html160040/page2.html"));
            Intent screenLink = shadowOf(activity).getNextStartedActivity();
            assertEquals(Html160040.class.getName(), screenLink.getComponent().getClassName());
            assertEquals("/page2.html", screenLink.getStringExtra(PAGE_EXTRA));

            // unsupported: a screen the app does not have, a link no installed app takes
            assertTrue(client.shouldOverrideUrlLoading(view, "mivorio://NoSuchScreen"));
            String toast = ShadowToast.getTextOfLatestToast();
            // An unknown screen gives a "Failed to open …" toast that ends with the name asked
            // for.
            assertTrue(name, toast.startsWith("Failed to open ") && toast.endsWith("NoSuchScreen"));
            // With activity checking on, Robolectric throws ActivityNotFoundException when no
            // activity matches. The geo link therefore takes the no-map-app path and shows its
            // toast.
            shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
            assertTrue(client.shouldOverrideUrlLoading(view, "geo:0,0?q=harbour"));
            assertEquals(name, activity.getString(R.string.no_app_found_to_open_map_location), ShadowToast.getTextOfLatestToast());
            // Turned back off so later intents in the loop are only recorded.
            shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        }
    }

    @Test
    public void aDownloadNoAppTakesIsReportedAndBackAfterTheRendererDiedKeepsTheAppRunning() {
        for (Class<?> screen : SCREENS) {
            MivorioActivity activity = open(screen, null);
            WebView view = webView(activity);
            String name = screen.getSimpleName();

            // Cleared so the toast read below can only come from this download.
            ShadowToast.reset();
            shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
            web(activity).getDownloadListener().onDownloadStart("file:///sdcard/a.xyz", "", "", "application/x-xyz", 10);
            // Switched off before the assertion, so a failure does not leave checking on for the
            // rest of the loop.
            shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
            assertEquals(name, activity.getString(R.string.no_app_found_to_open_url), ShadowToast.getTextOfLatestToast());

            // The client must claim the dead renderer by returning true. The back key that follows
            // must then run without throwing, and that is the whole check.
            assertTrue(web(activity).getWebViewClient().onRenderProcessGone(view, new RenderProcessGoneDetail() {
                @Override public boolean didCrash() { return true; }
                @Override public int rendererPriorityAtExit() { return 0; }
            }));
            activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        }
    }

    @Test
    public void aFailedPageShowsTheRetryDialogAndRetryLoadsItAgain() {
        for (Class<?> screen : SCREENS) {
            MivorioActivity activity = open(screen, null);
            WebView view = webView(activity);
            WebViewClient client = web(activity).getWebViewClient();
            String first = page(screen, "index.html");
            client.onPageStarted(view, first, null);

            // Cleared so a dialog left from the previous screen cannot satisfy the checks.
            ShadowDialog.reset();
            // The failing URL is not the page reported as started, so it counts as a failed part
            // of the page.
            client.onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "offline", page(screen, "logo.png"));
            assertNull("a failed part of the page is ignored", ShadowDialog.getLatestDialog());

            client.onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "offline", first);
            // A failure of the started page itself replaces the view's content with about:blank
            // before the retry dialog shows.
            assertEquals("about:blank", web(activity).getLastLoadedUrl());
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertNotNull(screen.getSimpleName(), dialog);
            assertTrue(dialog.isShowing());
            ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The retry load may be posted, so the looper runs before the URL is checked.
            ShadowLooper.idleMainLooper();
            assertEquals(first, web(activity).getLastLoadedUrl());
        }
    }

    @Test
    public void aLocationPromptIsAnsweredNoWhileLocationIsOffElseByThePermissionResult() {
        for (Class<?> screen : SCREENS) {
            MivorioActivity activity = open(screen, null);
            // A one-element array lets the anonymous callback hand back its answer; null means not
            // yet answered.
            final Boolean[] answer = new Boolean[1];
            GeolocationPermissions.Callback callback = new GeolocationPermissions.Callback() {
                @Override
                public void invoke(String origin, boolean allow, boolean retain) {
                    answer[0] = allow;
                }
            };

            web(activity).getWebChromeClient().onGeolocationPermissionsShowPrompt("file://", callback);
            // While geolocationEnabled is false, the prompt is answered with allow = false
            // straight away.
            assertEquals(screen.getSimpleName(), Boolean.FALSE, answer[0]);

            // With location on and not yet granted, the prompt waits for the permission result.
            answer[0] = null;
            // Set through reflection because the field is private to the activity.
            ReflectionHelpers.setField(activity, "geolocationEnabled", true);
            web(activity).getWebChromeClient().onGeolocationPermissionsShowPrompt("file://", callback);
            assertNull(answer[0]);
            assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
            // Request code 1 with both location permissions granted completes the waiting prompt
            // with allow = true.
            activity.onRequestPermissionsResult(1,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                    new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
            assertEquals(Boolean.TRUE, answer[0]);
        }
    }
}
