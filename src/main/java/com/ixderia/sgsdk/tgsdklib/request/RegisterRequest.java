/*
 * Registers a user under a partner uid and partner name against the social host. It adds the
 * register parameters on top of UserRequest's. While parsing, it records whether reply.user.is_new
 * equals 1, which isNewUser() reports after the listener fires. The result map itself is built by
 * UserRequest.
 */
package com.ixderia.sgsdk.tgsdklib.request;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterRequest extends UserRequest {
    public String uid;
    public String parter;
    private boolean isNew = false;

    public boolean isNewUser() {
        return isNew;
    }
    @Override
    protected void addCommonParams() {
        super.addCommonParams();

        params.put("c", "user");
        params.put("a", "register");
        params.put("p_uid", uid);
        params.put("p_parter", parter);
        params.put("type", "parter");
        params.put("info", "true");
        params.put("setserver", "1");
    }

    @Override
    protected Map<String, String> parseResponse(JSONObject rootObject) {
        try {
            if(rootObject.has("user")) {
                JSONObject userObject = rootObject.getJSONObject("user");
                // Any other is_new value leaves isNew as it was. A value that is not a number
                // throws, and the catch sets it to false.
                if(userObject.has("is_new") && 1 == userObject.getInt("is_new")) {
                    isNew = true;
                }
            }
        } catch (JSONException jex) {
            isNew = false;
        }
        return super.parseResponse(rootObject);
    }
    @Override
    protected String getApiPath() {
        return host("tgSocialHost", "s.adsdk.example") + "/api_open.php?";
    }
}
