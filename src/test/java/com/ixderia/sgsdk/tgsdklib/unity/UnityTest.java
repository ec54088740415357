/*
 * Tests the Unity bridge: calls on TGSDKUnityMethods reach the SDK, and its answers are read from
 * UnityPlayer.messages, each in the form TGSDK.method(arguments). The last test starts the SDK
 * through TGSDKUnityActivity and checks that its lifecycle reaches the networks.
 */
package com.ixderia.sgsdk.tgsdklib.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixderia.sgsdk.adsdk.StubNetwork;
import com.ixderia.sgsdk.tgsdklib.SdkTestBase;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class UnityTest extends SdkTestBase {

    /**
     * Polls until this exact message is present, as answers may arrive later than the call that
     * caused them.
     */
    private void waitForMessage(String message) throws Exception {
        waitFor(() -> UnityPlayer.messages.contains(message));
    }

    @Test
    public void theBridgeReachesTheSdkAndAnswersThroughUnitySendMessage() throws Exception {
        UnityPlayer.messages.clear();
        // The bridge works against UnityPlayer.currentActivity, so it is set before initialize.
        UnityPlayer.currentActivity = activity;
        TGSDKUnityMethods.initialize(APP_ID, "10086");
        waitForMessage("TGSDK.initSDK()");
        TGSDKUnityMethods.preloadAd();
        waitForMessage("TGSDK.onAwardVideoLoaded(vungle)");
        waitFor(() -> UnityPlayer.messages.stream().anyMatch(m -> m.startsWith("TGSDK.onPreloadSuccess(")));
        assertEquals("TGADIsOK", TGSDKUnityMethods.getAdStatus("reward1"));
        // A scene absent from the configuration gives TGADConfigNotFound.
        assertEquals("TGADConfigNotFound", TGSDKUnityMethods.getAdStatus("nowhere"));

        TGSDKUnityMethods.showAd("reward1");
        waitForMessage("TGSDK.onADShowSuccess(reward1|vungle)");
        tapAd("Close");
        // The close message carries scene, network and "yes" for a rewarded close, and exactly one
        // reward report must reach the server.
        waitForMessage("TGSDK.onADClose(reward1|vungle|yes)");
        waitFor(() -> received(server.rewards).size() == 1);
    }

    @Test
    public void intParametersFallBackToTheDefault() throws Exception {
        UnityPlayer.currentActivity = activity;
        preload();
        // "coins" reads as 50; both "ratio" and a missing key give back the caller's default 7.
        assertEquals(50, TGSDKUnityMethods.getIntParameterFromAdScene("reward1", "coins", 7));
        assertEquals(7, TGSDKUnityMethods.getIntParameterFromAdScene("reward1", "ratio", 7));
        assertEquals(7, TGSDKUnityMethods.getIntParameterFromAdScene("reward1", "missing", 7));
        assertEquals("Bonus", TGSDKUnityMethods.getStringParameterFromAdScene("reward1", "title"));
    }

    @Test
    public void theUnityActivityStartsTheSdkFromTheManifestAndPassesOnItsLifecycle() throws Exception {
        UnityPlayer.messages.clear();
        // setup() runs create, start and resume, so by then the activity must have started the SDK
        // from the manifest and made itself the current activity.
        ActivityController<TGSDKUnityActivity> controller = Robolectric.buildActivity(TGSDKUnityActivity.class).setup();
        waitForMessage("TGSDK.initSDK()");
        assertEquals(controller.get(), UnityPlayer.currentActivity);
        TGSDKUnityMethods.preloadAd();
        waitFor(() -> UnityPlayer.messages.stream().anyMatch(m -> m.startsWith("TGSDK.onPreloadSuccess(")));
        StubNetwork.lifecycle.clear();
        // Pausing and stopping the activity must pass each call on to the networks.
        controller.pause().stop();
        assertTrue(StubNetwork.lifecycle.contains("vungle.onPause"));
        assertTrue(StubNetwork.lifecycle.contains("adcolony.onStop"));
    }
}
