/*
 * Every check here looks only at the scheme or the parts of an android.net.Uri, so none of them
 * touches the network. The several aliases share a single implementation each, so changing the
 * core method changes all of its aliases.
 */
package com.mivorio.dev661033.app727779;

import android.net.Uri;
import android.telephony.PhoneNumberUtils;

/**
 * Sorts the links of the web screens and gives the text shown for them.
 */
public class UrlUtils {

    /** Display text longer than this is cut by formatForDisplay. */
    private static final int MAX_DISPLAY_LENGTH = 64;

    /** True for a link to one of this app's screens (scheme mivorio), see IntentHelper.openUri. */
    public static boolean isAppUri(Uri uri) {
        // Uri.getScheme returns the scheme as written, so this comparison is case-sensitive.
        return "mivorio".equals(uri.getScheme());
    }

    /** Same as isAppUri. */
    public static boolean isInternalLink(Uri uri) {
        return isAppUri(uri);
    }

    /**
     * True for content the WebView shows itself even when links are opened outside the app:
     * the app's own pages (file:) and about:, data: and javascript: addresses.
     */
    public static boolean shouldLoadInWebView(Uri uri) {
        String scheme = uri.getScheme();
        return "file".equals(scheme) || "about".equals(scheme)
                || "data".equals(scheme) || "javascript".equals(scheme);
    }

    /** Same as shouldLoadInWebView. */
    public static boolean shouldLoadInternally(Uri uri) {
        return shouldLoadInWebView(uri);
    }

    /** The link as readable text, with escaped characters decoded. */
    public static String getDisplayUrl(Uri uri) {
        // Decoding turns "%20" back into a space, so the result is for display only and is not a
        // usable link.
        return Uri.decode(uri.toString());
    }

    /** The host part of the link, or the whole link as text when it has none. */
    public static String getHost(Uri uri) {
        String host = uri.getHost();
        // Links without a host, such as mailto: or data:, fall back to their whole decoded text,
        // which formatForDisplay can then shorten.
        return host != null ? host : getDisplayUrl(uri);
    }

    /** Cuts display text to MAX_DISPLAY_LENGTH characters (data: addresses can be huge). */
    public static String formatForDisplay(String text) {
        if (text == null || text.length() <= MAX_DISPLAY_LENGTH) {
            return text;
        }
        // One character is kept back for the ellipsis, so a 100-character text becomes its first
        // 63 characters plus the ellipsis, exactly 64. A null text is returned unchanged.
        return text.substring(0, MAX_DISPLAY_LENGTH - 1) + "\u2026";
    }

    /** Same as formatForDisplay. */
    public static String sanitize(String text) {
        return formatForDisplay(text);
    }

    /** A tel: URI with the separators (spaces, dashes, brackets) taken out of the number. */
    public static Uri normalizePhoneUri(Uri uri) {
        // For example, "tel:12 34-56" becomes "tel:123456". fromParts encodes the number again, so
        // a leading "+" stays part of it.
        return Uri.fromParts("tel", PhoneNumberUtils.stripSeparators(uri.getSchemeSpecificPart()), null);
    }

    /** Same as normalizePhoneUri. */
    public static Uri toDialUri(Uri uri) {
        return normalizePhoneUri(uri);
    }

    /** Same as normalizePhoneUri. */
    public static Uri getPhoneNumber(Uri uri) {
        return normalizePhoneUri(uri);
    }
}
