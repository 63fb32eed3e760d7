/*
 * Interstitial helper reporting the SDK name "appbrain" and the default ad type; every check
 * returns a constant false, so it is never ready, cached or showable.
 */
package uk.dralarix.charles.stanley;

import android.app.Activity;

public final class AppBrainInterstitialHelper extends InterstitialHelperBase
{
    @Override public final String getSdkName() { return "appbrain"; }
    @Override protected final boolean canShow(Activity activity) { return false; }
    @Override protected final boolean isCached() { return false; }
    /**
     * Reports a failed show without using the activity.
     */
    @Override protected final boolean tryShow(Activity activity) { return false; }
    @Override protected final int getAdType() { return AdTypes.DEFAULT; }
    @Override protected final boolean isReady() { return false; }
    /**
     * Holds no state, so there is nothing to clear.
     */
    @Override protected final void reset() { }
}
