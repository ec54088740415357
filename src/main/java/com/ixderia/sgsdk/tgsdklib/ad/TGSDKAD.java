/*
 * Runs the ad side of the SDK as a singleton made by setup. preload fetches the configuration and
 * caches it, falling back to the cache on failure. loadConfig applies it and either shows a
 * consent dialog or starts preloadAllSdks, which creates each network once and preloads every
 * placement on it. Each result returns through a PreloadResult that clears one "network|scene" key
 * from pendingPreloads. show picks a network, sends a show report and starts the network.
 * NetworkListener then relays the network's events to the app, sends the reward report once that
 * show report has its adid, reloads the network and may show a second ad. The testing flag, set by
 * each show, is shared by choose and NetworkListener.
 */
package com.ixderia.sgsdk.tgsdklib.ad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;

import com.ixderia.sgsdk.adsdk.TGSDKADSDKFactory;
import com.ixderia.sgsdk.tgsdklib.TGSDK;
import com.ixderia.sgsdk.tgsdklib.TGSDKUtil;
import com.ixderia.sgsdk.tgsdklib.c.AdTestDialog;
import com.ixderia.sgsdk.tgsdklib.c.SuiteBean;
import com.ixderia.sgsdk.tgsdklib.database.TGDatabaseHelper;
import com.ixderia.sgsdk.tgsdklib.request.AdConfigRequest;
import com.ixderia.sgsdk.tgsdklib.request.AdRequest;
import com.ixderia.sgsdk.tgsdklib.request.AdTestReport;
import com.ixderia.sgsdk.tgsdklib.request.BaseRequest;
import com.ixderia.sgsdk.tgsdklib.request.RewardReport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The ad manager. It loads the app's ad configuration from the server, creates each network that
 * the placements name through TGSDKADSDKFactory, and stands between the networks and the app: every
 * network reports to it, it keeps its own books (preload results, show count, reward, banners), then
 * calls the app's listeners.
 */
public class TGSDKAD {
    /**
     * The cache file holding the last successfully fetched section map as JSON, which cachedConfig
     * rebuilds when a fetch fails.
     */
    private static final String CONFIG_CACHE = "adconfig.json";
    /**
     * Set by the first setup call; getInstance returns null until then.
     */
    private static TGSDKAD instance = null;

    /**
     * The user data sent with each show report.
     */
    public String userData = null;

    /**
     * The application context, so the long-lived singleton keeps no reference to an activity.
     */
    private final Context context;
    private ITGADListener adListener = null;
    private ITGADMonitorListener monitorListener = null;
    private ITGPreloadListener preloadListener = null;

    /**
     * The placements by scene id; null until a configuration has been loaded.
     */
    private Map<String, TGSDKADConfig> configs = null;
    /**
     * Keyed by a placement's adtype; entries are added or replaced on each load and never removed.
     */
    private final Map<String, TGSDKADWaterfall> waterfalls = new HashMap<String, TGSDKADWaterfall>();
    private TGSDKADFlow adFlow = null;
    private ADRecord record = null;
    /**
     * Filled from the "limit" section; choose refuses every show once the limit is reached.
     */
    private final ShowLimit showLimit = new ShowLimit();
    private String countryId = null;

    /**
     * One adapter per network name; insertion order makes lifecycle forwarding follow creation
     * order.
     */
    private final Map<String, ITGSDKAD> sdks = new LinkedHashMap<String, ITGSDKAD>();
    /**
     * "network|scene" for each preload still waiting for its result in this round.
     */
    private final Set<String> pendingPreloads = new HashSet<String>();
    /**
     * Set once any preload of the current round fails, which keeps onPreloadSuccess from being
     * called in that round.
     */
    private boolean preloadFailed = false;

