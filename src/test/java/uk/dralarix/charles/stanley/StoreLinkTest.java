/*
 * Checks the menu's store links under Robolectric. Activity checking is turned on, so starting an
 * activity that no app handles fails, and handle registers a viewer activity for chosen URL
 * schemes to set which links can open. Menu item 1 opens the app's store page and item 2 the
 * developer page; the scheme used depends on which schemes resolve and on the device maker. When
 * no handler fits, nothing starts and a toast is shown.
 */
package uk.dralarix.charles.stanley;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StoreLinkTest {
    /**
     * The viewer is registered for VIEW with the default category and every scheme given, and is
     * named after the first of them.
     */
    static void handle(String... schemes) {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName c = new ComponentName("viewer", "viewer." + schemes[0]);
        IntentFilter f = new IntentFilter(Intent.ACTION_VIEW);
        f.addCategory(Intent.CATEGORY_DEFAULT);
        for (String s : schemes) f.addDataScheme(s);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(c);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(c, f);
    }

    // issue 6 job 1: menu store links: market:// or the play.google.com fallback; Amazon link, or toast without an app id
    @Test
    public void menuOpensStoreLinks() throws Exception {
        // Starting an activity that resolves to nothing now fails, which sends the app to its
        // fallback link.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        handle("http", "https");
        ShadowActivity a = shadowOf(Robolectric.buildActivity(Shoutcastradio_1598456147_8fa02529f5.class).setup().get());
        // Only http and https resolve, so the store page opens as a web link.
        a.clickMenuItem(1);
        assertEquals("http://play.google.com/store/apps/details?id=uk.dralarix.charles.stanley", a.getNextStartedActivity().getDataString());
        // From here market and amzn links resolve as well.
        handle("market", "amzn");
        a.clickMenuItem(2);
        assertEquals("market://developer?id=Dralarix", a.getNextStartedActivity().getDataString());
        // An Amazon maker makes item 1 use the amzn scheme.
        ShadowBuild.setManufacturer("Amazon");
        a.clickMenuItem(1);
        assertEquals("amzn://apps/uk.dralarix.charles.stanley", a.getNextStartedActivity().getDataString());
        a.clickMenuItem(2);
        // Nothing was started for item 2 on an Amazon device.
        assertNull(a.getNextStartedActivity());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
    }
}
