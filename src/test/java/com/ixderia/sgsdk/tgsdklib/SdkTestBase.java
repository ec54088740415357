package com.ixderia.sgsdk.tgsdklib;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixderia.sgsdk.adsdk.TGSDKADSDKFactory;
import com.ixderia.sgsdk.stubs.SdkServer;
import com.ixderia.sgsdk.tgsdklib.ad.ITGADListener;
import com.ixderia.sgsdk.tgsdklib.ad.ITGADMonitorListener;
import com.ixderia.sgsdk.tgsdklib.ad.ITGPreloadListener;
import com.ixderia.sgsdk.tgsdklib.ad.TGAdType;
import com.ixderia.sgsdk.tgsdklib.ad.TGSDKAD;
import com.ixderia.sgsdk.tgsdklib.b.CounterQueue;
import com.ixderia.sgsdk.tgsdklib.database.TGDatabaseHelper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/**
 * Each test starts as a freshly launched app: the SDK's process-wide singletons are cleared.
 */
public abstract class SdkTestBase {
    protected static final String APP_ID = "exampleapp";
    protected Activity activity;
    protected SdkServer server;
    /** What the SDK's callbacks reported, in order. */
    protected final List<String> events = new ArrayList<String>();

    protected final TGSDKServiceResultCallBack callback = new TGSDKServiceResultCallBack() {
        @Override
        public void onSuccess(Object msg, Map<String, String> result) {
            events.add("success " + msg + " " + result);
        }

        @Override
        public void onFailure(Object msg, String error) {
            events.add("failure " + error);
        }
    };

    @Before
    public void freshProcess() throws Exception {
        freshProcessKeepingData();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Settings.System.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        if (server != null) {
            server.shutdown();
        }
        server = new SdkServer();
        pointAt(server.host());
    }

    /** A new launch of the app on the same device: the server and the app's stored data stay. */
    protected void freshProcessKeepingData() throws Exception {
        clear(TGSDK.class, "instance");
        clear(TGSDKAD.class, "instance");
        clear(CounterQueue.class, "instance");
        clear(TGDatabaseHelper.class, "_instance");
        clear(TGSDKADSDKFactory.class, "nullSDKMap");
        clear(TGSDKADSDKFactory.class, "activityInfos");
        if (server != null) {
            pointAt(server.host());
        }
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    protected final ITGPreloadListener preloadListener = new ITGPreloadListener() {
        @Override
        public void onPreloadSuccess(String adName) {
            events.add("preloadSuccess " + adName);
        }

        @Override
        public void onPreloadFailed(String adName, String msg) {
            events.add("preloadFailed " + adName + " " + msg);
        }

        @Override
        public void onAwardVideoLoaded(String adName) {
            events.add("awardVideoLoaded " + adName);
        }

        @Override
        public void onInterstitialLoaded(String adName) {
            events.add("interstitialLoaded " + adName);
        }

        @Override
        public void onInterstitialVideoLoaded(String adName) {
            events.add("interstitialVideoLoaded " + adName);
        }
    };

    protected final ITGADListener adListener = new ITGADListener() {
        @Override
        public void onShowSuccess(String place, String type) {
            events.add("showSuccess " + place + " " + type);
        }

        @Override
        public void onShowFailed(String place, String type, String msg) {
            events.add("showFailed " + place + " " + type + " " + msg);
        }

        @Override
        public void onADClick(String place, String type) {
            events.add("click " + place + " " + type);
        }

        @Override
        public void onADClose(String place, String type, boolean isEarn) {
            events.add("close " + place + " " + type + " " + isEarn);
        }
    };

    protected final ITGADMonitorListener monitorListener = new ITGADMonitorListener() {
        @Override
        public void onADFetchFailed(String place, TGAdType type, String msg) {
            events.add("fetchFailed " + place);
        }

        @Override
        public void onADAward(boolean earn, String unitID) {
            events.add("award " + earn + " " + unitID);
        }

        @Override
        public void onADComplete(String place, String type) {
            events.add("complete " + place + " " + type);
        }

        @Override
        public void onADSkip(String place) {
            events.add("skip " + place);
        }
    };

    /** Starts the SDK, preloads the ads and waits until the preload has ended either way. */
    protected void preload() throws Exception {
        if (TGSDK.getInstance().tgid == null) {
            start();
        }
        TGSDK.setADListener(adListener);
        TGSDK.setADMonitorListener(monitorListener);
        events.clear();
        TGSDK.preloadAd(activity, preloadListener);
        waitFor(() -> events.stream().anyMatch(e -> e.startsWith("preloadSuccess") || e.startsWith("preloadFailed")));
    }

    /** The view that shows this text, inside the given view, or null. */
    protected static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the view that shows this text, or the row around it that listens for taps. */
    protected static boolean tap(View view, String text) {
        View found = find(view, text);
        while (found != null && !found.hasOnClickListeners() && found.getParent() instanceof View) {
            found = (View) found.getParent();
        }
        return found != null && found.performClick();
    }

    /** Taps a button of the ad dialog that is showing. */
    protected static void tapAd(String button) {
        assertTrue(button, tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), button));
    }

    /** Sets a meta-data value in the app's manifest, as if the app had shipped with it. */
    protected void manifest(String key, String value) {
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData.putString(key, value);
    }

    /** Points the SDK's hosts at a server on this machine. */
    protected static void pointAt(String host) {
        TGSDK.setSDKConfig("tgPublicHost", host);
        TGSDK.setSDKConfig("tgSocialHost", host);
        TGSDK.setSDKConfig("tgCounterHost", host);
        TGSDK.setSDKConfig("YomobTGSDKThinkingDataURL", host + "/sync_json");
    }

    /**
     * Starts the SDK as the app does and waits for its two registrations (the device id, then the
     * MSA ids) and their "active" counters.
     */
    protected void start() throws Exception {
        int users = received(server.users).size() + 2;
        long actives = actives() + 2;
        TGSDK.initialize(activity, APP_ID, "10086", callback);
        waitFor(() -> received(server.users).size() == users && actives() == actives);
    }

    protected long actives() throws Exception {
        return counterIds().stream().filter("active"::equals).count();
    }

    /** The counter ids that the server received, in order. */
    protected List<String> counterIds() throws Exception {
        List<String> ids = new ArrayList<String>();
        for (JSONObject counter : received(server.counters)) {
            ids.add(counter.getString("counterid"));
        }
        return ids;
    }

    protected List<JSONObject> received(List<JSONObject> list) {
        synchronized (server) {
            return new ArrayList<JSONObject>(list);
        }
    }

    /** The metadata of the last counter of that id that the server received. */
    protected JSONObject metadata(String counterId) throws Exception {
        JSONObject found = null;
        for (JSONObject counter : received(server.counters)) {
            if (counter.getString("counterid").equals(counterId)) {
                found = new JSONObject(counter.getString("metadata"));
            }
        }
        return found;
    }

    protected static void clear(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Runs the main looper until the condition holds, as the app's main thread would. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
        }
    }
}
