/*
 * Interstitial helper whose checks and show attempt each return false, with the default ad type
 * and an empty reset.
 */
package uk.dralarix.charles.stanley;

import android.app.Activity;

/**
 * Unlike the appbrain helper, it leaves getSdkName to the base class.
 */
public final class NoOpInterstitialHelper extends InterstitialHelperBase
{
    @Override protected final boolean canShow(Activity activity) { return false; }
    @Override protected final boolean isCached() { return false; }
    @Override protected final boolean tryShow(Activity activity) { return false; }
    @Override protected final int getAdType() { return AdTypes.DEFAULT; }
    @Override protected final boolean isReady() { return false; }
    @Override protected final void reset() { }
}
