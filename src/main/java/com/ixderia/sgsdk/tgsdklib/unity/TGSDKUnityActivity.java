/*
 * Extends the Unity player activity so that the SDK starts up and follows the activity lifecycle
 * without any script calls. onCreate reads the app id from the manifest meta-data key TGSDK_APPID.
 * Only when that id is present and non-empty does it initialize the SDK and report the outcome to
 * the initSDK method of the Unity object TGSDK. Each override below notifies the SDK first and
 * then calls the superclass.
 */
package com.ixderia.sgsdk.tgsdklib.unity;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.ixderia.sgsdk.tgsdklib.TGSDK;
import com.ixderia.sgsdk.tgsdklib.TGSDKServiceResultCallBack;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.Map;

public class TGSDKUnityActivity extends UnityPlayerActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Initialize SDK
		PackageManager pm = this.getPackageManager();
		if (pm != null) {
			try {
				// The GET_META_DATA flag is what fills info.metaData; without it metaData stays
				// null and initialization is skipped.
				ApplicationInfo info = pm.getApplicationInfo(getApplicationContext().getPackageName(), PackageManager.GET_META_DATA);
				if (info != null && info.metaData != null) {
					String appId = info.metaData.getString("TGSDK_APPID");
					if (appId != null && appId.length() > 0) {
						TGSDK.initialize(this, appId, new TGSDKServiceResultCallBack() {
							@Override
							public void onSuccess(Object result, Map<String, String> params) {
								UnityPlayer.UnitySendMessage("TGSDK", "initSDK", "");
							}

							@Override
							public void onFailure(Object result, String message) {
								if (message == null || message.length() == 0) {
									// Unity's initSDK handler gets an empty string on success, so
									// a missing failure text is replaced to keep failures
									// non-empty.
									message = "unknow error";
								}
								UnityPlayer.UnitySendMessage("TGSDK", "initSDK", message);
							}
						});
					}
				}
			}
			catch(PackageManager.NameNotFoundException e) {
			}
		}
	}

	@Override
	protected void onStart() {
		// Each lifecycle, activity-result and permission-result callback here passes the event to
		// the SDK before the superclass handles it.
		TGSDK.onStart(this);
		super.onStart();
	}

	@Override
	protected void onStop() {
		TGSDK.onStop(this);
		super.onStop();
	}

	@Override
	protected void onPause() {
		TGSDK.onPause(this);
		super.onPause();
	}

	@Override
	protected void onResume() {
		TGSDK.onResume(this);
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		TGSDK.onDestroy(this);
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		TGSDK.onActivityResult(this, requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		TGSDK.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

}
