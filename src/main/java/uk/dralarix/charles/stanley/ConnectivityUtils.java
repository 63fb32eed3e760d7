package uk.dralarix.charles.stanley;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network checks; RadioApplication hands over the app's context when the app starts.
 */
final class ConnectivityUtils {
    static Context context;

    private ConnectivityUtils() {
    }

    static boolean isConnected() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = (cm != null) ? cm.getActiveNetworkInfo() : null;
        return (info != null) && info.isConnected();
    }
}
