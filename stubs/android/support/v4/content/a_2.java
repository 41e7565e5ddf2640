// Stand-in: the support library's ContextCompat under the obfuscated name that the app calls; hands on to ContextCompat.
package android.support.v4.content;

import android.content.Context;

public final class a_2 {

    private a_2() {
    }

    public static int checkSelfPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }
}
