/*
 * Sends one counter report as a tracking event over plain JSON, bypassing BaseRequest's encrypted
 * flow and common parameters. create() turns a report into event properties, or returns null when
 * it has no payload. send() posts {"appid", "data"} and treats a reply code of 0 as success,
 * delivering a null result. parseResponse always returns null, and this class's send never calls
 * it.
 */
package com.ixderia.sgsdk.tgsdklib.request;

import android.text.TextUtils;
import android.util.Log;

import com.ixderia.sgsdk.tgsdklib.TGSDK;
import com.ixderia.sgsdk.tgsdklib.TGSDKUtil;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public final class ThinkingDataRequest extends BaseRequest {
    private String appId;
    private String eventName;
    private JSONObject properties;

    /**
     * For example, counter id 12 gives the event "tgsdk_12". The payload must be JSON with a
     * "rowkey" string and a "metadata" string that itself holds a JSON object. A missing or
     * malformed field throws JSONException to the caller.
     */
    public static ThinkingDataRequest create(String appId, CounterReport report) throws JSONException {
        ThinkingDataRequest request = new ThinkingDataRequest();
        request.appId = appId;

        request.eventName = "tgsdk_" + report.getCounterId();
        request.properties = new JSONObject();

        request.properties.put("#type", "track");
        request.properties.put("#account_id", TGSDK.getInstance().udid);
        request.properties.put("#event_name", request.eventName);

        Date date = new Date();
        // Formatted in the device's default time zone, to the millisecond.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        request.properties.put("#time", format.format(date));

        String payload = report.getPayload();
        if(TextUtils.isEmpty(payload)) {
            return null;
        }

        JSONObject payloadObject = new JSONObject(payload);
        request.properties.put("#uuid", payloadObject.getString("rowkey"));

        JSONObject metadataObject = new JSONObject(payloadObject.getString("metadata"));
        request.properties.put("properties", metadataObject);

        return request;
    }

    @Override
    protected String getApiPath() {
        // The configured URL, when set, replaces the default. send() still runs it through
        // buildUrl, and since this class's send never reads TGSDK_USE_HTTPS, the scheme is always
        // https.
        String defaultValue = "https://counter.gamestats.example/sync_json";
        return TextUtils.isEmpty(TGSDK.getSDKConfig("YomobTGSDKThinkingDataURL")) ? defaultValue : TGSDK.getSDKConfig("YomobTGSDKThinkingDataURL");
    }

    @Override
    protected Map<String, String> parseResponse(JSONObject rootObject) {
        return null;
    }

    @Override
    public void send() {
        try {
            String url = buildUrl(getApiPath());

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("appid", this.appId);
            jsonObject.put("data", this.properties);

            String json = jsonObject.toString();

            URL endpoint = new URL(url);
            Request.Builder builder = new Request.Builder()
                    .url(endpoint)
                    .addHeader("Content-Type", "application/json")
                    .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json));

            Request request = builder.build();

            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    TGSDKUtil.warning(e.getLocalizedMessage());
                    TGSDKUtil.postCatchedExceptionToBugly(e);
                    deliverError(e.getLocalizedMessage());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (response.isSuccessful()) {
                        try {
                            String responseData = response.body().string();
                            JSONObject rootNode = new JSONObject(responseData);
                            // getInt throws when "code" is absent or not numeric, which ends up in
                            // the catch below.
                            int resultCode = rootNode.getInt("code");
                            if(0 == resultCode) {
                                Log.d("TGSDK", "TGThinkingDataRequest Send Successful: " + appId + " [ " + eventName + " ]");
                                deliverResult(null);
                            } else {
                                String resultMessage = rootNode.optString("msg");
                                // For example, code 2 with msg "x" gives "... code = 2 x"; an
                                // empty msg leaves only the code.
                                String message = TextUtils.isEmpty(resultMessage) ? "TGThinkingDataRequest Send Failure: " + appId + " [ " + eventName + " ] code = " + resultCode : "TGThinkingDataRequest Send Failure: " + appId + " [ " + eventName + " ] code = " + resultCode + " " + resultMessage;
                                TGSDKUtil.warning(message);
                                deliverError(message);
                            }
                        } catch (Exception ex) {
                            throw new TGHttpException("TGThinkingDataRequest PARSE ERROR", ex.getLocalizedMessage());
                        } finally {
                            response.body().close();
                        }
                    } else {
                        int status = response.code();
                        response.close();
                        throw new TGHttpException("TGThinkingDataRequest HTTP ERROR", "STATUS Error : " + String.valueOf(status));
                    }
                }
            });
        } catch (MalformedURLException m) {
            // Covers failures before the call is queued, including JSONException while building
            // the body.
            m.printStackTrace();
            deliverError(m.getLocalizedMessage());
        } catch (NoSuchMethodError nsme) {
            nsme.printStackTrace();
            deliverError(nsme.getLocalizedMessage());
        } catch (JSONException ex) {
            ex.printStackTrace();
            deliverError(ex.getLocalizedMessage());
        }
    }
}
