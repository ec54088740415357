/*
 * Robolectric tests of settings that outlive a restart or come from the manifest: consent flags
 * kept and sent with registration, switching to the test hosts, manifest keys read at initialize,
 * and version checks. Each test drives the static TGSDK API and checks the getters, getSDKConfig
 * or the requests the server received.
 */
package com.ixderia.sgsdk.tgsdklib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends SdkTestBase {

    @Test
    public void consentFlagsAreKeptAcrossARestartAndSentInRequests() throws Exception {
        start();
        TGSDK.setUserGDPRConsentStatus("yes");
        TGSDK.setIsAgeRestrictedUser("no");

        // Starting again on kept data is what shows the flags were stored, not only held in
        // memory.
        freshProcessKeepingData();
        start();
        assertEquals("yes", TGSDK.getUserGDPRConsentStatus());
        assertEquals("no", TGSDK.getIsAgeRestrictedUser());
        // Index 2 picks the third registration received, which the test takes as one sent after
        // the restart with the stored flags.
        JSONObject registration = received(server.users).get(2);
        assertEquals("yes", registration.getString("gdpr"));
        assertEquals("no", registration.getString("agerestricted"));
    }

    @Test
    public void enableTestServerSendsRequestsToTheTestHosts() throws Exception {
        start();
        TGSDK.enableTestServer();
        assertEquals("counter.test-server.example", TGSDK.getSDKConfig("tgCounterHost"));
        TGSDK.SendCounter("on_test_server");
        // The pause gives a counter sent in the background time to arrive; its absence from this
        // server's counters shows it went to the test host instead.
        Thread.sleep(500);
        assertFalse(counterIds().contains("on_test_server"));
    }

    @Test
    public void manifestFlagsAreReadAtStart() throws Exception {
        // The values "YES" here and "yes" below must both count as on.
        manifest("TGSDK_ENABLELOG", "YES");
        manifest("TGSDK_FORCEADSDK", "vungle");
        manifest("TGSDK_TESTSERVER", "yes");
        manifest("TGSDK_GameMode", "hard");
        TGSDK.initialize(activity, APP_ID, "10086", null);
        assertTrue(TGSDK.getInstance().enableLog);
        assertTrue(TGSDK.getInstance().debugEnv);
        assertEquals("vungle", TGSDK.getSDKConfig("debugForceADSDK"));
        assertEquals("public.test-server.example", TGSDK.getSDKConfig("tgPublicHost"));
        assertEquals("hard", TGSDK.getSDKConfig("GameMode"));
        // A key the manifest lacks gives null, not an empty string.
        assertEquals(null, TGSDK.getSDKConfig("NotInTheManifest"));
    }

    @Test
    public void checkSDKVersionComparesEachPart() {
        assertTrue(TGSDK.checkSDKVersion("1.9.4"));
        assertTrue(TGSDK.checkSDKVersion("1.8.9"));
        assertTrue(TGSDK.checkSDKVersion("0.99.99"));
        assertFalse(TGSDK.checkSDKVersion("1.9.5"));
        // 1.10.0 must be false: compared part by part as numbers, 10 exceeds 9, while compared as
        // text "1.10" would sort before "1.9".
        assertFalse(TGSDK.checkSDKVersion("1.10.0"));
        assertFalse(TGSDK.checkSDKVersion("2.0.0"));
        // A version with only two parts, or with a part that is not a number, is reported false.
        assertFalse(TGSDK.checkSDKVersion("1.9"));
        assertFalse(TGSDK.checkSDKVersion("1.x.0"));
    }
}
