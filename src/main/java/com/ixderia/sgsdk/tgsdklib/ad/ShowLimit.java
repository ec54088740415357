/*
 * Holds a show cap and a string list parsed from JSON, and compares the cap with the show count
 * kept by TGDatabaseHelper.
 */
package com.ixderia.sgsdk.tgsdklib.ad;

import com.ixderia.sgsdk.tgsdklib.database.TGDatabaseHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShowLimit {

    private int limit = 0;
    private ArrayList<String> list = null;

    public void loadFromJSON(JSONObject obj) {
        // A missing key keeps the previous limit; an unparseable value sets 0, which turns both
        // checks off.
        if (obj != null && obj.has("limit")) {
            try {
                limit = Integer.parseInt(String.valueOf(obj.get("limit")));
            } catch (JSONException e) {
                limit = 0;
            } catch (NumberFormatException e) {
                limit = 0;
            }
        }

        if (obj != null && obj.has("list")) {
            try {
                JSONArray listArray = obj.getJSONArray("list");
                int length = listArray.length();
                list = new ArrayList<String>(length);
                for (int i = 0; i < length; ++i) {
                    list.add(listArray.getString(i));
                }
            } catch (JSONException e) {
                list = null;
            }
        }
    }

    public List<String> getList() {
        return list;
    }

    /**
     * True once the stored count is at or above limit, e.g. limit 5 with count 7.
     */
    public boolean isLimitReached() {
        if (limit <= 0) {
            return false;
        }
        return TGDatabaseHelper.getInstance().getShowADTimes() >= limit;
    }

    public boolean isLimitJustReached() {
        if (limit <= 0) {
            return false;
        }
        // Only an exact match counts, and only while list has entries: with limit 5, count 5 gives
        // true and count 6 gives false.
        return TGDatabaseHelper.getInstance().getShowADTimes() == limit && list != null && !list.isEmpty();
    }
}
