package com.ixderia.sgsdk.tgsdklib.request;

import java.util.Map;

import org.json.JSONObject;

/**
 * Fetches this app's ad configuration. Besides the usual "optcode", the reply has these sections;
 * each is handed on as its JSON text under its own key, and a missing one is left out:
 * <pre>
 * "scenes":    [ placement, ... ]  one TGSDKADConfig each (name, scene, type, adcontent, params_value ...)
 * "waterfall": { "&lt;ad type&gt;": { "duration": 60, "waterfall": [ { "__ad": "vungle", ... }, ... ] } }
 * "adflow":    { "&lt;network&gt;": [ { "placement": "&lt;scene id&gt;", "price": "1.5", "type": "2" }, ... ] }
 * "record":    { "lastTime": "...", "duration": 3600, "level": [ "third_vungle", ... ] }  the show list
 * "limit":     { "limit": 20, "list": [ ... ] }  the daily show cap
 * "country_id": "CN"
 * "sdkconfig": { "&lt;key&gt;": "&lt;value&gt;", ... }  pushed with TGSDK.setSDKConfig, e.g. each network's keys
 * "gdpr":      { "required": 1, "title": "...", "message": "...", "accept": "...", "refuse": "..." }
 * </pre>
 */
public class AdConfigRequest extends BaseRequest {

    @Override
    protected Map<String, String> parseResponse(JSONObject rootObject) {
        return fieldsAsText(rootObject);
    }

    @Override
    protected String getApiPath() {
        return host("tgPublicHost", "public.adservice.example") + "/api.php?";
    }

    @Override
    protected void addCommonParams() {
        super.addCommonParams();
        params.put("c", "ad");
        params.put("a", "config");
    }
}