    /**
     * One container per banner scene; setBannerConfig replaces it, and show creates one without a
     * layout when the app gave none.
     */
    private final Map<String, BannerContainer> banners = new HashMap<String, BannerContainer>();
    /**
     * Each scene's last show report, and the adid of each report that has answered.
     */
    private final Map<String, AdRequest> showReports = new HashMap<String, AdRequest>();
    /**
     * The value is null when the report got no adid, but the key is present once the report has
     * answered, which onADClose tests with containsKey.
     */
    private final Map<AdRequest, String> adIds = new HashMap<AdRequest, String>();
    /**
     * Show reports whose ad closed with a reward before they answered: the reward report waits for
     * the adid, even when the scene is shown again meanwhile.
     */
    private final Set<AdRequest> pendingRewards = new HashSet<AdRequest>();
    /**
     * The activity of the latest show, used by onADClose to reload the network and to start a
     * second show.
     */
    private Activity showActivity = null;
    /**
     * Recomputed on every show: true when the name passed in is one of the placement's networks,
     * which also turns on AdTestReport sending.
     */
    private boolean testing = false;
    /**
     * True while the second ad of a show_twice pair is on screen.
     */
    private boolean secondShow = false;
    /**
     * Refreshed on each preload result while open; cleared when the dialog is dismissed.
     */
    private AdTestDialog testDialog = null;

    private TGSDKAD(Context context) {
        this.context = context;
    }

    /**
     * Creates the one instance on the first call, sets up the show counter and trims the cache.
     */
    public static synchronized TGSDKAD setup(Context context) {
        // Only the first call's context is kept; later calls still rerun database setup and cache
        // cleanup.
        if (instance == null) {
            instance = new TGSDKAD(context.getApplicationContext());
        }
        TGDatabaseHelper.setup(context);
        TGSDKUtil.cleanTGSDKCache();
        return instance;
    }

    public static TGSDKAD getInstance() {
        return instance;
    }

    public String getCountryId() {
        return countryId;
    }

    public void setADListener(ITGADListener listener) {
        this.adListener = listener;
    }

    public void setMonitorListener(ITGADMonitorListener listener) {
        this.monitorListener = listener;
    }

    /**
     * For network adapters: the price list of that network, from the configuration, or null.
     */
    public List<TGSDKADFlow.AdFlow> getAdFlow(String adName) {
        // Null both before any configuration has an "adflow" section and when the network has no
        // entry in it.
        return adFlow == null ? null : adFlow.adflow.get(adName);
    }

    /**
     * For network adapters: a network showing a banner placement hands its view here, and the
     * manager places it in that placement's BannerContainer.
     */
    public void showBanner(Activity activity, TGSDKADConfig config, View view) {
        // With no container for the scene the view is not placed anywhere.
        BannerContainer banner = banners.get(config.scene);
        if (banner != null) {
            banner.show(activity, view);
            banner.setShown(true);
        }
    }

    /**
     * Fetches the configuration; a failed fetch falls back to the last one kept in the cache.
     */
    public void preload(final Activity activity, ITGPreloadListener listener) {
        // The listener is replaced on each preload, so load failures and preload results go to the
        // latest caller.
        this.preloadListener = listener;
        AdConfigRequest request = new AdConfigRequest();
        request.listener = new BaseRequest.Listener() {
            @Override
            public void onSuccess(BaseRequest request, Map<String, String> result) {
                // The result map is written as JSON so that cachedConfig can rebuild the same map
                // when a later fetch fails.
                TGSDKUtil.writeToTGCache(CONFIG_CACHE, TGSDKUtil.mapToJson(result));
                load(activity, result, null);
            }

            @Override
            public void onFailure(BaseRequest request, String message) {
                load(activity, null, message);
            }
        };
        request.send();
    }

