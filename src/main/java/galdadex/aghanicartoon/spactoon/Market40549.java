package galdadex.aghanicartoon.spactoon;

import android.content.Context;
import android.widget.Toast;

/**
 * Target comes from the Market40549_sublink resource. Amazon is checked before a custom market,
 * and Google Play is the default.
 */
public class Market40549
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
		String sublink = context.getApplicationContext().getResources().getString(R.string.Market40549_sublink);

		// Build marketUrl from sublink
		if (MarketUtils.isAmazonStore())
		{
			String packageName = MarketUtils.extractPackageName(sublink);

			// With no package name there is no Amazon link, so the user gets a toast instead.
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

			// Unlike the Amazon branch, a null or empty URL opens nothing and shows no message.
			if (strMarketUrl != null && !strMarketUrl.equals(""))
			{
				MarketUtils.openMarket(context, strMarketUrl, strMarketUrl);
			}
		} else
		// Use the Google Play/Market by default
		{
			MarketUtils.openMarket(
					context,
					"market://" + sublink,
					(sublink.startsWith("details?") || sublink.startsWith("developer?")) ? "http://play.google.com/store/apps/" + sublink
							: "http://play.google.com/store/" + sublink);
		}
	}
}
