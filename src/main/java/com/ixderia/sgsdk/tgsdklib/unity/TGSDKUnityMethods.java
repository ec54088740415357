/*
 * Static entry points that Unity scripts call to drive the ad SDK; most of them forward to TGSDK
 * with UnityPlayer.currentActivity as the activity. Results that arrive later go back through
 * UnitySendMessage to the Unity object TGSDK, with the callback name as the method invoked there
 * and the string as its argument. Two shared listener objects carry preload and ad-display events,
 * and showAd and showTestView register the ad listener before showing. Values crossing to Unity
 * are flattened to strings: ad events join their fields with '|', and enums are mapped to and from
 * their names.
 */
package com.ixderia.sgsdk.tgsdklib.unity;

import android.text.TextUtils;

import com.ixderia.sgsdk.tgsdklib.TGPayingUser;
import com.ixderia.sgsdk.tgsdklib.TGSDK;
import com.ixderia.sgsdk.tgsdklib.TGSDKServiceResultCallBack;
import com.ixderia.sgsdk.tgsdklib.TGSDKUtil;
import com.ixderia.sgsdk.tgsdklib.ad.ITGADListener;
import com.ixderia.sgsdk.tgsdklib.ad.ITGPreloadListener;
import com.ixderia.sgsdk.tgsdklib.ad.TGBannerType;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TGSDKUnityMethods {

	/**
	 * Name of the Unity GameObject that receives every message sent through the two helpers below.
	 */
	private static final String UNITY_MESSAGE_TAG = "TGSDK";

	/**
	 * Replaces a null message with an empty string so the receiver always gets a string;
	 * callbackName is the method called on the TGSDK object.
	 */
	private static void unitySendMessage(String callbackName, String msg) {
		if (msg == null) {
			msg = "";
		}
		UnityPlayer.UnitySendMessage(TGSDKUnityMethods.UNITY_MESSAGE_TAG, callbackName, msg);
	}

	/**
	 * Sends error text the same way as unitySendMessage, turning null into an empty string.
	 */
	private static void unitySendError(String callbackName, String error) {
		if (error == null) {
			error = "";
		}
		UnityPlayer.UnitySendMessage(TGSDKUnityMethods.UNITY_MESSAGE_TAG, callbackName, error);
	}

	public static String sdkVersion() {
		return "1.9.4";
	}

	public static boolean checkSDKVersion(String version) {
		return TGSDK.checkSDKVersion(version);
	}

	public static void setDebugModel(boolean debug) {
		TGSDK.setDebugModel(debug);
	}

	public static void enableTestServer() {
		TGSDK.enableTestServer();
	}

	/**
	 * The initialization outcome goes to Unity's initSDK method: an empty string on success, the
	 * SDK's error text on failure.
	 */
	public static void initialize(String appId, String channel) {
		TGSDK.initialize(UnityPlayer.currentActivity, appId, channel, new TGSDKServiceResultCallBack() {
			@Override
			public void onSuccess(Object userData, Map<String, String> jsonObject) {
				TGSDKUnityMethods.unitySendMessage("initSDK", "");
			}

			@Override
			public void onFailure(Object userData, String error) {
				TGSDKUnityMethods.unitySendError("initSDK", error);
			}
		});
	}

	/**
	 * Supplies the fixed channel string "10035" when the caller gives none.
	 */
	public static void initialize(String appId) {
		TGSDKUnityMethods.initialize(appId, "10035");
	}

	/**
	 * Passes only the current activity and the callback; results reach initSDK exactly as in the
	 * overloads that take an app id.
	 */
	public static void initialize() {	// on Android, call initialize by an Activity
		TGSDK.initialize(UnityPlayer.currentActivity, new TGSDKServiceResultCallBack() {
			@Override
			public void onSuccess(Object userData, Map<String, String> jsonObject) {
				TGSDKUnityMethods.unitySendMessage("initSDK", "");
			}

			@Override
			public void onFailure(Object userData, String error) {
				TGSDKUnityMethods.unitySendError("initSDK", error);
			}
		});
	}

	public static String getSDKConfig(String aKey) {
		return TGSDK.getSDKConfig(aKey);
	}

	public static void setSDKConfig(String aKey, String aValue) {
		TGSDK.setSDKConfig(aKey, aValue);
	}

	public static void setCustomUserData(String data) {
		TGSDK.setCustomUserData(data);
	}

	/**
	 * The binding result goes to two separate Unity methods: userPartnerBindSuccess receives the
	 * "id" entry of the result parameters, and userPartnerBindFailed receives the error prefixed
	 * with "Fail:".
	 */
	public static void userPartnerBind(String user, String partner) {
		TGSDK.userPartnerBind(user, partner, null, new TGSDKServiceResultCallBack() {
			@Override
			public void onSuccess(Object result, Map<String, String> params) {
				UnityPlayer.UnitySendMessage("TGSDK", "userPartnerBindSuccess", params.get("id"));
			}

			@Override
			public void onFailure(Object result, String message) {
				UnityPlayer.UnitySendMessage("TGSDK", "userPartnerBindFailed", "Fail:" + message);
			}
		});
	}

	public static int isWIFI() {
		return TGSDK.isWIFI();
	}

	/**
	 * A single listener shared by both preload methods; each callback forwards its string to the
	 * Unity method of the same name, with null replaced by an empty string.
	 */
	private static final ITGPreloadListener preloadListener = new ITGPreloadListener() {
		@Override
		public void onPreloadSuccess(String message) {
			if (message == null) {
				message = "";
			}
			TGSDKUnityMethods.unitySendMessage("onPreloadSuccess", message);
		}

		@Override
		public void onPreloadFailed(String adName, String message) {
			if (message == null) {
				message = "";
			}
			// Only message is forwarded to Unity; the adName argument is not sent.
			TGSDKUnityMethods.unitySendMessage("onPreloadFailed", message);
		}

		@Override
		public void onAwardVideoLoaded(String template) {
			if (template == null) {
				template = "";
			}
			TGSDKUnityMethods.unitySendMessage("onAwardVideoLoaded", template);
		}

		@Override
		public void onInterstitialLoaded(String template) {
			if (template == null) {
				template = "";
			}
			TGSDKUnityMethods.unitySendMessage("onInterstitialLoaded", template);
		}

		@Override
		public void onInterstitialVideoLoaded(String template) {
			if (template == null) {
				template = "";
			}
			TGSDKUnityMethods.unitySendMessage("onInterstitialVideoLoaded", template);
		}
	};

	/**
	 * Preload results arrive later through preloadListener, not as a return value.
	 */
	public static void preloadAd() {
		TGSDK.preloadAd(UnityPlayer.currentActivity, TGSDKUnityMethods.preloadListener);
	}

	public static void preloadAdOnlyWIFI() {
		TGSDK.preloadAdOnlyWIFI(UnityPlayer.currentActivity, TGSDKUnityMethods.preloadListener);
	}

	/**
	 * Ad events are sent as fields joined with '|'. For example, a close for scene "main" with a
	 * null template and showPresent true gives "main" + "|" + "" + "|" + "yes" = "main||yes".
	 */
	private static final ITGADListener adListener = new ITGADListener() {
		@Override
		public void onADClick(String sceneName, String template) {
			if (template == null) {
				template = "";
			}
			TGSDKUnityMethods.unitySendMessage("onADClick", sceneName + "|" + template);
		}

		@Override
		public void onADClose(String sceneName, String template, boolean showPresent) {
			if (template == null) {
				template = "";
			}
			TGSDKUnityMethods.unitySendMessage("onADClose", sceneName + "|" + template + "|" + (showPresent?"yes":"no"));
		}

		@Override
		public void onShowFailed(String sceneName, String template, String message) {
			if (template == null) {
				template = "";
			}
			// The Unity handler here is named onADShowFailed rather than after the listener
			// method, and the failure message is the third field.
			TGSDKUnityMethods.unitySendMessage("onADShowFailed", sceneName + "|" + template + "|" + message);
		}

		@Override
		public void onShowSuccess(String sceneName, String template) {
			if (template == null) {
				template = "";
			}
			TGSDKUnityMethods.unitySendMessage("onADShowSuccess", sceneName + "|" + template);
		}
	};

	public static void showAd(String sceneName, String template) {
		// Sets the shared listener on every call, so any other listener registered with TGSDK in
		// the meantime is replaced before the ad shows.
		TGSDK.setADListener(TGSDKUnityMethods.adListener);
		TGSDK.showAd(UnityPlayer.currentActivity, sceneName, template);
	}

	public static void showAd(String sceneName) {
		TGSDKUnityMethods.showAd(sceneName, null);
	}

	public static void showTestView(String keyName) {
		TGSDK.setADListener(TGSDKUnityMethods.adListener);
		TGSDK.showTestView(UnityPlayer.currentActivity, keyName);
	}

	/**
	 * Banner type names match case-insensitively, and any other or null name falls back to
	 * TGBannerNormal. Coordinates and sizes are cast to int, which truncates toward zero: 10.9
	 * becomes 10 and -0.5 becomes 0.
	 */
	public static void setBannerConfig(String sceneName, String bannerType, float x, float y, float width, float height, int opacity) {
		TGBannerType type = TGBannerType.TGBannerNormal;
		if ("TGBannerLarge".equalsIgnoreCase(bannerType)) {
			type = TGBannerType.TGBannerLarge;
		} else if ("TGBannerMediumRectangle".equalsIgnoreCase(bannerType)) {
			type = TGBannerType.TGBannerMediumRectangle;
		}
		TGSDK.setBannerConfig(sceneName, type, (int)x, (int)y, (int)width, (int)height, opacity);
	}

	public static void closeBanner(String sceneName) {
		TGSDK.closeBanner(UnityPlayer.currentActivity, sceneName);
	}

	/**
	 * Converts the status enum to its constant name for Unity; a status not listed in the switch
	 * yields an empty string.
	 */
	public static String getAdStatus(String sceneName) {
		switch (TGSDK.getAdStatus(sceneName)) {
			case TGADIsOK:
				return "TGADIsOK";
			case TGSDKNotInitialize:
				return "TGSDKNotInitialize";
			case TGADNotPreload:
				return "TGADNotPreload";
			case TGADIsABTest:
				return "TGADIsABTest";
			case TGADConfigNotFound:
				return "TGADConfigNotFound";
			case TGADNotReady:
				return "TGADNotReady";
			case TGADNoNetwork:
				return "TGADNoNetwork";
			default:
				break;
		}
		return "";
	}

	public static boolean couldShowAd(String sceneName, String template) {
		return TGSDK.couldShowAd(sceneName, template);
	}

	public static boolean couldShowAd(String sceneName) {
		return TGSDKUnityMethods.couldShowAd(sceneName, null);
	}

	public static void reportAdRejected(String sceneName) {
		TGSDK.reportAdRejected(sceneName);
	}

	public static void showAdScene(String sceneId) {
		TGSDK.showAdScene(sceneId);
	}

	/**
	 * Any non-null parameter is returned through String.valueOf, so the integer 3 becomes "3". A
	 * missing value logs a warning and returns defVal, or an empty string when defVal is null.
	 */
	public static String getStringParameterFromAdScene(String sceneName, String keyName, String defVal) {
		Object obj = TGSDK.parameterFromAdScene(sceneName, keyName);
		if (obj != null) {
			return String.valueOf(obj);
		}
		TGSDKUtil.warning("Get parameter from AD scene error : " + keyName + " not found");
		return (defVal != null)?defVal:"";
	}

	public static String getStringParameterFromAdScene(String sceneName, String keyName) {
		return TGSDKUnityMethods.getStringParameterFromAdScene(sceneName, keyName, "");
	}

	/**
	 * Parses the parameter's string form. A value such as "2.5" or "abc" makes Integer.parseInt
	 * fail and returns defVal with a warning, and so does a missing key.
	 */
	public static int getIntParameterFromAdScene(String sceneName, String keyName, int defVal) {
		Object obj = TGSDK.parameterFromAdScene(sceneName, keyName);
		if (obj != null) {
			try {
				return Integer.parseInt(String.valueOf(obj));
			} catch (NumberFormatException e) {
				TGSDKUtil.warning("Get parameter from AD scene error : " + keyName + " is not number");
				return defVal;
			}
		}
		TGSDKUtil.warning("Get parameter from AD scene error : " + keyName + " not found");
		return defVal;
	}

	public static int getIntParameterFromAdScene(String sceneName, String keyName) {
		return TGSDKUnityMethods.getIntParameterFromAdScene(sceneName, keyName, 0);
	}

	/**
	 * Float.parseFloat also accepts integer text, so "3" gives 3.0; unparsable or missing values
	 * return defVal with a warning.
	 */
	public static float getFloatParameterFromAdScene(String sceneName, String keyName, float defVal) {
		Object obj = TGSDK.parameterFromAdScene(sceneName, keyName);
		if (obj != null) {
			try {
				return Float.parseFloat(String.valueOf(obj));
			} catch (NumberFormatException e) {
				TGSDKUtil.warning("Get parameter from AD scene error : " + keyName + " is not number");
				return defVal;
			}
		}
		TGSDKUtil.warning("Get parameter from AD scene error : " + keyName + " not found");
		return defVal;
	}

	public static float getFloatParameterFromAdScene(String sceneName, String keyName) {
		return TGSDKUnityMethods.getFloatParameterFromAdScene(sceneName, keyName, 0);
	}

	public static String getSceneNameById(String sceneId) {
		return TGSDK.getSceneNameById(sceneId);
	}

	/**
	 * Turns a flat JSON object into string pairs: {"level":5,"win":true} becomes level="5" and
	 * win="true", and a nested object becomes its JSON text. Malformed JSON throws in the
	 * constructor, so the map stays empty and the counter is still sent with no parameters.
	 */
	public static void sendCounter(String eventName, String parameterJson) {
		HashMap<String, String> param = new HashMap<String, String>();
		if (parameterJson != null && parameterJson.length() > 0) {
			try {
				JSONObject jobj = new JSONObject(parameterJson);
				Iterator<String> it = jobj.keys();
				String key;
				while (it.hasNext()) {
					key = it.next();
					param.put(key, String.valueOf(jobj.get(key)));
				}
			} catch (JSONException e) {
			}
		}
		TGSDK.SendCounter(eventName, param, true);
	}

	public static void paymentCounter(String commodityId, String paymentChannel, String orderNo, String currency, float perPrice, int count, float paidPrice, int success) {
		TGSDK.PaymentCounter(commodityId, paymentChannel, orderNo, currency, perPrice, count, paidPrice, success);
	}

	/**
	 * Paying type names match case-insensitively against none, small, medium and large. An empty,
	 * null or unrecognised name sends nothing to the SDK and only logs a warning.
	 */
	public static void tagPayingUser(String payingType, String currency, float unitAmount, float totalAmount) {
		TGPayingUser paying = null;
		if (!TextUtils.isEmpty(payingType)) {
			if (payingType.equalsIgnoreCase("none")) {
				paying = TGPayingUser.TGNonPayingUser;
			} else if (payingType.equalsIgnoreCase("small")) {
				paying = TGPayingUser.TGSmallPaymentUser;
			} else if (payingType.equalsIgnoreCase("medium")) {
				paying = TGPayingUser.TGMediumPaymentUser;
			} else if (payingType.equalsIgnoreCase("large")) {
				paying = TGPayingUser.TGLargePaymentUser;
			}
		}
		if (paying != null) {
			TGSDK.tagPayingUser(paying, currency, unitAmount, totalAmount);
		} else {
			TGSDKUtil.warning("Invalid paying user");
		}
	}

	public static String getUserGDPRConsentStatus() {
		return TGSDK.getUserGDPRConsentStatus();
	}

	public static void setUserGDPRConsentStatus(String status) {
		TGSDK.setUserGDPRConsentStatus(status);
	}

	public static String getIsAgeRestrictedUser() {
		return TGSDK.getIsAgeRestrictedUser();
	}

	public static void setIsAgeRestrictedUser(String status) {
		TGSDK.setIsAgeRestrictedUser(status);
	}

}
