/*
 * Robolectric tests that drive the SDK's ad flow through the public TGSDK static calls against the
 * local server that SdkTestBase starts. Most tests first edit the server's config for APP_ID
 * through config() or scene(), then preload, show or query ads. They check the ordered strings the
 * listeners append to events, plus the reports the server received. Config edits must come before
 * preload(), because the change only reaches the SDK through the next config fetch. showAndClose
 * waits for a network to reload, so several shows can run in a row.
 */
package com.ixderia.sgsdk.tgsdklib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ixderia.sgsdk.tgsdklib.ad.BannerContainer;
import com.ixderia.sgsdk.tgsdklib.ad.TGAdStatus;
import com.ixderia.sgsdk.tgsdklib.ad.TGBannerType;
import com.ixderia.sgsdk.tgsdklib.database.TGDatabaseHelper;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdTest extends SdkTestBase {

    /**
     * The server's config object for APP_ID; the tests change it in place, and the next config
     * fetch carries the change.
     */
    private JSONObject config() throws Exception {
        return server.adConfig(APP_ID);
    }

    /**
     * Indexes the server's "scenes" array; the tests use index 0 as the reward1 placement.
     */
    private JSONObject scene(int index) throws Exception {
        return config().getJSONArray("scenes").getJSONObject(index);
    }

    /** Shows a rewarded ad and closes it, then waits for the reload and the reward report. */
    private void showAndClose(String scene, String network) throws Exception {
        // The reward count is taken before the show, so the wait below needs a new reward report
        // and not an earlier one.
        int rewards = received(server.rewards).size();
        events.clear();
        TGSDK.showAd(activity, scene);
        assertEquals("showSuccess " + scene + " " + network, events.get(0));
        tapAd("Close");
        // Waits for both the reload at that network and the reward report; without it, a chained
        // call could find the network still loading.
        waitFor(() -> TGSDK.couldShowAd(scene, network) && received(server.rewards).size() > rewards);
    }

    @Test
    public void preloadReportsTheLoadedCallbacksByTypeThenSuccess() throws Exception {
        preload();
        assertTrue(events.toString(), events.containsAll(Arrays.asList("awardVideoLoaded vungle", "awardVideoLoaded adcolony", "interstitialLoaded adcolony")));
        // Three loaded callbacks in any order, then preloadSuccess as the fourth and last entry.
        assertEquals(4, events.size());
        assertTrue(events.get(3).startsWith("preloadSuccess "));
    }

    @Test
    public void preloadOnlyWifiOnMobileDataFailsWithNoWifi() throws Exception {
        start();
        TGSDK.preloadAdOnlyWIFI(activity, preloadListener);
        // Index 0 holds the entry from the initialization callback in start(); the failure carries
        // an empty ad name, hence the double space.
        assertEquals(Arrays.asList("preloadFailed  NOWIFI"), events.subList(1, events.size()));
    }

    @Test
    public void aRefusedConfigFetchUsesTheCachedConfigOrFails() throws Exception {
        start();
        // With the config removed, the server answers 404, and with nothing cached yet the preload
        // fails with that reply.
        Object known = server.adConfigs.remove(APP_ID);
        events.clear();
        TGSDK.preloadAd(activity, preloadListener);
        waitFor(() -> !events.isEmpty());
        assertTrue(events.get(0), events.get(0).startsWith("preloadFailed  ") && events.get(0).endsWith("404 : unknown app"));

        server.adConfigs.put(APP_ID, known);
        // A preload with the config restored leaves a copy stored on the device.
        preload();
        server.adConfigs.remove(APP_ID);
        events.clear();
        TGSDK.preloadAd(activity, preloadListener);
        waitFor(() -> events.stream().anyMatch(e -> e.startsWith("preload")));
        // With the config gone again, preload still ends in success from the stored copy.
        assertTrue(events.toString(), events.get(events.size() - 1).startsWith("preloadSuccess"));
    }

    @Test
    public void aNetworkWithoutAdapterFailsThroughTheNullSdk() throws Exception {
        // Adds a network that has no adapter to scene 1's content; it fails through the null SDK
        // while the others still load.
        scene(1).getJSONObject("adcontent").put("third_unityads", "10");
        preload();
        // Waits for the adcolony interstitial so the other networks have finished before the
        // checks.
        waitFor(() -> events.contains("interstitialLoaded adcolony"));
        assertTrue(events.toString(), events.contains("preloadFailed unityads unityads AD Plugin not found"));
        assertTrue(events.contains("fetchFailed unityads"));
        assertFalse(events.stream().anyMatch(e -> e.startsWith("preloadSuccess")));
    }

    @Test
    public void adStatusInEachCase() throws Exception {
        // This puts banner1 into the A/B test group that is shown no ads.
        scene(2).put("isab", 0);
        // Pushed through setSDKConfig, this leaves inter1 unfilled at adcolony, so inter1 reads as
        // TGADNotReady.
        config().getJSONObject("sdkconfig").put("AdcolonyUnfilled", "inter1");
        start();
        assertEquals(TGAdStatus.TGADNotPreload, TGSDK.getAdStatus("reward1"));
        preload();
        assertEquals(TGAdStatus.TGADIsOK, TGSDK.getAdStatus("reward1"));
        assertEquals(TGAdStatus.TGADConfigNotFound, TGSDK.getAdStatus("nowhere"));
        assertEquals(TGAdStatus.TGADIsABTest, TGSDK.getAdStatus("banner1"));
        assertFalse(TGSDK.couldShowAd("banner1"));
        events.clear();
        TGSDK.showAd(activity, "banner1");
        assertEquals(Arrays.asList("showFailed banner1  AD is in the A/B test's group shown no ads"), events);
        assertEquals(TGAdStatus.TGADNotReady, TGSDK.getAdStatus("inter1"));
        assertTrue(TGSDK.couldShowAd("reward1"));
        assertFalse(TGSDK.couldShowAd("inter1"));
        assertFalse(TGSDK.couldShowAd("inter1", "adcolony"));
        // Runs last because clearing the networks cuts connectivity for the rest of the test; even
        // the loaded reward1 then reads TGADNoNetwork.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).clearAllNetworks();
        assertEquals(TGAdStatus.TGADNoNetwork, TGSDK.getAdStatus("reward1"));
    }

    @Test
    public void showingARewardedAdReportsTheShowAndTheReward() throws Exception {
        preload();
        // The custom user data goes into the show report as "userdata".
        TGSDK.setCustomUserData("player-42");
        events.clear();
        TGSDK.showAd(activity, "reward1");
        tapAd("Click");
        tapAd("Close");
        waitFor(() -> received(server.rewards).size() == 1);
        assertEquals(Arrays.asList("showSuccess reward1 vungle", "click reward1 vungle", "complete reward1 vungle", "award true reward1", "close reward1 vungle true"), events);
        JSONObject show = received(server.shows).get(0);
        assertEquals(Arrays.asList("player-42", "reward1", "vungle"), Arrays.asList(show.getString("userdata"), show.getString("sceneid"), show.getString("adname")));
        JSONObject reward = received(server.rewards).get(0);
        // The reward report carries the same adid as the show report it belongs to.
        assertEquals(show.getString("adid"), reward.getString("adid"));
        assertEquals("1", reward.getString("success"));
        assertEquals(1, TGDatabaseHelper.getInstance().getShowADTimes());

        // The userdata form: it stands in the show report in place of the custom user data.
        waitFor(() -> TGSDK.couldShowAd("reward1", "vungle"));
        // A second argument that names no network is taken as userdata, so this still returns
        // true.
        assertTrue(TGSDK.couldShowAd("reward1", "guild=ravens"));
        TGSDK.showAd(activity, "reward1", "guild=ravens");
        waitFor(() -> received(server.shows).size() == 2);
        assertEquals("guild=ravens", received(server.shows).get(1).getString("userdata"));
    }

    @Test
    public void withholdRewardClosesWithoutReward() throws Exception {
        // withhold_reward on reward1 makes the close report isEarn false and skips the award.
        scene(0).put("withhold_reward", 1);
        preload();
        events.clear();
        TGSDK.showAd(activity, "reward1");
        tapAd("Close");
        assertTrue(events.toString(), events.contains("close reward1 vungle false"));
        assertFalse(events.contains("award true reward1"));
    }

    @Test
    public void theDailyCapEndsInShowFailed() throws Exception {
        // A cap of one show, so the second show fails with an empty network name.
        config().put("limit", new JSONObject().put("limit", 1));
        preload();
        showAndClose("reward1", "vungle");
        events.clear();
        TGSDK.showAd(activity, "reward1");
        assertEquals(Arrays.asList("showFailed reward1  AD show limit reached"), events);
    }

    @Test
    public void theShowListPicksFirstThenTheHighestPrice() throws Exception {
        // The show list names vungle, so the first show goes there before prices count.
        config().put("record", new JSONObject().put("lastTime", "t1").put("level", new JSONArray().put("third_vungle")));
        // A 2.5 price for reward1 at adcolony makes it the highest bid after the show list is
        // used.
        config().getJSONObject("adflow").put("adcolony", new JSONArray().put(new JSONObject().put("placement", "reward1").put("price", "2.5").put("type", "2")));
        preload();
        showAndClose("reward1", "vungle");
        showAndClose("reward1", "adcolony");

        // With the same record, the relaunched app does not return to the show list: its first
        // show already goes to adcolony by price.
        freshProcessKeepingData();
        preload();
        showAndClose("reward1", "adcolony");
    }

    @Test
    public void whenTheFirstWaterfallNetworkIsNotReadyTheNextShows() throws Exception {
        config().remove("adflow");
        // Vungle stays unfilled for reward1, so with no price list the waterfall moves on to
        // adcolony.
        config().getJSONObject("sdkconfig").put("VungleUnfilled", "reward1");
        preload();
        showAndClose("reward1", "adcolony");
    }

    @Test
    public void showTwiceShowsASecondAdAfterTheFirstCloses() throws Exception {
        // show_twice makes the first close start a second ad at adcolony, which yields two shows
        // and two reward reports.
        scene(0).put("show_twice", "1");
        preload();
        events.clear();
        TGSDK.showAd(activity, "reward1");
        tapAd("Close");
        assertEquals("showSuccess reward1 adcolony", events.get(events.size() - 1));
        tapAd("Close");
        assertEquals(2, events.stream().filter(e -> e.startsWith("showSuccess")).count());
        waitFor(() -> received(server.rewards).size() == 2);
    }

    @Test
    public void aBannerIsPlacedInTheGivenLayoutAndRemovedAgain() throws Exception {
        preload();
        FrameLayout layout = new FrameLayout(activity);
        // The 10, 20 offsets become the left and top margins, and 300 by 50 becomes the view's
        // size.
        TGSDK.setBannerConfig(layout, "banner1", TGBannerType.TGBannerNormal, 10, 20, 300, 50, 0);
        TGSDK.showAd(activity, "banner1");
        assertEquals(1, layout.getChildCount());
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) layout.getChildAt(0).getLayoutParams();
        assertEquals(Arrays.asList(10, 20, 300, 50), Arrays.asList(lp.leftMargin, lp.topMargin, lp.width, lp.height));
        TGSDK.closeBanner(activity, "banner1");
        assertEquals(0, layout.getChildCount());

        ViewGroup content = activity.findViewById(android.R.id.content);
        // Without a layout, the banner goes into the activity's content view.
        TGSDK.setBannerConfig("banner1", TGBannerType.TGBannerNormal, 0, 0, 300, 50, 0);
        TGSDK.showAd(activity, "banner1");
        assertEquals(1, content.getChildCount());
        TGSDK.closeBanner(activity, "banner1");
        assertEquals(0, content.getChildCount());

        BannerContainer banner = new BannerContainer(layout, "banner1", TGBannerType.TGBannerNormal, null, 0);
        View view = new View(activity);
        banner.show(activity, view);
        banner.close(activity);
        // Even after close, and with the banner ad set to null, a later show leaves the view
        // visible.
        banner.setBannerAd(null);
        banner.show(activity, view);
        assertEquals(View.VISIBLE, view.getVisibility());
    }

    @Test
    public void placementInfoAndReports() throws Exception {
        preload();
        // Values come from the placement's params_value, and a missing key gives null.
        assertEquals("50", TGSDK.parameterFromAdScene("reward1", "coins"));
        assertNull(TGSDK.parameterFromAdScene("reward1", "missing"));
        assertEquals("Level reward", TGSDK.getSceneNameById("reward1"));
        assertNull(TGSDK.getSceneNameById("nowhere"));
        TGSDK.reportAdRejected("reward1");
        TGSDK.showAdScene("inter1");
        // After preload, counters wait in a batch until a third one is sent; this flushes
        // ad_rejected and ad_preshow to the server.
        TGSDK.SendCounter("third");
        waitFor(() -> metadata("ad_preshow") != null);
        assertEquals("reward1", metadata("ad_rejected").getString("sceneid"));
        assertEquals("inter1", metadata("ad_preshow").getString("sceneid"));
    }
}
