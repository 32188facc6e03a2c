/*
 * Checks which view intent the store helpers start from an activity under each store setting,
 * reading the next started activity and the latest toast through Robolectric. MarketUtils keeps
 * the store choice in static fields, so each test sets them and the after-hook restores the
 * defaults; without that reset, a later test would inherit another test's store.
 */
package galdadex.aghanicartoon.spactoon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MarketTest {
  private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

  @After
  public void resetStore() {
    MarketUtils.amazonStore = false;
    MarketUtils.customMarketUrl = "";
  }

  private String opened() {
    Intent intent = shadowOf(activity).getNextStartedActivity();
    // Joins action and data into one string so a test compares both at once; null means nothing
    // was started.
    return intent == null ? null : intent.getAction() + " " + intent.getDataString();
  }

  @Test
  public void market40549OpensTheAppsStorePage() {
    new Market40549().runIntent(activity);
    assertEquals("android.intent.action.VIEW market://details?id=galdadex.aghanicartoon.spactoon", opened());
  }

  @Test
  public void market40550OpensTheDevelopersStorePage() {
    new Market40550().runIntent(activity);
    assertEquals("android.intent.action.VIEW market://developer?id=galdadex", opened());
  }

  @Test
  public void withoutAStoreAppTheWebPageOpensAndWithoutABrowserAToastShows() {
    // With activity checking on, an intent that no installed activity resolves is not started, so
    // the store link fails and only the toast remains.
    shadowOf(activity.getApplication()).checkActivities(true);
    new Market40549().runIntent(activity);
    assertNull(opened());
    assertEquals("The store could not be opened.", ShadowToast.getTextOfLatestToast());

    // Registering a browser for this exact web address lets the developer page fall back to it.
    String web = "http://play.google.com/store/apps/developer?id=galdadex";
    ResolveInfo browser = new ResolveInfo();
    browser.activityInfo = new ActivityInfo();
    browser.activityInfo.packageName = "browser";
    browser.activityInfo.name = "browser.Main";
    shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
    new Market40550().runIntent(activity);
    assertEquals("android.intent.action.VIEW " + web, opened());
  }

  @Test
  public void amazonOpensThePackageAndShowsAToastWithoutOne() {
    MarketUtils.amazonStore = true;
    new Market40549().runIntent(activity);
    assertEquals("android.intent.action.VIEW amzn://apps/galdadex.aghanicartoon.spactoon", opened());

    new Market40550().runIntent(activity);
    // Under the alternative store, the developer page opens nothing and shows the failure toast
    // instead.
    assertNull(opened());
    assertEquals("The store could not be opened.", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void aCustomMarketOpensItsOwnAddress() {
    // The developer path and id are appended directly to the custom base address, which relies on
    // its trailing slash.
    MarketUtils.customMarketUrl = "https://apps.example.org/";
    new Market40550().runIntent(activity);
    assertEquals("android.intent.action.VIEW https://apps.example.org/developer?id=galdadex", opened());
  }
}
