/*
 * Keeps the store choice in two static fields that the query methods read. openMarket does not
 * consult them; it tries its two links in order.
 */
package galdadex.aghanicartoon.spactoon;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Opens store links for Market40549 and Market40550. Which store the app is built for is set here:
 * Google Play by default, Amazon when amazonStore is set, a custom market when customMarketUrl is
 * set.
 */
public class MarketUtils
{
	static boolean amazonStore = false;
	/** Base address of a custom market, which the sublink is appended to; empty for none. */
	static String customMarketUrl = "";

	public static boolean isAmazonStore()
	{
		return amazonStore;
	}

	public static boolean isCustomMarket()
	{
		return customMarketUrl.length() > 0;
	}

	/**
	 * The package from a "details?id=PKG" sublink, anything after '&' dropped; else "".
	 */
	public static String extractPackageName(String sublink)
	{
		// details?id=a.b&hl=en gives a.b, and details?id=a.b gives a.b. A sublink such as id=a.b
		// gives an empty string because the prefix must start it.
		if (!sublink.startsWith("details?id="))
			return "";
		String packageName = sublink.substring("details?id=".length());
		int end = packageName.indexOf('&');
		return end >= 0 ? packageName.substring(0, end) : packageName;
	}

	public static String getCustomMarketUrl(Context context, String sublink)
	{
		// The context is unused. With base B and sublink details?id=p the result is Bdetails?id=p,
		// so B must end where a sublink can follow.
		return isCustomMarket() ? customMarketUrl + sublink : "";
	}

	/**
	 * Opens marketUrl; where no app takes it, webUrl; where none takes that either, shows a toast.
	 */
	public static void openMarket(Context context, String marketUrl, String webUrl)
	{
		try
		{
			// ActivityNotFoundException means no installed app takes the URI, which moves on to
			// the next fallback.
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl)));
		} catch (ActivityNotFoundException e)
		{
			try
			{
				context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl)));
			} catch (ActivityNotFoundException e2)
			{
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
		}
	}
}
