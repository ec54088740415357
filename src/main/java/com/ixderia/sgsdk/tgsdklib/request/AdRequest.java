/*
 * Builds the ad "show" request. The chained setters store user data, scene id and ad name, and
 * addCommonParams copies them into the shared parameters during send(). From the reply,
 * parseResponse keeps only a non-empty data.adid.
 */
package com.ixderia.sgsdk.tgsdklib.request;

import android.text.TextUtils;

import com.ixderia.sgsdk.tgsdklib.TGSDKUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AdRequest extends BaseRequest {
    private String userData = "";
    private String sceneId = "";
    private String adName = "";

    public AdRequest setUserData(String userData) {
        this.userData = userData;
        return this;
    }

    public AdRequest setSceneId(String sceneId) {
        this.sceneId = sceneId;
        return this;
    }

    public AdRequest setAdName(String adName) {
        this.adName = adName;
        return this;
    }

    public int retryCount = 3;

    @Override
    protected Map<String, String> parseResponse(JSONObject rootObject) {
        TGSDKUtil.warning(rootObject.toString());
        Map<String, String> dataMap = new HashMap<>();
        if (rootObject.has("data")) {
            JSONObject dataObject = rootObject.optJSONObject("data");
            if (dataObject != null) {
                if (dataObject.has("adid")) {
                    String adid = dataObject.optString("adid");
                    if (!TextUtils.isEmpty(adid)) {
                        dataMap.put("adid", adid);
                        return dataMap;
                    }
                }
            }
        }

        return null;
    }

    @Override
    protected String getApiPath() {
        // The trailing "?" lets send() append "a=show&c=ad" straight after it.
        return host("tgPublicHost", "pub.adsdk.example") + "/api.php?";
    }

    @Override
    protected void addCommonParams() {
        super.addCommonParams();
        // BaseRequest.send also copies "c" and "a" into the URL query, so they must be set here,
        // after super.addCommonParams().
        params.put("c", "ad");
        params.put("a", "show");
        params.put("userdata", userData);
        params.put("sceneid", sceneId);
        params.put("adname", adName);
    }
}