    /**
     * Loads the fetched configuration or, when the fetch failed, the last one kept in the cache.
     */
    private void load(Activity activity, Map<String, String> fetched, String error) {
        try {
            // A fetched map always wins; the cache is read only on failure, and the fetch's
            // message is passed along so a failure with no usable cache still reports why the
            // fetch failed.
            loadConfig(activity, fetched != null ? fetched : cachedConfig(error));
        } catch (TGSDKADFetchFailException e) {
            TGSDKUtil.warning("AD config not loaded : " + e.getMessage());
            if (preloadListener != null) {
                // A load failure reaches the app as one onPreloadFailed with an empty network
                // name.
                preloadListener.onPreloadFailed("", e.getMessage());
            }
        }
    }

    private Map<String, String> cachedConfig(String error) throws TGSDKADFetchFailException {
        String text = TGSDKUtil.readFromTGCache(CONFIG_CACHE);
        // No cache file means there is nothing to fall back to, so the fetch's own error is
        // thrown.
        if (text == null) {
            throw new TGSDKADFetchFailException(error);
        }
        Map<String, String> cached = new HashMap<String, String>();
        try {
            JSONObject json = new JSONObject(text);
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // Each section is read back as a string, as loadConfig parses every section from
                // text.
                cached.put(key, json.getString(key));
            }
        } catch (JSONException e) {
            throw new TGSDKADFetchFailException(error);
        }
        return cached;
    }

    /**
     * Every section is optional and an absent one leaves its earlier state, except the placements:
     * configs is replaced by the scenes loaded now, an empty map when "scenes" is absent. A JSON
     * error stops the load with configs unchanged, although sections parsed before it may already
     * be applied.
     */
    private void loadConfig(Activity activity, Map<String, String> sections) throws TGSDKADFetchFailException {
        JSONObject gdpr = null;
        try {
            String text = sections.get("sdkconfig");
            if (text != null) {
                JSONObject sdkConfig = new JSONObject(text);
                for (Iterator<String> keys = sdkConfig.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    // Each key of the "sdkconfig" section is handed to TGSDK as its own setting.
                    TGSDK.setSDKConfig(key, sdkConfig.getString(key));
                }
            }
            // A placement kept from an earlier load keeps its waterfall cursor.
            Map<String, TGSDKADConfig> loaded = new LinkedHashMap<String, TGSDKADConfig>();
            text = sections.get("scenes");
            if (text != null) {
                JSONArray scenes = new JSONArray(text);
                for (int i = 0; i < scenes.length(); i++) {
                    JSONObject obj = scenes.getJSONObject(i);
                    TGSDKADConfig config = configs == null ? null : configs.get(obj.optString("scene"));
                    if (config == null) {
                        config = new TGSDKADConfig();
                    }
                    config.loadFromJSON(obj);
                    loaded.put(config.scene, config);
                }
            }
            text = sections.get("waterfall");
            if (text != null) {
                JSONObject json = new JSONObject(text);
                for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    // Each waterfall is parsed under its key, which placements reference through
                    // their adtype.
                    waterfalls.put(key, TGSDKADWaterfall.parse(json.getJSONObject(key)));
                }
            }
            text = sections.get("adflow");
            if (text != null) {
                adFlow = new TGSDKADFlow(new JSONObject(text));
            }
            text = sections.get("record");
            if (text != null) {
                record = new ADRecord(context, new JSONObject(text));
            }
            text = sections.get("limit");
            if (text != null) {
                showLimit.loadFromJSON(new JSONObject(text));
            }
            // containsKey is used so that a present key always overwrites countryId, even with a
            // null value.
            if (sections.containsKey("country_id")) {
                countryId = sections.get("country_id");
            }
            text = sections.get("gdpr");
            if (text != null) {
                gdpr = new JSONObject(text);
            }
            // Assigned only after every section parsed, so show and status calls never see a
            // half-loaded placement set.
            configs = loaded;
        } catch (JSONException e) {
            throw new TGSDKADFetchFailException("AD config : " + e.getLocalizedMessage());
        }

        // optInt gives 0 when "required" is missing, so the dialog appears only when the server
        // requires consent and none is stored yet; in that case this method starts no preload
        // itself.
        if (gdpr != null && gdpr.optInt("required") == 1 && TextUtils.isEmpty(TGSDK.getUserGDPRConsentStatus())) {
            activity.runOnUiThread(new GdprConsentDialog(this, activity, gdpr.optString("title"), gdpr.optString("message"), gdpr.optString("accept"), true, gdpr.optString("refuse")));
        } else {
            preloadAllSdks(activity, true);
        }
    }

    /**
     * Each network is created and initialised once; its NetworkListener is registered for both
     * show and monitor events, so every report arrives tagged with the network's name.
     */
    private void createSdk(Activity activity, String name) {
        if (!sdks.containsKey(name)) {
            ITGSDKAD sdk = TGSDKADSDKFactory.sdk(activity, name);
            sdk.init(this);
            NetworkListener listener = new NetworkListener(name);
            sdk.setADListener(listener);
            sdk.setADMonitorListener(listener);
            sdks.put(name, sdk);
        }
    }

    /**
     * Creates, once, each network that the placements name. preloadAll true also preloads every
     * placement on every network that names it; false only creates and initialises the networks.
     */
    void preloadAllSdks(Activity activity, boolean preloadAll) {
        if (configs == null) {
            return;
        }
        // A new round forgets the previous round's waiting keys and failure.
        pendingPreloads.clear();
        preloadFailed = false;
        for (TGSDKADConfig config : configs.values()) {
            for (String name : config.getADNames()) {
                createSdk(activity, name);
                // Worked example: placement A names networks x and y, placement B names x; this
                // gives the keys x|A, y|A and x|B, while x is created only once.
                pendingPreloads.add(name + "|" + config.scene);
            }
        }
        if (!preloadAll) {
            // In the create-only case no key is left waiting, so late results from earlier
            // preloads are ignored.
            pendingPreloads.clear();
            return;
        }
        // With no key at all the failure is reported here and the loop below makes no calls.
        if (pendingPreloads.isEmpty() && preloadListener != null) {
            preloadListener.onPreloadFailed("", "No AD in the config");
        }
        // Every result is awaited before the first preload starts, so a network that answers at
        // once cannot end the round early.
        for (TGSDKADConfig config : configs.values()) {
            for (String name : config.getADNames()) {
                // Each network is called once per placement that names it, three calls in the
                // example above, each with its own PreloadResult.
                sdks.get(name).preload(activity, this, config, new PreloadResult(name, config));
            }
        }
    }

    private void preloaded(String name, TGSDKADConfig config) {
        // remove returns false for a key already answered or from an earlier round, so each key is
        // reported at most once per round.
        if (!pendingPreloads.remove(name + "|" + config.scene)) {
            return;
        }
        if (testDialog != null) {
            testDialog.refresh();
        }
        if (preloadListener == null) {
            return;
        }
        // The placement's type decides which loaded callback the app gets; a banner placement gets
        // none, only the round's success.
        switch (config.type) {
            case TGAdType3rdAward:
                preloadListener.onAwardVideoLoaded(name);
                break;
            case TGAdType3rdVideo:
                preloadListener.onInterstitialVideoLoaded(name);
                break;
            case TGAdType3rdCP:
            case TGAdType3rdPop:
            case TGAdType3rdInteract:
                preloadListener.onInterstitialLoaded(name);
                break;
            default:
                break;
        }
        // Worked example: with keys x|A and y|A, x answering leaves y|A, so nothing more happens;
        // y answering empties the set, and with no failure the app gets onPreloadSuccess("y"), the
        // name of the last network to answer.
        if (pendingPreloads.isEmpty() && !preloadFailed) {
            preloadListener.onPreloadSuccess(name);
        }
    }

    private void preloadFailed(String name, TGSDKADConfig config, String msg) {
        if (!pendingPreloads.remove(name + "|" + config.scene)) {
            return;
        }
        // A failure does not stop the round: the other keys still report, but onPreloadSuccess
        // cannot follow.
        preloadFailed = true;
        if (preloadListener != null) {
            preloadListener.onPreloadFailed(name, msg);
        }
    }

    private TGSDKADConfig config(String scene) {
        return configs == null ? null : configs.get(scene);
    }

    private boolean ready(String name, TGSDKADConfig config) {
        ITGSDKAD sdk = sdks.get(name);
        return sdk != null && sdk.couldShow(config);
    }

    public TGAdStatus getADStatus(String scene) {
        // The checks run in order: no configuration loaded, unknown scene, A/B group, network
        // state, then whether any of the placement's networks is ready.
        if (configs == null) {
            return TGAdStatus.TGADNotPreload;
        }
        TGSDKADConfig config = config(scene);
        if (config == null) {
            return TGAdStatus.TGADConfigNotFound;
        }
        // isab 0 puts this user in the A/B test's group that is shown no ads.
        if (config.isab == 0) {
            return TGAdStatus.TGADIsABTest;
        }
        if (TGSDK.isWIFI() == 2) {
            return TGAdStatus.TGADNoNetwork;
        }
        if (!couldShow(scene, null)) {
            return TGAdStatus.TGADNotReady;
        }
        return TGAdStatus.TGADIsOK;
    }

    /**
     * With the name of one of the placement's networks (the test view's case), whether that network
     * could show it; with any other text (the app's user data) or none, whether any of its networks
     * could, and never for the A/B test's group that is shown no ads.
     */
    public boolean couldShow(String scene, String name) {
        TGSDKADConfig config = config(scene);
        if (config == null) {
            return false;
        }
        // The network-name case is checked before the A/B test, so the test view sees a network's
        // readiness even for the group that is shown no ads.
        if (config.getADNames().contains(name)) {
            return ready(name, config);
        }
        if (config.isab == 0) {
            return false;
        }
        for (String adName : config.getADNames()) {
            if (ready(adName, config)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The show list first, then the best price, then the waterfall.
     */
    private String pick(TGSDKADConfig config) {
        // Entries of the show list are tried in order and the first one that is ready is removed
        // and used; a not-ready entry stays for later shows.
        if (record != null) {
            record.refreshIfExpired();
            List<String> showList = record.getShowList();
            if (showList != null) {
                for (int i = 0; i < showList.size(); i++) {
                    if (ready(showList.get(i), config)) {
                        record.removeShowListAt(i);
                        return showList.get(i);
                    }
                }
            }
        }

        // Only ready networks whose checkPrice returns a price count. Worked example: x at 1.5 and
        // y at 2.0 give y; on equal prices the network named first is kept, since the test is
        // strictly greater.
        String best = null;
        float bestPrice = 0;
        for (String name : config.getADNames()) {
            if (ready(name, config)) {
                TGSDKADFlow.AdFlow flow = sdks.get(name).checkPrice(config);
                if (flow != null && (best == null || flow.price > bestPrice)) {
                    best = name;
                    bestPrice = flow.price;
                }
            }
        }
        if (best != null) {
            return best;
        }

        TGSDKADWaterfall waterfall = config.adtype == null ? null : waterfalls.get(config.adtype);
        // Each waterfallAdName call moves the placement's cursor, so the loop is bounded. Worked
        // example: two networks and a waterfall list of three give at most five calls before pick
        // gives up with null.
        int tries = config.getADNames().size() + (waterfall == null ? 0 : waterfall.getWaterfallList().size());
        for (int i = 0; i < tries; i++) {
            String name = config.waterfallAdName(waterfalls);
            if (name != null && ready(name, config)) {
                return name;
            }
        }
        return null;
    }

    private String choose(TGSDKADConfig config, String name) throws TGSDKADShowADFailException {
        if (config == null) {
            throw new TGSDKADShowADFailException("AD config not found");
        }
        // A test show of a named network bypasses the A/B group, while the show limit applies
        // either way.
        if (!testing && config.isab == 0) {
            throw new TGSDKADShowADFailException("AD is in the A/B test's group shown no ads");
        }
        if (showLimit.isLimitReached()) {
            throw new TGSDKADShowADFailException("AD show limit reached");
        }
        // In a test show only the named network may show; otherwise pick chooses.
        String adName = testing ? (ready(name, config) ? name : null) : pick(config);
        if (adName == null) {
            throw new TGSDKADShowADFailException("AD not ready");
        }
        return adName;
    }

    private void showFailed(String scene, String name, String msg) {
        // Clearing secondShow lets the next close start a new show_twice pair after a failed show.
        secondShow = false;
        if (adListener != null) {
            adListener.onShowFailed(scene, name, msg);
        }
    }

    /**
     * name is a network name when the test view asks for one of the placement's networks. Any
     * other text is this show's user data, sent in the show report in place of userData, and like
     * null it lets the manager pick.
     */
    public void show(Activity activity, final String scene, String name) {
        TGSDKADConfig config = config(scene);
        testing = config != null && config.getADNames().contains(name);
        String adName;
        try {
            adName = choose(config, name);
        } catch (TGSDKADShowADFailException e) {
            // The network name is reported in the failure only for a test show.
            showFailed(scene, testing ? name : "", e.getMessage());
            return;
        }
        showActivity = activity;
        // A test show or an empty name uses the shared userData; any other text passed as name
        // becomes this show's user data.
        final AdRequest request = new AdRequest().setUserData(testing || TextUtils.isEmpty(name) ? userData : name).setSceneId(scene).setAdName(adName);
        // The scene's previous report is replaced and its adid forgotten; a reward still waiting
        // for it stays in pendingRewards, which holds the request itself.
        adIds.remove(showReports.put(scene, request));
        request.listener = new BaseRequest.Listener() {
            @Override
            public void onSuccess(BaseRequest r, Map<String, String> result) {
                // A missing result stores a null adid but still marks the report as answered.
                adIds.put(request, result == null ? null : result.get("adid"));
                // A reward that closed before this answer is sent now, once, with the adid just
                // stored.
                if (pendingRewards.remove(request)) {
                    sendReward(adIds.get(request));
                }
            }

            @Override
            public void onFailure(BaseRequest r, String message) {
                // Post-decrement: with retryCount 2 the report is resent twice, and after the
                // third failure it is treated as answered with no adid.
                if (request.retryCount-- > 0) {
                    request.send();
                } else {
                    onSuccess(r, null);
                }
            }
        };
        request.send();

        ITGSDKAD sdk = sdks.get(adName);
        // For a banner a container is created without a layout when the app configured none, and
        // the network is attached so closeBanner can reach it.
        if (config.type == TGAdType.TGAdType3rdBanner) {
            BannerContainer banner = banners.get(scene);
            if (banner == null) {
                banner = new BannerContainer(null, scene, config.bannerType, null, 0);
                banners.put(scene, banner);
            }
            banner.setBannerAd(sdk);
        }
        // The show report is already on its way before the network is asked to show.
        sdk.show(activity, this, config);
    }

    private void sendReward(String adid) {
        final RewardReport report = new RewardReport(adid, 1);
        report.listener = new BaseRequest.Listener() {
            @Override
            public void onSuccess(BaseRequest request, Map<String, String> result) {
            }

            @Override
            public void onFailure(BaseRequest request, String message) {
                // Each failure resends while retryLimit is above zero; after that the reward
                // report is given up.
                if (report.retryLimit-- > 0) {
                    report.send();
                }
            }
        };
        report.send();
    }

    public void setBannerConfig(FrameLayout layout, String scene, TGBannerType type, FrameLayout.LayoutParams lp, int orientation) {
        // Replaces any container for the scene, including one that show created.
        banners.put(scene, new BannerContainer(layout, scene, type, lp, orientation));
    }

    public void closeBanner(Activity activity, String scene) {
        BannerContainer banner = banners.get(scene);
        if (banner != null) {
            banner.close(activity);
        }
    }

    /**
     * The scene id travels as the "sceneid" parameter of an "ad_rejected" counter; reportADPreShow
     * sends "ad_preshow" the same way.
     */
    public void reportADRejected(String scene) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("sceneid", scene);
        TGSDK.SendCounter("ad_rejected", params);
    }

    public void reportADPreShow(String scene) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("sceneid", scene);
        TGSDK.SendCounter("ad_preshow", params);
    }

    public Object parameterFromScene(String scene, String key) {
        TGSDKADConfig config = config(scene);
        // Null for an unknown scene and for a placement without parameters.
        if (config == null || config.params_value == null) {
            return null;
        }
        return config.params_value.get(key);
    }

    public String getSceneNameById(String sceneId) {
        TGSDKADConfig config = config(sceneId);
        return config == null ? null : config.name;
    }

    public void showTestView(Activity activity, String scene) {
        TGSDKADConfig config = config(scene);
        if (config == null) {
            TGSDKUtil.warning("AD config of " + scene + " not found, preload first");
            return;
        }
        List<SuiteBean> suites = new ArrayList<SuiteBean>();
        for (String name : config.getADNames()) {
            ITGSDKAD sdk = sdks.get(name);
            if (sdk == null) {
                // A network not created yet is made here just to be checked, without being added
                // to sdks.
                sdk = TGSDKADSDKFactory.sdk(activity, name, false);
            }
            // An adapter returned as a TGSDKADSDKFactory instance counts as not installed without
            // being asked.
            boolean installed = !(sdk instanceof TGSDKADSDKFactory) && sdk.checkADSDK(this);
            suites.add(new SuiteBean(name, installed, couldShow(scene, name)));
        }
        testDialog = new AdTestDialog(activity, scene, suites);
        testDialog.setDismissListener(new AdTestDialog.DismissListener() {
            @Override
            public void onDismiss() {
                // Dropping the reference stops preloaded from refreshing a closed dialog.
                testDialog = null;
            }
        });
        testDialog.show();
    }

    /**
     * Lifecycle calls reach only networks already created, in creation order; the methods below do
     * the same.
     */
    public void onStart(Activity activity) {
        for (ITGSDKAD sdk : sdks.values()) {
            sdk.onStart(activity);
        }
    }

    public void onStop(Activity activity) {
        for (ITGSDKAD sdk : sdks.values()) {
            sdk.onStop(activity);
        }
    }

    public void onPause(Activity activity) {
        for (ITGSDKAD sdk : sdks.values()) {
            sdk.onPause(activity);
        }
    }

    public void onResume(Activity activity) {
        for (ITGSDKAD sdk : sdks.values()) {
            sdk.onResume(activity);
        }
    }

    public void onDestroy(Activity activity) {
        for (ITGSDKAD sdk : sdks.values()) {
            sdk.onDestroy(activity);
        }
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        for (ITGSDKAD sdk : sdks.values()) {
            sdk.onActivityResult(activity, requestCode, resultCode, data);
        }
    }

    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        for (ITGSDKAD sdk : sdks.values()) {
            sdk.onRequestPermissionsResult(activity, requestCode, permissions, grantResults);
        }
    }

    /**
     * Hears one network's preload of one placement.
     */
    private class PreloadResult implements ITGPreloadListener {
        /**
         * The name and placement bound here are used instead of the name the network passes, and
         * every loaded callback counts as the key's success.
         */
        final String name;
        final TGSDKADConfig config;

        PreloadResult(String name, TGSDKADConfig config) {
            this.name = name;
            this.config = config;
        }

        @Override
        public void onPreloadSuccess(String adName) {
            preloaded(name, config);
        }

        @Override
        public void onPreloadFailed(String adName, String msg) {
            preloadFailed(name, config, msg);
        }

        @Override
        public void onAwardVideoLoaded(String adName) {
            preloaded(name, config);
        }

        @Override
        public void onInterstitialLoaded(String adName) {
            preloaded(name, config);
        }

        @Override
        public void onInterstitialVideoLoaded(String adName) {
            preloaded(name, config);
        }
    }

    /**
     * Hears one network's show and monitor events.
     */
    private class NetworkListener implements ITGADListener, ITGADMonitorListener {
        final String name;

        NetworkListener(String name) {
            this.name = name;
        }

        /**
         * Test reports go out only during a test show, tagged with this listener's network.
         */
        private void report(String scene, String event) {
            TGSDKADConfig config = config(scene);
            if (testing && config != null) {
                new AdTestReport(config, name, event).send();
            }
        }

        @Override
        public void onShowSuccess(String place, String type) {
            // The show is recorded under the network's name before the app hears of it.
            TGDatabaseHelper.getInstance().addNewShowAD(name);
            report(place, "show");
            if (adListener != null) {
                adListener.onShowSuccess(place, type);
            }
        }

        @Override
        public void onShowFailed(String place, String type, String msg) {
            report(place, "fail");
            // showFailed also clears secondShow, so a failed second show ends the pair.
            showFailed(place, type, msg);
        }

        @Override
        public void onADClick(String place, String type) {
            report(place, "click");
            if (adListener != null) {
                adListener.onADClick(place, type);
            }
        }

        @Override
        public void onADClose(String place, String type, boolean isEarn) {
            TGSDKADConfig config = config(place);
            // withhold_reward: the placement gives no reward, whatever the network says.
            boolean earned = isEarn && (config == null || !config.withholdReward);
            if (earned) {
                // The report is that of the scene's latest show; with its adid known the reward
                // goes out now, otherwise it waits for the report's answer.
                AdRequest report = showReports.get(place);
                if (adIds.containsKey(report)) {
                    sendReward(adIds.get(report));
                } else {
                    pendingRewards.add(report);
                }
                if (monitorListener != null) {
                    monitorListener.onADAward(true, place);
                }
            }
            report(place, "close");
            if (adListener != null) {
                adListener.onADClose(place, type, earned);
            }
            // The network reloads after every close, on the activity of the latest show.
            sdks.get(name).reloadAd(showActivity, TGSDKAD.this);
            // show_twice: a second ad is shown as soon as the first one closes.
            secondShow = config != null && config.showTwice && !secondShow;
            if (secondShow) {
                show(showActivity, place, null);
            }
        }

        @Override
        public void onADFetchFailed(String place, TGAdType type, String msg) {
            if (configs != null) {
                // A copy is iterated because preloadFailed removes keys from the set.
                for (String key : new ArrayList<String>(pendingPreloads)) {
                    TGSDKADConfig config = configs.get(key.substring(key.indexOf('|') + 1));
                    // A network names the placement that failed; the stand-in for one that is not
                    // installed names itself, and fails each placement of the type.
                    if (key.startsWith(name + "|") && config != null && (place.equals(config.scene) || (!configs.containsKey(place) && config.type == type))) {
                        preloadFailed(name, config, msg);
                    }
                }
            }
            // The app's monitor listener hears every fetch failure, whether or not it ended a
            // preload.
            if (monitorListener != null) {
                monitorListener.onADFetchFailed(place, type, msg);
            }
        }

        /**
         * The manager awards on a rewarded close itself.
         */
        @Override
        public void onADAward(boolean earn, String unitID) {
        }

        @Override
        public void onADComplete(String place, String type) {
            if (monitorListener != null) {
                monitorListener.onADComplete(place, type);
            }
        }

        @Override
        public void onADSkip(String place) {
            if (monitorListener != null) {
                monitorListener.onADSkip(place);
            }
        }
    }
}
