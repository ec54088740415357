/*
 * Builds a vertical screen with a fixed-height banner area on top and one button for each SDK
 * action, then starts the SDK. Ads are preloaded only from the initialization success callback,
 * after the show listener has been registered there. Each lifecycle callback is forwarded to the
 * SDK: start and resume after the superclass runs, pause, stop and destroy before it. Every
 * listener callback only logs through print, which writes each line to standard output and to the
 * Android log, so a harness can read the results from either.
 */
package com.ixderia.sgsdk.example;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.ixderia.sgsdk.tgsdklib.TGSDK;
import com.ixderia.sgsdk.tgsdklib.TGSDKServiceResultCallBack;
import com.ixderia.sgsdk.tgsdklib.ad.ITGADListener;
import com.ixderia.sgsdk.tgsdklib.ad.ITGPreloadListener;
import com.ixderia.sgsdk.tgsdklib.ad.TGBannerType;

import java.util.HashMap;
import java.util.Map;

/**
 * The SDK's short example: an app's activity that starts the SDK from its manifest, preloads the
 * ads, offers a button for each thing an app does with the SDK, and prints every callback.
 */
public class ExampleActivity extends Activity {
    /**
     * These scene ids are looked up in the server's ad configuration, and the launcher reuses them
     * to wait for and check the same placements.
     */
    static final String REWARDED_SCENE = "reward1";
    static final String BANNER_SCENE = "banner1";

    /**
     * The container that the banner placement is bound to; it is created in onCreate, full width
     * and 150 pixels high.
     */
    private FrameLayout bannerArea;

    /**
     * Static so the launcher can import it and print into the same stream; the standard output
     * copy carries a prefix so it stands out among the runner's own output.
     */
    static void print(String line) {
        System.out.println("[example app] " + line);
        Log.i("ExampleActivity", line);
    }

    private void addButton(LinearLayout layout, String text, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setText(text);
        button.setOnClickListener(listener);
        layout.addView(button);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        bannerArea = new FrameLayout(this);
        // The height of 150 matches the banner height passed to setBannerConfig in the banner
        // button's handler.
        layout.addView(bannerArea, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 150));
        addButton(layout, "Show rewarded", v -> TGSDK.showAd(this, REWARDED_SCENE));
        addButton(layout, "Show banner", v -> {
            // The banner is configured on every tap, before showAd, so the scene already has its
            // container bound to bannerArea when the network hands over its view.
            TGSDK.setBannerConfig(bannerArea, BANNER_SCENE, TGBannerType.TGBannerNormal, 0, 0, ViewGroup.LayoutParams.MATCH_PARENT, 150, 0);
            TGSDK.showAd(this, BANNER_SCENE);
        });
        addButton(layout, "Close banner", v -> TGSDK.closeBanner(this, BANNER_SCENE));
        addButton(layout, "Send counter", v -> {
            // Counter parameters are string to string, so the level is sent as the text "2".
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("level", "2");
            TGSDK.SendCounter("level_up", params);
        });
        addButton(layout, "Buy gems", v -> TGSDK.PaymentCounter("gems_100", "googleplay", "order-1", "USD", 0.99f, 1, 0.99f, 1));
        addButton(layout, "Give consent", v -> {
            // Consent and the age flag are set before any ad is shown, and the getters read them
            // back so the log shows what the SDK holds.
            TGSDK.setUserGDPRConsentStatus("yes");
            TGSDK.setIsAgeRestrictedUser("no");
            print("consent " + TGSDK.getUserGDPRConsentStatus() + ", age restricted " + TGSDK.getIsAgeRestrictedUser());
        });
        setContentView(layout);

        // Nothing else uses the SDK until this callback succeeds; on failure no listener is set
        // and no preload starts.
        TGSDK.initialize(this, new TGSDKServiceResultCallBack() {
            @Override
            public void onSuccess(Object msg, Map<String, String> result) {
                print("initialized " + msg);
                // The show listener is attached before the preload, so it is in place for any show
                // the buttons start afterwards.
                TGSDK.setADListener(adListener);
                TGSDK.preloadAd(ExampleActivity.this, preloadListener);
            }

            @Override
            public void onFailure(Object msg, String error) {
                print("initialize failed: " + error);
            }
        });
    }

    /**
     * Field initializers run when the activity is constructed, before onCreate, so this listener
     * and adListener are already non-null when the initialization callback uses them.
     */
    private final ITGPreloadListener preloadListener = new ITGPreloadListener() {
        @Override
        public void onPreloadSuccess(String adName) {
            print("onPreloadSuccess " + adName);
        }

        @Override
        public void onPreloadFailed(String adName, String msg) {
            print("onPreloadFailed " + adName + " " + msg);
        }

        @Override
        public void onAwardVideoLoaded(String adName) {
            print("onAwardVideoLoaded " + adName);
        }

        @Override
        public void onInterstitialLoaded(String adName) {
            print("onInterstitialLoaded " + adName);
        }

        @Override
        public void onInterstitialVideoLoaded(String adName) {
            print("onInterstitialVideoLoaded " + adName);
        }
    };

    /**
     * isEarn in onADClose tells whether the close earned the reward, so the log shows the outcome
     * of a rewarded show.
     */
    private final ITGADListener adListener = new ITGADListener() {
        @Override
        public void onShowSuccess(String place, String type) {
            print("onShowSuccess " + place + " " + type);
        }

        @Override
        public void onShowFailed(String place, String type, String msg) {
            print("onShowFailed " + place + " " + type + " " + msg);
        }

        @Override
        public void onADClick(String place, String type) {
            print("onADClick " + place + " " + type);
        }

        @Override
        public void onADClose(String place, String type, boolean isEarn) {
            print("onADClose " + place + " " + type + " earned " + isEarn);
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        TGSDK.onStart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        TGSDK.onResume(this);
    }

    @Override
    protected void onPause() {
        // The SDK is told about the pause before the superclass runs; stop and destroy below use
        // the same order.
        TGSDK.onPause(this);
        super.onPause();
    }

    @Override
    protected void onStop() {
        TGSDK.onStop(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        TGSDK.onDestroy(this);
        super.onDestroy();
    }
}
