/*
 * Base for user requests. It adds tgid, or "" when that is null, to the common parameters.
 * parseResponse turns the reply's "user" object into a map of text values. getApiPath throws
 * AbstractMethodError, which send does not catch, so each subclass must supply its own path, as
 * RegisterRequest does.
 */
package com.ixderia.sgsdk.tgsdklib.request;

import com.ixderia.sgsdk.tgsdklib.TGSDK;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UserRequest extends BaseRequest {
    @Override
    protected Map<String, String> parseResponse(JSONObject rootObject) {
        // Returns a map only when "user" is an object with an "id". For example,
        // {"user":{"id":7,"name":"a"}} gives {"id":"7","name":"a"}, and nested values become their
        // JSON text. A missing user, a missing id or a JSON error returns null.
        try {
            if (rootObject.has("user")) {
                JSONObject userObject = rootObject.getJSONObject("user");
                if (userObject.has("id")) {
                    Map<String, String> userMap = new HashMap<>();
                    Iterator<String> keys = userObject.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        userMap.put(key, String.valueOf(userObject.get(key)));
                    }
                    return userMap;
                }
            }
        } catch (JSONException jex) {

        }
        return null;
    }

    @Override
    protected void addCommonParams() {
        super.addCommonParams();
        String tgid = TGSDK.getInstance().tgid == null ? "" : TGSDK.getInstance().tgid;
        params.put("tgid", tgid);
    }

    protected String getApiPath() {
        throw new AbstractMethodError();
    }
}
