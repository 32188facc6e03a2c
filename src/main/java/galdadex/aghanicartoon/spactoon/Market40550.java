package galdadex.aghanicartoon.spactoon;

import android.content.Context;
import android.widget.Toast;

/**
 * Same flow as Market40549, but the target comes from the Market40550_sublink resource. Amazon is
 * checked first, then a custom market, then Google Play.
 */
public class Market40550
{
	/**
	 * Start the Intent specific for opening the Market app.
	 * 
	 * @param context
	 *            Use your activity.
	 */
	public void runIntent(Context context)
	{
		// Get sublink from resources
		String sublink = context.getApplicationContext().getResources().getString(R.string.Market40550_sublink);

		// Build marketUrl from sublink
		if (MarketUtils.isAmazonStore())
		{
			String packageName = MarketUtils.extractPackageName(sublink);

			// An empty package name cannot form an Amazon link, so a toast is shown.
			if (packageName.length() > 0)
			{
				// Append the package to the amzn URL String
				MarketUtils.openMarket(context, "amzn://apps/" + packageName, "http://www.amazon.com/gp/mas/dl/" + packageName);
			} else
			{
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
		} else if (MarketUtils.isCustomMarket())
		{
			String strMarketUrl = MarketUtils.getCustomMarketUrl(context, sublink);

			// A null or empty custom URL is skipped silently, with no toast.
			if (strMarketUrl != null && !strMarketUrl.equals(""))
			{
				MarketUtils.openMarket(context, strMarketUrl, strMarketUrl);
			}
		} else
		// Use the Google Play/Market by default
		{
			// Only "details?" and "developer?" sublinks get "apps/" in the web URL, e.g.
			// .../store/apps/developer?id=x.
			MarketUtils.openMarket(
					context,
					"market://" + sublink,
					(sublink.startsWith("details?") || sublink.startsWith("developer?")) ? "http://play.google.com/store/apps/" + sublink
							: "http://play.google.com/store/" + sublink);
		}
	}
}
