package com.ixderia.sgsdk.adsdk;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixderia.sgsdk.tgsdklib.TGSDK;
import com.ixderia.sgsdk.tgsdklib.ad.ITGADListener;
import com.ixderia.sgsdk.tgsdklib.ad.ITGADMonitorListener;
import com.ixderia.sgsdk.tgsdklib.ad.ITGPreloadListener;
import com.ixderia.sgsdk.tgsdklib.ad.ITGSDKAD;
import com.ixderia.sgsdk.tgsdklib.ad.TGAdType;
import com.ixderia.sgsdk.tgsdklib.ad.TGSDKAD;
import com.ixderia.sgsdk.tgsdklib.ad.TGSDKADConfig;
import com.ixderia.sgsdk.tgsdklib.ad.TGSDKADFlow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The shared base of the stand-in ad networks, which replace other companies' ad SDKs and their
 * adapters. Each loads a placement unless the server's configuration lists the placement in
 * "&lt;Name&gt;Unfilled", shows a plain dialog with Click and Close (a plain view for banners), and
 * reports to the SDK as a network does. Lifecycle calls are kept in {@link #lifecycle}.
 */
public abstract class StubNetwork implements ITGSDKAD {
    /** Each lifecycle call as "name.method", oldest first. */
    public static final List<String> lifecycle = new ArrayList<String>();

    private final String name;
    private final String displayName;
    private final String platformId;
    private final Map<String, TGSDKADConfig> loaded = new HashMap<String, TGSDKADConfig>();
    private final Map<String, TGSDKADConfig> preloaded = new HashMap<String, TGSDKADConfig>();
    private TGSDKAD manager;
    private ITGADListener adListener;
    private ITGADMonitorListener monitorListener;
    private View banner;

    protected StubNetwork(String name, String displayName, String platformId) {
        this.name = name;
        this.displayName = displayName;
        this.platformId = platformId;
    }

    @Override
    public void init(TGSDKAD adWrapper) {
        manager = adWrapper;
    }

    @Override
    public boolean checkParams(TGSDKAD adWrapper) {
        return TGSDKADSDKFactory.checkADSDKParams(displayName, displayName + "AppId");
    }

    @Override
    public boolean checkADSDK(TGSDKAD adWrapper) {
        return true;
    }

    @Override
    public String name() {
        return name;
    }

    @Override
    public String platformId() {
        return platformId;
    }

    @Override
    public String version() {
        return "1.9.4";
    }

    private boolean unfilled(TGSDKADConfig config) {
        String list = TGSDK.getSDKConfig(displayName + "Unfilled");
        return list != null && list.contains(config.scene);
    }

    @Override
    public void preload(Activity activity, TGSDKAD adWrapper, final TGSDKADConfig config, final ITGPreloadListener listener) {
        preloaded.put(config.scene, config);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (unfilled(config)) {
                    listener.onPreloadFailed(name, "no fill");
                    if (monitorListener != null) {
                        monitorListener.onADFetchFailed(config.scene, config.type, "no fill");
                    }
                    return;
                }
                loaded.put(config.scene, config);
                if (config.type == TGAdType.TGAdType3rdAward) {
                    listener.onAwardVideoLoaded(name);
                } else if (config.type == TGAdType.TGAdType3rdVideo) {
                    listener.onInterstitialVideoLoaded(name);
                } else {
                    listener.onInterstitialLoaded(name);
                }
            }
        });
    }

    @Override
    public void reloadAd(Activity activity, TGSDKAD adWrapper) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (TGSDKADConfig config : preloaded.values()) {
                    if (!unfilled(config)) {
                        loaded.put(config.scene, config);
                    }
                }
            }
        });
    }

    @Override
    public TGSDKADFlow.AdFlow checkPrice(TGSDKADConfig config) {
        List<TGSDKADFlow.AdFlow> flows = manager.getAdFlow(name);
        if (flows != null) {
            for (TGSDKADFlow.AdFlow flow : flows) {
                if (config.scene.equals(flow.placement)) {
                    return flow;
                }
            }
        }
        return null;
    }

    @Override
    public boolean couldShow(TGSDKADConfig config) {
        return loaded.containsKey(config.scene);
    }

    @Override
    public void setADListener(ITGADListener listener) {
        adListener = listener;
    }

    @Override
    public void setADMonitorListener(ITGADMonitorListener listener) {
        monitorListener = listener;
    }

    @Override
    public void show(Activity activity, TGSDKAD adWrapper, final TGSDKADConfig config) {
        if (!couldShow(config)) {
            adListener.onShowFailed(config.scene, name, "no ad loaded");
            return;
        }
        // A banner stays loaded, as it refreshes itself; a full-screen ad is used up.
        if (config.type == TGAdType.TGAdType3rdBanner) {
            TextView view = new TextView(activity);
            view.setText(displayName + " banner");
            banner = view;
            adWrapper.showBanner(activity, config, view);
            adListener.onShowSuccess(config.scene, name);
            return;
        }
        loaded.remove(config.scene);
        final boolean rewarded = config.type == TGAdType.TGAdType3rdAward;
        final Dialog dialog = new Dialog(activity);
        dialog.setTitle(displayName + " ad");
        LinearLayout layout = new LinearLayout(activity);
        Button click = new Button(activity);
        click.setText("Click");
        click.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adListener.onADClick(config.scene, name);
            }
        });
        Button close = new Button(activity);
        close.setText("Close");
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (monitorListener != null) {
                    monitorListener.onADComplete(config.scene, name);
                }
                adListener.onADClose(config.scene, name, rewarded);
            }
        });
        layout.addView(click);
        layout.addView(close);
        dialog.setContentView(layout);
        dialog.setCancelable(false);
        dialog.show();
        adListener.onShowSuccess(config.scene, name);
    }

    @Override
    public void closeBanner() {
        if (banner != null && banner.getParent() != null) {
            ((ViewGroup) banner.getParent()).removeView(banner);
        }
        banner = null;
    }

    private void record(String method) {
        synchronized (lifecycle) {
            lifecycle.add(name + "." + method);
        }
    }

    @Override
    public void back(Activity activity) {
        record("back");
    }

    @Override
    public void onStart(Activity activity) {
        record("onStart");
    }

    @Override
    public void onStop(Activity activity) {
        record("onStop");
    }

    @Override
    public void onPause(Activity activity) {
        record("onPause");
    }

    @Override
    public void onResume(Activity activity) {
        record("onResume");
    }

    @Override
    public void onDestroy(Activity activity) {
        record("onDestroy");
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        record("onActivityResult");
    }

    @Override
    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        record("onRequestPermissionsResult");
    }

    @Override
    public void cleanCache() {
    }
}
