package uk.dralarix.charles.stanley;

import android.app.Activity;

/**
 * Stand-in for an ad SDK's interstitial helper: ad services are not part of this project, and
 * the helpers that extend this never show an ad.
 */
public abstract class InterstitialHelperBase {
    public String getSdkName() {
        return "none";
    }

    protected abstract boolean canShow(Activity activity);

    protected abstract boolean isCached();

    protected abstract boolean tryShow(Activity activity);

    protected abstract int getAdType();

    protected abstract boolean isReady();

    protected abstract void reset();
}
