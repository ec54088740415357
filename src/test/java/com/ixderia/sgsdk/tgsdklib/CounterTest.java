/*
 * Robolectric tests of the counter reports that TGSDK sends to the server's counters list. They
 * cover the fields in each counter and its metadata, and how counters batch after a preload. They
 * also cover counters that failed and are stored for a later resend, and the pending ones onStop
 * keeps for the next launch. Other tests cover the batch size the server can set, forwarding to
 * the data endpoint and the app-events logger, and the payment counters. Checks go through
 * SdkTestBase's counterIds and metadata, which read the counters the server received, in order.
 */
package com.ixderia.sgsdk.tgsdklib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.facebook.appevents.AppEventsLogger;
import com.ixderia.sgsdk.tgsdklib.ad.TGSDKAD;

import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CounterTest extends SdkTestBase {

    /**
     * A one-entry map for the SendCounter overload that takes a HashMap.
     */
    private static HashMap<String, String> params(String key, String value) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put(key, value);
        return params;
    }

    @Test
    public void aCounterReachesTheServerWithItsFields() throws Exception {
        start();
        TGSDK.SendCounter("level_up", params("level", "3"));
        waitFor(() -> metadata("level_up") != null);
        JSONObject meta = metadata("level_up");
        assertEquals("3", meta.getString("level"));
        assertEquals("com.ixderia.sgsdk.example", meta.getString("bundle_id"));
        assertEquals("device-1", meta.getString("udid"));
        // Looked up by id because start() also sends "active" counters before this one.
        JSONObject counter = received(server.counters).get(counterIds().indexOf("level_up"));
        assertEquals(TGSDK.getInstance().tgid, counter.getString("userid"));
        assertEquals(APP_ID, counter.getString("appid"));
    }

    @Test
    public void afterPreloadTheThirdCounterSendsOneBatchWithTheCountry() throws Exception {
        start();
        TGSDK.preloadAd(activity);
        // Waits for the config's country id, since batched counters carry it in their metadata.
        waitFor(() -> TGSDKAD.getInstance().getCountryId() != null);
        TGSDK.SendCounter("first");
        TGSDK.SendCounter("second");
        Thread.sleep(300);
        // After the preload, the first two counters wait in the batch instead of going out.
        assertFalse(counterIds().contains("first"));
        TGSDK.SendCounter("third", new JSONObject().put("stage", 2), true);
        waitFor(() -> counterIds().contains("third"));
        assertTrue(counterIds().containsAll(Arrays.asList("first", "second")));
        assertEquals("CN", metadata("third").getString("country_id"));
        assertEquals(2, metadata("third").getInt("stage"));
    }

    @Test
    public void aFailedReportableCounterIsStoredAndResentAfterTheNextSuccess() throws Exception {
        start();
        // A row that cannot be parsed is put into the stored counter queue, and the resend has to
        // pass over it.
        SQLiteDatabase stored = activity.openOrCreateDatabase("tgsdk_counter.db", Context.MODE_PRIVATE, null);
        stored.execSQL("INSERT INTO counter_queue (content) VALUES (?)", new Object[]{"unreadable"});
        stored.close();
        // Nothing listens on port 1, so the sends below fail to connect.
        pointAt("127.0.0.1:1");
        // A counter sent with false is not kept when it fails, so it never reaches the server.
        TGSDK.SendCounter("rumour_heard", false);
        TGSDK.SendCounter("lost");
        Thread.sleep(500);
        // Runs the main looper once so the callbacks of the failed sends are handled.
        waitFor(() -> true);
        pointAt(server.host());
        // The server refuses with 503, and "refused" is stored like the counter that failed to
        // connect.
        server.refuseStatus = 503;
        TGSDK.SendCounter("refused");
        Thread.sleep(500);
        waitFor(() -> true);
        server.refuseStatus = 0;
        TGSDK.SendCounter("next");
        TGSDK.SendCounter("after_the_unreadable_one");
        waitFor(() -> counterIds().containsAll(Arrays.asList("lost", "refused")));
        // Stored counters go out only after the next successful send, so "next" comes before them.
        assertTrue(counterIds().indexOf("next") < counterIds().indexOf("lost"));
        assertFalse(counterIds().contains("rumour_heard"));
    }

    @Test
    public void onStopStoresPendingCountersForTheNextLaunch() throws Exception {
        start();
        TGSDK.preloadAd(activity);
        TGSDK.SendCounter("pending");
        // onStop keeps the batched counter instead of sending it.
        TGSDK.onStop(activity);
        Thread.sleep(300);
        assertFalse(counterIds().contains("pending"));

        freshProcessKeepingData();
        // The relaunch sends what the earlier process stored.
        TGSDK.initialize(activity, APP_ID, "10086", null);
        waitFor(() -> counterIds().contains("pending"));
    }

    @Test
    public void theServersBatchSizeReplyTakesEffect() throws Exception {
        start();
        // The reply to the next counter sets a batch of two and a 600-second window.
        server.counterReply.put("batch_counter_size", "2");
        server.counterReply.put("batch_counter_seconds", "600");
        TGSDK.SendCounter("tune");
        waitFor(() -> counterIds().contains("tune"));
        Thread.sleep(300);
        // Lets the reply to "tune" be applied before the next counter is sent.
        waitFor(() -> true);
        TGSDK.SendCounter("one");
        Thread.sleep(300);
        assertFalse(counterIds().contains("one"));
        TGSDK.SendCounter("two");
        // The second counter fills the batch of two and sends both.
        waitFor(() -> counterIds().contains("one") && counterIds().contains("two"));
    }

    @Test
    public void thinkingDataGetsTheCounterWhenEnabled() throws Exception {
        // Set before start() so the SDK reads them while it initializes.
        TGSDK.setSDKConfig("YomobTGSDKEnableThinkingData", "yes");
        TGSDK.setSDKConfig("YomobTGSDKThinkingDataAppId", "td-app");
        TGSDK.setSDKConfig("YomobTGSDKThinkingDataCounter", "level_up");
        start();
        TGSDK.SendCounter("level_up", params("level", "4"));
        waitFor(() -> !received(server.thinkingData).isEmpty());
        JSONObject event = received(server.thinkingData).get(0);
        assertEquals("td-app", event.getString("appid"));
        // The event name is the counter id with the "tgsdk_" prefix, and the fields go under
        // "properties".
        assertEquals("tgsdk_level_up", event.getJSONObject("data").getString("#event_name"));
        assertEquals("4", event.getJSONObject("data").getJSONObject("properties").getString("level"));
        assertEquals(1, received(server.thinkingData).size());
    }

    @Test
    public void facebookAppEventsLogTheListedCounters() throws Exception {
        TGSDK.setSDKConfig("YomobTGSDKEnableFBSDKAppEvents", "yes");
        start();
        // Clears whatever start() logged, so only the counters below are compared.
        AppEventsLogger.events.clear();
        TGSDK.SendCounter("level_up");
        assertEquals(Arrays.asList("tgsdk_level_up"), AppEventsLogger.events);
        TGSDK.setSDKConfig("YomobTGSDKFBSDKAppEventsCounter", "purchase");
        // Once a counter list is set, level_up is no longer logged, but the listed purchase
        // counter is.
        TGSDK.SendCounter("level_up", new JSONObject(), true);
        TGSDK.SendCounter("purchase");
        assertEquals(Arrays.asList("tgsdk_level_up", "tgsdk_purchase"), AppEventsLogger.events);
    }

    @Test
    public void paymentCounterSendsThePaymentWithItsFields() throws Exception {
        start();
        TGSDK.PaymentCounter("gem_pack", "googleplay", "order-1", "USD", 0.99f, 2, 1.98f, 1);
        waitFor(() -> metadata("payment") != null);
        JSONObject meta = metadata("payment");
        assertEquals("gem_pack", meta.getString("productId"));
        assertEquals("googleplay", meta.getString("paymentMethod"));
        assertEquals("order-1", meta.getString("transactionId"));
        // Numbers travel as text in the metadata: quantity 2 becomes "2" and 1.98f becomes "1.98".
        assertEquals("2", meta.getString("quantity"));
        assertEquals("1.98", meta.getString("paymentAmount"));
        assertEquals("1", meta.getString("goodsAmount"));
        assertEquals(TGSDK.getInstance().tgid, meta.getString("userid"));
    }

    @Test
    public void tagPayingUserSendsTheLevel() throws Exception {
        start();
        TGSDK.tagPayingUser(TGPayingUser.TGMediumPaymentUser, null, 5, 20);
        waitFor(() -> metadata("yomob_payment") != null);
        assertEquals("medium", metadata("yomob_payment").getString("level"));
        // A null currency is sent as an empty string, and the medium payment level as "medium".
        assertEquals("", metadata("yomob_payment").getString("currency"));
        assertEquals(20, metadata("yomob_payment").getInt("total_amount"));
        assertNotNull(metadata("yomob_payment").getString("unit_amount"));
    }
}
