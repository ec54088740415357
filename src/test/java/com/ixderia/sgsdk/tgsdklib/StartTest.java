/*
 * Tests of initialization and user binding: registration with device details, stored identity read
 * back on a later launch, device ids placed in the config and registration, refusal while the app
 * id or channel is empty, ids read from the manifest, and partner binding's success and failure
 * paths. Device state is set on Robolectric shadows before start(), and results are read from
 * callback events and the requests the server recorded.
 */
package com.ixderia.sgsdk.tgsdklib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.ixderia.sgsdk.tgsdklib.ad.TGAdStatus;
import com.ixderia.sgsdk.tgsdklib.ad.TGSDKAD;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends SdkTestBase {

    @Test
    public void initializeRegistersTheDeviceAndReportsANewPlayer() throws Exception {
        // A connected data state is what the registration reports as connectionnetwork "1".
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setDataState(TelephonyManager.DATA_CONNECTED);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 3123 MiB; the expected "3.04GB" is 3123 / 1024 = 3.0498 cut to two decimals, so rounding
        // to 3.05 would fail the test.
        memory.totalMem = 3123L << 20;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        start();
        assertEquals("success 16842961 null", events.get(0));
        assertNotNull(TGSDKAD.getInstance());
        // After initialize alone no preload has run, so the status is not-preloaded rather than
        // not-initialized.
        assertEquals(TGAdStatus.TGADNotPreload, TGSDK.getAdStatus("reward1"));

        JSONObject user = received(server.users).get(0);
        assertEquals("default", user.getString("p_parter"));
        assertEquals(TGSDK.getInstance().udid, user.getString("p_uid"));
        assertEquals("1", metadata("infocollection").getString("connectionnetwork"));
        assertEquals("3.04GB", metadata("infocollection").getString("memorytotalsize"));
        // The new-player counter may arrive later than start(), so the test waits before counting;
        // exactly one copy must arrive.
        waitFor(() -> counterIds().contains("newplayer"));
        assertEquals(1, counterIds().stream().filter("newplayer"::equals).count());
    }

    @Test
    public void theNextLaunchReadsBackTheTgidAndJoinDate() throws Exception {
        start();
        String tgid = TGSDK.getInstance().tgid;
        String joined = TGSDK.getInstance().userRegisterDate;

        freshProcessKeepingData();
        // The values are checked as soon as initialize returns, so they must already be in place
        // by then.
        TGSDK.initialize(activity, APP_ID, "10086", callback);
        assertEquals(tgid, TGSDK.getInstance().tgid);
        assertEquals(joined, TGSDK.getInstance().userRegisterDate);
        waitFor(() -> actives() == 4);
        // A returning player adds no second new-player counter.
        assertEquals(1, counterIds().stream().filter("newplayer"::equals).count());
    }

    @Test
    public void theMsaDeviceIdsReachTheConfigAndTheRegistration() throws Exception {
        start();
        String oaid = TGSDK.getSDKConfig("TGSDK_MIITMDID_OAID");
        // 36 is the length of a UUID in its usual text form.
        assertEquals(36, oaid.length());
        // The test does not assume which registration first carries the device ids, so it takes
        // the first one that does.
        JSONObject registration = received(server.users).stream().filter(u -> u.optString("msa_oaid").length() > 0).findFirst().get();
        assertEquals(oaid, registration.getString("msa_oaid"));
        assertEquals(TGSDK.getSDKConfig("TGSDK_MIITMDID_VAID"), registration.getString("msa_vaid"));
    }

    @Test
    public void emptyAppIdOrChannelRefusesCallsUntilAValidRetry() throws Exception {
        // Calls made before any initialize must return without throwing.
        TGSDK.closeBanner(activity, "banner1");
        TGSDK.showTestView(activity, "reward1");
        TGSDK.initialize(activity, "", "10086", callback);
        assertEquals(TGAdStatus.TGSDKNotInitialize, TGSDK.getAdStatus("reward1"));
        TGSDK.closeBanner(activity, "banner1");
        assertEquals("", TGSDK.getUserGDPRConsentStatus());
        TGSDK.userPartnerBind("player", "game", null, callback);
        TGSDK.SendCounter("level");
        // The pause gives any background request or callback time to show up before checking there
        // were none.
        Thread.sleep(200);
        assertTrue(events.isEmpty());
        assertTrue(received(server.users).isEmpty());

        freshProcess();
        // An empty channel with a valid app id is refused the same way.
        TGSDK.initialize(activity, APP_ID, "", callback);
        assertEquals(TGAdStatus.TGSDKNotInitialize, TGSDK.getAdStatus("reward1"));
        start();
        assertEquals("success 16842961 null", events.get(0));
    }

    @Test
    public void initializeFromTheManifestReadsAppIdAndChannel() throws Exception {
        TGSDK.initialize(activity, callback);
        waitFor(() -> !events.isEmpty());
        assertEquals(Arrays.asList("exampleapp", "10086"), Arrays.asList(TGSDK.getInstance().appID, TGSDK.getInstance().channelID));
    }

    @Test
    public void partnerBindGivesTheServersUserMap() throws Exception {
        start();
        events.clear();
        TGSDK.userPartnerBind("player-7", "game", "tag", callback);
        waitFor(() -> !events.isEmpty());
        // The user map prints as key=value pairs; is_new=1 and an id starting with "u" are the
        // server's reply for a partner and uid pair it has not seen.
        assertTrue(events.get(0), events.get(0).startsWith("success tag {"));
        assertTrue(events.get(0), events.get(0).contains("is_new=1"));
        assertTrue(events.get(0), events.get(0).contains("id=u"));
    }

    @Test
    public void partnerBindFailureReachesOnFailureAndKeepsTheStoredTgid() throws Exception {
        start();
        String tgid = TGSDK.getInstance().tgid;
        freshProcessKeepingData();
        // Nothing listens on port 1 of the local host, so the bind fails while connecting.
        pointAt("127.0.0.1:1");
        TGSDK.initialize(activity, APP_ID, "10086", null);
        // Blanking the field means the assertion below can only pass if the stored tgid is put
        // back after the failure.
        TGSDK.getInstance().tgid = "";
        events.clear();
        TGSDK.userPartnerBind("player-7", "game", null, callback);
        waitFor(() -> !events.isEmpty());
        assertTrue(events.get(0), events.get(0).startsWith("failure "));
        assertEquals(tgid, TGSDK.getInstance().tgid);

        pointAt(server.host());
        // Now the connection succeeds but every request is answered with 503, and the failure
        // message must end with that status.
        server.refuseStatus = 503;
        events.clear();
        TGSDK.userPartnerBind("player-7", "game", null, callback);
        waitFor(() -> !events.isEmpty());
        assertTrue(events.get(0), events.get(0).startsWith("failure ") && events.get(0).endsWith("Statue = 503"));
    }
}
