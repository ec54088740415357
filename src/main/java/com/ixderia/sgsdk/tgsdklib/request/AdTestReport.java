/*
 * Sends one ad test event as a fire-and-forget POST, carrying the ad type, ad name and event name
 * plus up to three optional values. send fills params through addCommonParams and turns them into
 * JSON. It then passes the JSON with the app ID to TGSDKUtil.encrypt and posts the result as plain
 * text, with the a and c params repeated in the query string. Failures are only logged, and no
 * result reaches any caller.
 */
package com.ixderia.sgsdk.tgsdklib.request;

import com.ixderia.sgsdk.tgsdklib.TGSDK;
import com.ixderia.sgsdk.tgsdklib.TGSDKUtil;
import com.ixderia.sgsdk.tgsdklib.ad.TGSDKADConfig;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public final class AdTestReport extends BaseRequest {

	private String adName = null;
	private String eventName = null;
	private String adType;
	private String extraValue1 = null;
	private String extraValue2 = null;
	private String extraValue3 = null;

	/**
	 * The config must be non-null; only its adtype is kept.
	 */
	public AdTestReport(TGSDKADConfig config, String adName, String eventName) {
		this.adType = config.adtype;
		this.adName = adName;
		this.eventName = eventName;
	}

	public void setExtraValue1(String value) {
		this.extraValue1 = value;
	}

	public void setExtraValue2(String value) {
		this.extraValue2 = value;
	}

	public void setExtraValue3(String value) {
		this.extraValue3 = value;
	}

	@Override
	protected String getApiPath() {
		return host("tgPublicHost", "public.adservice.example") + "/adtest";
	}

	@Override
	protected void addCommonParams() {
		super.addCommonParams();
		params.put("adtype", this.adType);// adtype
		params.put("ad", this.adName);
		params.put("event", this.eventName);
		// Each optional value is added only when its setter gave a non-null value; otherwise the
		// key is left out of params.
		if (null != extraValue1) {
			params.put("value1", extraValue1);
		}
		if (null != extraValue2) {
			params.put("value2", extraValue2);
		}
		if (null != extraValue3) {
			params.put("value3", extraValue3);
		}
	}

	@Override
	protected Map<String, String> parseResponse(JSONObject response) {
		return null;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void send() {
		try {
			String appid = TGSDK.getInstance().appID;
			addCommonParams();

			String urlString = buildUrl(getApiPath());
			String jsonStr = TGSDKUtil.mapToJson(params);
			// 开始加密
			String cipherString = TGSDKUtil.encrypt(jsonStr, appid);
			// 此处把a和c放URL上 发送
			String queryString = String.format("a=%s&c=%s", params.get("a"), params.get("c"));
			// If the URL already ends in ?, the query is appended directly; otherwise a ? is
			// inserted first. For example, a URL ending in /adtest gets ?a=…&c=… added. If params
			// has no a or c entry, String.format writes the text null in its place.
			if (urlString.substring(urlString.length() - 1).equalsIgnoreCase("?")) {
				urlString = urlString + queryString;
			} else {
				urlString += ("?" + queryString);
			}

			URL url = new URL(urlString);
			
			Request request = new Request.Builder().url(url)
					.addHeader("User-Agent", "TGSDK")
					.addHeader("Content-Type", "text/plain")
					.addHeader("YoMob-App-ID", appid)
					.post(RequestBody.create(MediaType.parse("text/plain; charset=utf-8"), cipherString)).build();

			// enqueue runs the call asynchronously, and these callbacks run on the HTTP client's
			// thread rather than the caller's.
			client.newCall(request).enqueue(new Callback() {
				@Override
				public void onFailure(Call call, IOException e) {
					TGSDKUtil.warning("ADTest report send failed : " + e.getLocalizedMessage());
				}

				@Override
				public void onResponse(Call call, Response response) {
					if (!response.isSuccessful()) {
						int status = response.code();
						String reason = "ADTest report send failed Statue = " + String.valueOf(status);
						TGSDKUtil.warning(reason);
					}
					// The response is closed on both paths, so the connection is released even
					// though the body is never read.
					response.close();
				}
			});

		} catch (MalformedURLException e) {
			TGSDKUtil.warning("ADTest report send failed : " + e.getLocalizedMessage());
		} catch (NoSuchMethodError e) {
			TGSDKUtil.warning("ADTest report send failed : " + e.getLocalizedMessage());
		}
	}
}
