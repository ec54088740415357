/*
 * Builds and posts counter events. Each report holds a counterId and a JSON payload string with
 * app, user and device fields, plus the caller's metadata nested as a string. A report is built
 * from a map or from JSON metadata, rebuilt from a stored payload with fromJson, or combined with
 * others by mergeBatch into one report whose counter id is __batch_counter__; send posts such
 * batch reports to the batch endpoint. send encrypts the payload with the app ID and posts it
 * asynchronously. The outcome reaches deliverResult with the reply's fields, or deliverError with
 * a message.
 */
package com.ixderia.sgsdk.tgsdklib.request;

import android.os.Build;
import android.text.TextUtils;

import com.ixderia.sgsdk.tgsdklib.TGSDK;
import com.ixderia.sgsdk.tgsdklib.TGSDKUtil;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Random;
import java.util.TimeZone;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CounterReport extends BaseRequest {
	/**
	 * Computed once, when the class loads, as brand_model_release.
	 */
	private static final String systemInfo = Build.BRAND + "_" + Build.MODEL + "_"
			+ Build.VERSION.RELEASE + "";

	public int errorCode = 0;
	public long sentTime = -1;
	/**
	 * mergeBatch ORs this flag over all its items.
	 */
	public boolean reportable = true;

	private String counterId = null;
	private String payload = null;

	public CounterReport(final String counterId, final HashMap<String, String> counters) {
		super();
		setupFromMap(counterId, counters);
	}

	public CounterReport(final String counterId, JSONObject meta) {
		super();
		setupFromJson(counterId, meta);
	}

	/**
	 * Used only by fromJson and mergeBatch, which set counterId and payload directly, without
	 * adding device fields.
	 */
	private CounterReport() {
		super();
	}

	/**
	 * Keeps the stored JSON text as the payload and reads back only counterid, so a JSON null id
	 * becomes the text null. Throws JSONException when the text is not an object or lacks
	 * counterid.
	 */
	public static CounterReport fromJson(final String json) throws JSONException {
		JSONObject item = new JSONObject(json);
		CounterReport report = new CounterReport();
		report.counterId = String.valueOf(item.get("counterid"));
		report.payload = json;
		return report;
	}

	/**
	 * Returns null for a null or empty list. Items whose payload is not valid JSON are dropped
	 * silently, so the batch can hold fewer counters than reports. The batch is reportable when
	 * any of its counters is.
	 */
	public static CounterReport mergeBatch(List<CounterReport> reports) throws JSONException {
		if (reports == null || reports.isEmpty()) {
			return null;
		}

		CounterReport report = new CounterReport();
		report.counterId = "__batch_counter__";
		report.reportable = false;

		JSONArray counters = new JSONArray();
		for (CounterReport item : reports) {
			// The flag starts false and is ORed with each item; for example, items false, true,
			// false give true.
			report.reportable = report.reportable || item.reportable;
			try {
				// Each item's payload object is nested whole in counters. A null or malformed
				// payload throws here and is skipped.
				counters.put(new JSONObject(item.payload));
			} catch (Exception e) {

			}
		}

		JSONObject batch = new JSONObject();
		batch.put("counterid", report.counterId);
		batch.put("counters", counters);
		// The payload has the shape {counterid: __batch_counter__, counters: [...]}.
		report.payload = batch.toString();

		return report;
	}

	// first 8 chars of md5(seconds + counterId), the millisecond timestamp, then 4 chars from a random offset of the md5
	private String generateRowKey(final String counterId) {
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		long now = c.getTimeInMillis();
		// now/1000 is in whole seconds, so two reports for the same counter within one second
		// share the MD5 part.
		String md5Src = String.valueOf(now / 1000) + counterId;
		String md5Sum = TGSDKUtil.MD5(md5Src);
		// Takes the eight characters at indexes 2 through 9 of the digest.
		StringBuffer rowkey = new StringBuffer(md5Sum.substring(2, 10));
		rowkey.append(String.valueOf(now));
		// nextInt(28) returns 0 to 27, so start+4 is at most 31. For example, start 27 takes
		// indexes 27 to 30, which needs a digest at least 31 characters long.
		int start = new Random().nextInt(28);
		rowkey.append(md5Sum.substring(start, start + 4));

		return rowkey.toString();
	}

	/**
	 * Copies each map entry into a new JSONObject and then delegates to setupFromJson. A null or
	 * empty map yields metadata that holds only the device and config fields.
	 */
	private void setupFromMap(final String counterId, final HashMap<String, String> counters) {
		this.counterId = counterId;
		JSONObject meta = new JSONObject();
		try {
			if (counters != null && !counters.isEmpty()) {
				Iterator<Entry<String, String>> iter = counters.entrySet().iterator();
				while (iter.hasNext()) {
					Entry<String, String> entry = iter.next();
					meta.put(entry.getKey(), entry.getValue());
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		setupFromJson(counterId, meta);
	}

	/**
	 * Adds device and config fields to the meta object passed in, changing it, then stores meta as
	 * a string under metadata rather than as an object. A JSONException leaves payload null.
	 */
	private void setupFromJson(final String counterId, JSONObject meta) {
		this.counterId = counterId;

		JSONObject json = new JSONObject();
		try {
			meta.put("udid", TGSDK.getInstance().udid);
			// isWIFI code 0 maps to 3g, 1 to wifi and 2 to unknow; any other code leaves net out.
			int r = TGSDK.isWIFI();
			if (0 == r) {
				meta.put("net", "3g");
			} else if (1 == r) {
				meta.put("net", "wifi");
			} else if (2 == r) {
				meta.put("net", "unknow");
			}
			meta.put("system", systemInfo);

			// add language
			meta.put("language", Locale.getDefault().toString());
			// add bundleid
			meta.put("bundleid", TGSDK.getInstance().bundleID);
			// Each config value that is missing or empty is sent as an empty string, so these keys
			// are always present.
			String unwuid = TGSDK.getSDKConfig("TGSDK_UNWU");
			if (TextUtils.isEmpty(unwuid)) {
				meta.put("unwu_id", "");
			} else {
				meta.put("unwu_id", unwuid);
			}
			String hsof = TGSDK.getSDKConfig("TGSDK_HSOF");
			if (TextUtils.isEmpty(hsof)) {
				meta.put("hsof_id", "");
			} else {
				meta.put("hsof_id", hsof);
			}
			String oaid = TGSDK.getSDKConfig("TGSDK_MIITMDID_OAID");
			if(TextUtils.isEmpty(oaid)){
				meta.put("msa_oaid", "");
			}else {
				meta.put("msa_oaid",oaid);
			}
			String vaid = TGSDK.getSDKConfig("TGSDK_MIITMDID_VAID");
			if(TextUtils.isEmpty(vaid)){
				meta.put("msa_vaid", "");
			}else {
				meta.put("msa_vaid",vaid);
			}

			String aaid = TGSDK.getSDKConfig("TGSDK_MIITMDID_AAID");
			if(TextUtils.isEmpty(aaid)){
				meta.put("msa_aaid", "");
			}else {
				meta.put("msa_aaid",aaid);
			}


			// prepare the params
			json.put("appid", TGSDK.getInstance().appID);
			json.put("publisherid", TGSDK.getInstance().publisherID);
			json.put("channelid", TGSDK.getInstance().channelID);
			String tgid = TGSDK.getInstance().tgid;
			// A null tgid is sent as an empty userid.
			if (null == tgid) {
				tgid = "";
			}
			json.put("userid", tgid);
			json.put("counterid", this.counterId);
			json.put("version", "1.9.4");
			json.put("platform", "2");
			json.put("time", String.valueOf(TGSDKUtil.getNowTimestamp()));
			json.put("rowkey", generateRowKey(counterId));
			json.put("metadata", meta.toString());
			this.payload = json.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String getCounterId() {
		return this.counterId;
	}

	public String getPayload() {
		return this.payload;
	}

	@Override
	protected String getApiPath() {
		String s = "api_client.php";
		// Reports made by mergeBatch go to the batch endpoint, and every other counter id goes to
		// api_client.php.
		if ("__batch_counter__".equals(this.counterId)) {
			s = "api_client_batch.php";
		}
		return host("tgCounterHost", "counter.adservice.example") + "/" + s;
	}

	/**
	 * Left empty, so nothing is added to params; the payload built when the report was created is
	 * the whole request body.
	 */
	@Override
	protected void addCommonParams() {

	}

	/**
	 * The reply's top-level fields as text, e.g. batch_counter_size.
	 */
	@Override
	protected Map<String, String> parseResponse(JSONObject response) {
		return fieldsAsText(response);
	}

	@Override
	public void send() {

		try {
			String urlString = getApiPath();
			if (urlString == null) {
				deliverError("Test site not ready");
				return;
			}
			urlString = buildUrl(urlString);

			URL url = new URL(urlString);
			String appid = TGSDK.getInstance().appID;
			// The body is the payload prepared earlier, not params, so the query string carries
			// only what buildUrl adds.
			String cipherString = TGSDKUtil.encrypt(payload, appid);

			// The consent status and age-restriction flag are read when send runs, not when the
			// report is built.
			final Request request = new Request.Builder().url(url).addHeader("User-Agent", "TGSDK")
					.addHeader("Content-Type", "text/plain").addHeader("YoMob-App-ID", appid)
					.addHeader("USER-GDPR-CONSENT-STATUS", TGSDK.getUserGDPRConsentStatus())
					.addHeader("IS-AGE-RESTRICTED-USER", TGSDK.getIsAgeRestrictedUser())
					.post(RequestBody.create(MediaType.parse("text/plain; charset=utf-8"), cipherString)).build();

			this.client.newCall(request).enqueue(new Callback() {
				@Override
				public void onFailure(Call call, IOException e) {
					TGSDKUtil.postCatchedExceptionToBugly(e);
					deliverError(e.getLocalizedMessage());
				}

				@Override
				public void onResponse(Call call, Response response) throws IOException {
					try {
						if (response.isSuccessful()) {
							Map<String, String> rs = null;
							try {
								// A body that is not a JSON object, or cannot be read, gives a
								// null result, which is still delivered through deliverResult.
								rs = parseResponse(new JSONObject(response.body().string()));
							} catch (Exception e) {
								rs = null;
							}
							deliverResult(rs);
							response.body().close();
						} else {
							// The response is closed before throwing, so the connection is
							// released. The status code ends up in the message passed to
							// deliverError.
							response.close();
							// A non-success status is thrown as TGHttpException, whose message the
							// catch below passes to deliverError.
							throw new TGHttpException("COUNTER HTTP ERROR",
									"STATUS Error : " + String.valueOf(response.code()));
						}
					} catch (TGHttpException e) {
						deliverError(e.getLocalizedMessage());
					}
				}
			});

		} catch (MalformedURLException e) {
			e.printStackTrace();
			// URL and library errors are reported through deliverError, just as network failures
			// are.
			deliverError(e.getLocalizedMessage());
		} catch (NoSuchMethodError e) {
			e.printStackTrace();
			deliverError(e.getLocalizedMessage());
		}
	}
}
