/*
 * Starts another screen of this app from an activity, naming the target class within that
 * activity's own package in an explicit intent.
 */
package com.mivorio.dev661033.app727779;

import android.app.Activity;
import android.content.Intent;

/** Starts a screen of the app by its class name. */
public final class ActivityLauncher {

    private ActivityLauncher() {
    }

    public static void launch(Activity activity, String className) {
        activity.startActivity(new Intent().setClassName(activity, className));
    }
}
