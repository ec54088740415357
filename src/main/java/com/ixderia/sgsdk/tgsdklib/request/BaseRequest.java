/*
 * Runs one encrypted round trip to the server and hands the outcome to a listener on the UI
 * thread. send() first lets the subclass fill params through addCommonParams. It then turns the
 * parameters into JSON, encrypts them with the app id and posts the text to the subclass's
 * getApiPath plus an "a=…&c=…" query. The decrypted reply must be JSON whose optcode reads "true";
 * the subclass's parseResponse then maps it to the result. Every other outcome becomes an error
 * message passed to onFailure.
 */
package com.ixderia.sgsdk.tgsdklib.request;

import android.text.TextUtils;

import com.ixderia.sgsdk.tgsdklib.TGSDK;
import com.ixderia.sgsdk.tgsdklib.TGSDKUtil;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseRequest {
    public interface Listener {
        void onSuccess(BaseRequest request, Map<String, String> result);
        void onFailure(BaseRequest request, String message);
    }
    /**
     * With no listener set, results and errors are dropped silently.
     */
    public Listener listener = null;
    public Object tag;

    /**
     * Filled again on each send(), so a second send overwrites the same keys rather than starting
     * empty.
     */
    protected Map<String, String> params = new HashMap<>();
    /**
     * Only send() changes this, and only to false, so once a request has switched to http it stays
     * there.
     */
    private boolean useHttps = true;
    /**
     * Each request object builds its own client with one-minute connect, read and write timeouts.
     */
    protected OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(1, TimeUnit.MINUTES)
            .readTimeout(1, TimeUnit.MINUTES)
            .writeTimeout(1, TimeUnit.MINUTES)
            .build();

    /**
     * OkHttp callbacks arrive on a background thread, so delivery is posted to the UI thread;
     * result may be null.
     */
    protected void deliverResult(final Map<String, String> result) {
        if(listener != null) {
            TGSDK.getInstance().runAtUIThread(new Runnable() {
                @Override
                public void run() {
                    listener.onSuccess(BaseRequest.this, result);
                }
            });
        }
    }

    protected void deliverError(final String message) {
        if(listener != null) {
            TGSDK.getInstance().runAtUIThread(new Runnable() {
                @Override
                public void run() {
                    listener.onFailure(BaseRequest.this, message);
                }
            });
        }
    }

    protected abstract String getApiPath();

    public void send() {
        try {
            String appid = TGSDK.getInstance().appID;
            // Only the value "no", in any case, switches to plain http; an empty or other value
            // keeps https.
            String useHttps = TGSDK.getSDKConfig("TGSDK_USE_HTTPS");
            if(!TextUtils.isEmpty(useHttps) && useHttps.equalsIgnoreCase("no")) {
                this.useHttps = false;
            }
            // Must run before the URL is built and before the query string, which reads "a" and
            // "c" from params.
            this.addCommonParams();
            String url = buildUrl(getApiPath());
            String json = TGSDKUtil.mapToJson(params);
            String cipherString = TGSDKUtil.encrypt(json, appid);
            // For example, a=show and c=ad give "a=show&c=ad"; a key that was never set prints as
            // "null".
            String queryString = String.format("a=%s&c=%s", params.get("a"), params.get("c"));
            String last = url.substring(url.length() - 1);
            final String fullUrl = last.equalsIgnoreCase("?") ? url + queryString : url + "?" + queryString;
            URL endpoint = new URL(fullUrl);
            Request.Builder builder = new Request.Builder()
                    .url(endpoint)
                    .addHeader("User-Agent", "TGSDK")
                    .addHeader("Content-Type", "text/plain")
                    .addHeader("YoMob-App-ID", appid)
                    .post(RequestBody.create(MediaType.parse("text/plain; charset=utf-8"), cipherString));
            Request request = builder.build();
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    TGSDKUtil.warning("Request Error : " + e.getLocalizedMessage());
                    e.printStackTrace();
                    TGSDKUtil.postCatchedExceptionToBugly(e);
                    deliverError(e.getLocalizedMessage());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // From here on, failures are thrown as TGHttpException and caught at the end,
                    // which passes their message to deliverError.
                    try {
                        if (response.isSuccessful()) {
                            ResponseBody body = response.body();
                            // The reply is decrypted with the same app id used to encrypt the
                            // request.
                            String responseData = TGSDKUtil.decrypt(body.string(), appid);
                            if (!TextUtils.isEmpty(responseData) && responseData.length() != 0) {
                                try {
                                    JSONObject rootNode = new JSONObject(responseData);
                                    if (rootNode.has("optcode")) {
                                        // optcode may arrive as a boolean or as text;
                                        // String.valueOf lets both compare against "true".
                                        String optcode = String.valueOf(rootNode.get("optcode"));
                                        if (optcode.equalsIgnoreCase("true")) {
                                            deliverResult(parseResponse(rootNode));
                                        } else {
                                            // For example, errcode 1002 with info "bad" gives
                                            // "1002 : bad". With neither info nor message the text
                                            // ends in "unknow".
                                            String errorMessage = "";
                                            if (rootNode.has("errcode")) {
                                                errorMessage += String.valueOf(rootNode.get("errcode")) + " : ";
                                            }

                                            if (rootNode.has("info")) {
                                                errorMessage += String.valueOf(rootNode.get("info"));
                                            } else if (rootNode.has("message")) {
                                                errorMessage += String.valueOf(rootNode.get("message"));
                                            } else {
                                                errorMessage += "unknow";
                                            }

                                            throw new TGHttpException("TGSDK HTTP RETURN ERROR", "[" + fullUrl + "] " + errorMessage);
                                        }
                                    } else {
                                        throw new TGHttpException("TGSDK HTTP ERROR", "[" + fullUrl + "] optcode not found");
                                    }
                                } catch (JSONException ex) {
                                    throw new TGHttpException("TGSDK HTTP RESPONSE PARSE ERROR", "[" + fullUrl + "] " + ex.getLocalizedMessage());
                                } finally {
                                    // Runs on every path of the inner try, including success, so
                                    // the body is closed once it has been read.
                                    body.close();
                                }
                            } else {
                                body.close();
                                throw new TGHttpException("TGSDK HTTP ERROR", "[" + fullUrl + "] Body is empty");
                            }
                        } else {
                            // The status is read before close() so it can still be reported.
                            int statusCode = response.code();
                            response.close();
                            throw new TGHttpException("TGSDK HTTP STATUS ERROR", "[" + fullUrl + "] Statue = " + String.valueOf(statusCode));
                        }
                    } catch (TGHttpException e) {
                        deliverError(e.getLocalizedMessage());
                    }
                }
            });
        } catch (MalformedURLException m) {
            if (listener != null) {
                deliverError(m.getLocalizedMessage());
            }
        } catch (NoSuchMethodError nsme) {
            if (listener != null) {
                deliverError(nsme.getLocalizedMessage());
            }
        }
    }

    /**
     * The host that a config key names (TGSDK.enableTestServer sets them), else the default.
     */
    protected static String host(String key, String defaultHost) {
        String host = TGSDK.getSDKConfig(key);
        return TextUtils.isEmpty(host) ? defaultHost : host;
    }

    protected String buildUrl(String rawUrl) {
        int indexProtocol = rawUrl.indexOf("://");
        if (indexProtocol >= 0) {
            rawUrl = rawUrl.substring(indexProtocol + 3);
        }
        if(useHttps) {
            return "https://" + rawUrl;
        } else {
            return "http://" + rawUrl;
        }

    }

    /**
     * Each of the five optional config ids is stored as "" when unset, so every key is always
     * present in the JSON. Subclasses call this first and then add their own keys.
     */
    protected void addCommonParams() {
        params.put("appid", TGSDK.getInstance().appID);
        params.put("publisherid", TGSDK.getInstance().publisherID);
        params.put("version", "1.9.4");
        params.put("appversion", TGSDK.getInstance().bundleVersion);
        params.put("bundleid", TGSDK.getInstance().bundleID);
        params.put("platform", "android");
        params.put("deviceid", TGSDK.getInstance().udid);
        params.put("channelid", TGSDK.getInstance().channelID);
        params.put("gdpr", TGSDK.getUserGDPRConsentStatus());
        params.put("agerestricted", TGSDK.getIsAgeRestrictedUser());
        String unwu = TGSDK.getSDKConfig("TGSDK_UNWU");
        if(TextUtils.isEmpty(unwu)) {
            params.put("unwu_id", "");
        } else {
            params.put("unwu_id", unwu);
        }

        String hsof = TGSDK.getSDKConfig("TGSDK_HSOF");
        if(TextUtils.isEmpty(hsof)) {
            params.put("hsof_id", "");
        } else {
            params.put("hsof_id", hsof);
        }
        String oaid = TGSDK.getSDKConfig("TGSDK_MIITMDID_OAID");
        if(TextUtils.isEmpty(oaid)) {
            params.put("msa_oaid", "");
        } else {
            params.put("msa_oaid", oaid);
        }

        String vaid = TGSDK.getSDKConfig("TGSDK_MIITMDID_VAID");
       if(TextUtils.isEmpty(vaid)) {
            params.put("msa_vaid", "");
        } else {
            params.put("msa_vaid", vaid);
        }

        String aaid = TGSDK.getSDKConfig("TGSDK_MIITMDID_AAID");
        if(TextUtils.isEmpty(aaid)) {
            params.put("msa_aaid", "");
        } else {
            params.put("msa_aaid", aaid);
        }
    }

    /**
     * Called only when optcode is "true". Whatever it returns, null included, is passed to
     * onSuccess.
     */
    protected abstract Map<String, String> parseResponse(JSONObject rootObject);

    /**
     * Every top-level field of a reply as text; an object or array becomes its JSON text.
     */
    protected static Map<String, String> fieldsAsText(JSONObject rootObject) {
        // A JSONException discards the partial map and returns null.
        Map<String, String> fields = new HashMap<>();
        try {
            Iterator<String> keys = rootObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                fields.put(key, String.valueOf(rootObject.get(key)));
            }
        } catch (JSONException e) {
            return null;
        }
        return fields;
    }
}
