/*
 * Starts the intents that hand links to a viewing app or to one of this app's own screens. An
 * app's own screen link maps the URI host to a class name in this package, and the URI path to the
 * NAVIGATION_PAGE extra. It checks that the class resolves before starting it, and reports success
 * as a boolean.
 */
package com.mivorio.dev661033.app727779;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Starts the intents that hand links from the web screens to this app's other screens or to
 * other apps.
 */
public class IntentHelper {

    /**
     * Opens url in the app that views it, a browser for web pages. ActivityNotFoundException
     * reaches the caller when no app does.
     */
    public static void openInBrowser(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Starting an activity from a context that is not an Activity needs
        // FLAG_ACTIVITY_NEW_TASK, because there is no task to add the activity to.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** Same as openInBrowser. */
    public static void openUrl(Context context, String url) {
        openInBrowser(context, url);
    }

    /**
     * A chooser over the apps that view uri (sms and smsto links), titled with title.
     */
    public static Intent createIntent(Uri uri, String title) {
        // The chooser wraps the view intent, so the user picks an app each time even when a
        // default is set.
        return Intent.createChooser(new Intent(Intent.ACTION_VIEW, uri), title);
    }

    /** Same as createIntent. */
    public static Intent buildIntent(Uri uri, String title) {
        return createIntent(uri, title);
    }

    /**
     * Opens a link to one of this app's screens, mivorio://ScreenClass/page.html: the screen is
     * started with the page (the path, which may be empty) in its NAVIGATION_PAGE extra. Returns
     * false when the app has no such screen or it cannot be started.
     */
    public static boolean openUri(Activity activity, Uri uri) {
        String screen = uri.getHost();
        if (screen == null || screen.length() == 0) {
            return false;
        }
        Intent intent = new Intent();
        // The host is used as given, as a simple class name. For example, host NewsActivity
        // becomes the package name plus ".NewsActivity".
        intent.setComponent(new ComponentName(activity.getPackageName(),
                activity.getPackageName() + "." + screen));
        String page = uri.getPath();
        // The path keeps its leading slash, so the extra holds "/page.html" rather than
        // "page.html".
        if (page != null && page.length() > 0) {
            intent.putExtra("com.mivorio.dev661033.app727779.NAVIGATION_PAGE", page);
        }
        // A class that is missing, or not declared as an activity, does not resolve. The method
        // then returns false instead of throwing.
        if (activity.getPackageManager().resolveActivity(intent, 0) == null) {
            return false;
        }
        try {
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
