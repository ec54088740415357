/*
 * Contract for an ad-network adapter. It covers identity (name, platform id, version) and setup
 * and validation against the TGSDKAD wrapper. It also covers preload and reload, price checks, the
 * show check and showing for a given TGSDKADConfig, and registration of display and monitor
 * listeners. The host activity's back press, lifecycle, activity results and permission results
 * are forwarded to it, along with cache clearing and banner closing.
 */
package com.ixderia.sgsdk.tgsdklib.ad;

import android.app.Activity;
import android.content.Intent;

public interface ITGSDKAD {

    public void init(TGSDKAD adWrapper);

    public boolean checkParams(TGSDKAD adWrapper);

    public boolean checkADSDK(TGSDKAD adWrapper);

    public String name();

    public String platformId();

    public String version();

    public void preload(Activity activity, TGSDKAD adWrapper, TGSDKADConfig config, ITGPreloadListener listener);

    public void reloadAd(Activity activity, TGSDKAD config);

    public TGSDKADFlow.AdFlow checkPrice(TGSDKADConfig config);

    public boolean couldShow(TGSDKADConfig config);

    public void setADListener(ITGADListener listener);

    public void setADMonitorListener(ITGADMonitorListener listener);

    public void show(Activity activity, TGSDKAD adWrapper, TGSDKADConfig config);

    public void back(Activity activity);

    public void onStart(Activity activity);

    public void onStop(Activity activity);

    public void onPause(Activity activity);

    public void onResume(Activity activity);

    public void onDestroy(Activity activity);

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);

    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults);

    public void cleanCache();

    public void closeBanner();
}
