/*
 * Reads a store sublink from a string resource and passes it to MarketHelper, choosing the Amazon,
 * Samsung or Play form depending on which device check succeeds first, in that order.
 */
package uk.dralarix.charles.stanley;

import android.content.Context;
import android.widget.Toast;

public class Googleplay_1598018856_98204e37b5 {

	// Opens the store link from the sublink resource in the store that fits the device.
	public void runIntent(Context context) {
		String sublink = context.getApplicationContext().getResources().getString(R.string.Googleplay_1598018856_98204e37b5_sublink);

		if (MarketHelper.isAmazonDevice()) {
			String id = MarketHelper.getAmazonId(sublink);
			// An empty Amazon id falls through to a short toast instead of opening a link.
			if (id.length() > 0) {
				MarketHelper.openUrl(context, "amzn://apps/" + id, "http://www.amazon.com/gp/mas/dl/" + id);
			} else {
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
		} else if (MarketHelper.isSamsungDevice()) {
			String id = MarketHelper.resolveSamsungAppId(context, sublink);
			// Nothing happens if the Samsung id cannot be resolved.
			if (id != null && !id.equals("")) {
				MarketHelper.openUrl(context, id, id);
			}
		} else {
			String marketUrlPrefix;
			if (sublink.startsWith("details?") || sublink.startsWith("developer?")) {
				marketUrlPrefix = "http://play.google.com/store/apps/";
			} else if (sublink.startsWith("dev?")) {
				marketUrlPrefix = "https://play.google.com/store/apps/";
			} else {
				marketUrlPrefix = "http://play.google.com/store/";
			}
			MarketHelper.openUrl(context, "market://" + sublink, marketUrlPrefix + sublink);
		}

	}

}
