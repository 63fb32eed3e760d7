package uk.dralarix.charles.stanley;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

/**
 * Opens store links in the store that fits the device.
 */
final class MarketHelper {
    private MarketHelper() {
    }

    static boolean isAmazonDevice() {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    static boolean isSamsungDevice() {
        return "samsung".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * The app id of a "details?id=" sublink, "" for any other sublink.
     */
    static String getAmazonId(String sublink) {
        if (sublink.startsWith("details?id=")) {
            String id = sublink.substring("details?id=".length());
            int amp = id.indexOf('&');
            return (amp >= 0) ? id.substring(0, amp) : id;
        }
        return "";
    }

    /**
     * The Galaxy Store link for the sublink's app id, null when it has none.
     */
    static String resolveSamsungAppId(Context context, String sublink) {
        String id = getAmazonId(sublink);
        return (id.length() > 0) ? "samsungapps://ProductDetail/" + id : null;
    }

    /**
     * Opens url, and fallbackUrl when no app takes url.
     */
    static void openUrl(Context context, String url, String fallbackUrl) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(fallbackUrl)));
        }
    }
}
