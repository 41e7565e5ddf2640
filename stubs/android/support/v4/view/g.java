// Stand-in: the support library's menu-item progress helper under the obfuscated name that the app calls; hands on to MenuItemCompat.
package android.support.v4.view;

import android.view.MenuItem;

public final class g {

    private g() {
    }

    /** Clears the progress action view from the item. */
    public static void a(MenuItem item) {
        MenuItemCompat.setActionView(item, null);
    }

    /** Shows an indeterminate progress action view on the item. */
    public static void b(MenuItem item) {
        MenuItemCompat.setActionView(item, com.mivorio.dev661033.app727779.R.layout.refresh_progress);
    }
}
