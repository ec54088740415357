package com.ixderia.sgsdk.example;

import static com.ixderia.sgsdk.example.ExampleActivity.print;

import com.ixderia.sgsdk.adsdk.StubNetwork;
import com.ixderia.sgsdk.tgsdklib.SdkTestBase;
import com.ixderia.sgsdk.tgsdklib.TGSDK;
import com.ixderia.sgsdk.tgsdklib.unity.TGSDKUnityActivity;
import com.ixderia.sgsdk.tgsdklib.unity.TGSDKUnityMethods;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the example app, the Unity activity and a Unity script's calls under Robolectric, the
 * Android host, against the stand-in server on this machine and the stand-in networks, and prints
 * what happened. Run it with: mvn -B test -Dtest=ExampleLauncher
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ExampleLauncher extends SdkTestBase {

    /**
     * Prints the counter ids and the show and reward reports the server received; getString throws
     * when a field is missing, so the method declares Exception.
     */
    private void printServer() throws Exception {
        print("the server got counters " + counterIds());
        for (JSONObject show : received(server.shows)) {
            print("the server got a show report: " + show.getString("sceneid") + " on " + show.getString("adname") + ", adid " + show.getString("adid"));
        }
        for (JSONObject reward : received(server.rewards)) {
            print("the server got a reward report: adid " + reward.getString("adid"));
        }
    }

    private void printUnity() {
        // The list's lock is held across printing and clearing, so a message added by a writer
        // that locks the same list cannot slip in between the two and be dropped unprinted.
        synchronized (UnityPlayer.messages) {
            for (String message : UnityPlayer.messages) {
                print("Unity got " + message);
            }
            UnityPlayer.messages.clear();
        }
    }

    @Test
    public void part1ExampleApp() throws Exception {
        print("== the example app ==");
        // setup() creates, starts and resumes the activity, so ExampleActivity.onCreate starts the
        // SDK and the preload begins.
        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
        // The taps below would fail to show anything unless the rewarded scene is ready, so the
        // test first waits for the preload.
        waitFor(() -> TGSDK.couldShowAd(ExampleActivity.REWARDED_SCENE));
        tap(controller.get().getWindow().getDecorView(), "Give consent");
        tap(controller.get().getWindow().getDecorView(), "Show rewarded");
        // Clicking and then closing the shown ad makes the manager send a reward report once the
        // show report has its adid.
        tapAd("Click");
        tapAd("Close");
        tap(controller.get().getWindow().getDecorView(), "Show banner");
        // The banner is looked up by its view text, once after the show and once after the close,
        // so the two printed lines show it appear and go away.
        print("banner on screen: " + (find(controller.get().getWindow().getDecorView(), "Vungle banner") != null));
        tap(controller.get().getWindow().getDecorView(), "Close banner");
        print("banner on screen: " + (find(controller.get().getWindow().getDecorView(), "Vungle banner") != null));
        // Tapped twice so the counter is sent twice.
        tap(controller.get().getWindow().getDecorView(), "Send counter");
        tap(controller.get().getWindow().getDecorView(), "Send counter");
        tap(controller.get().getWindow().getDecorView(), "Buy gems");
        // The reward and payment reports are sent asynchronously, so the test waits for both
        // before tearing the activity down.
        waitFor(() -> !received(server.rewards).isEmpty() && counterIds().contains("payment"));
        // Pause, stop and destroy forward to every created network through the activity's
        // lifecycle methods.
        controller.pause().stop().destroy();
        waitFor(() -> true);
        printServer();
    }

    @Test
    public void part2UnityActivity() throws Exception {
        print("== the Unity activity ==");
        // Messages from the earlier part are dropped so the waits below see only this activity's.
        UnityPlayer.messages.clear();
        ActivityController<TGSDKUnityActivity> controller = Robolectric.buildActivity(TGSDKUnityActivity.class).setup();
        waitFor(() -> UnityPlayer.messages.contains("TGSDK.initSDK()"));
        TGSDKUnityMethods.preloadAd();
        waitFor(() -> UnityPlayer.messages.stream().anyMatch(m -> m.startsWith("TGSDK.onPreloadSuccess")));
        // The networks' lifecycle record is cleared right before pause and stop, so the printed
        // list holds only the calls those two steps caused.
        StubNetwork.lifecycle.clear();
        controller.pause().stop();
        printUnity();
        print("the networks got " + StubNetwork.lifecycle);
    }

    @Test
    public void part3UnityScripts() throws Exception {
        print("== a Unity script's calls ==");
        UnityPlayer.messages.clear();
        // No Unity activity is built in this part, so the bridge is pointed at the base class's
        // activity.
        UnityPlayer.currentActivity = activity;
        TGSDKUnityMethods.initialize(APP_ID, "10086");
        waitFor(() -> UnityPlayer.messages.contains("TGSDK.initSDK()"));
        TGSDKUnityMethods.preloadAd();
        waitFor(() -> UnityPlayer.messages.stream().anyMatch(m -> m.startsWith("TGSDK.onPreloadSuccess")));
        print("getAdStatus(reward1) = " + TGSDKUnityMethods.getAdStatus(ExampleActivity.REWARDED_SCENE));
        print("getStringParameterFromAdScene(reward1, title) = " + TGSDKUnityMethods.getStringParameterFromAdScene(ExampleActivity.REWARDED_SCENE, "title"));
        TGSDKUnityMethods.showAd(ExampleActivity.REWARDED_SCENE);
        tapAd("Close");
        // The Unity bridge takes counter parameters as JSON text.
        TGSDKUnityMethods.sendCounter("level_up", "{\"level\":3}");
        TGSDKUnityMethods.tagPayingUser("small", "USD", 0.99f, 4.95f);
        TGSDKUnityMethods.userPartnerBind("player-1", "game");
        // Waits until the bind reply reached Unity, exactly one reward report was received and the
        // payment counter was recorded, so everything printed below has arrived.
        waitFor(() -> UnityPlayer.messages.stream().anyMatch(m -> m.startsWith("TGSDK.userPartnerBind")) && received(server.rewards).size() == 1 && counterIds().contains("yomob_payment"));
        printUnity();
        printServer();
    }
}
