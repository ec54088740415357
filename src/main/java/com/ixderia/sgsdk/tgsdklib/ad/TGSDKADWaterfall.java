/*
 * Parses a per-type waterfall config: an optional duration, default 0, and a required "waterfall"
 * array of objects, each kept as a string map in array order. TGSDKADConfig.waterfallAdName reads
 * the "__ad" key from these maps.
 */
package com.ixderia.sgsdk.tgsdklib.ad;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TGSDKADWaterfall {

    private int duration = 0;
    private List<Map<String, String>> waterfallList = null;

    /**
     * Private, so instances come only from parse.
     */
    private TGSDKADWaterfall() {
    }

    public static TGSDKADWaterfall parse(JSONObject json) throws JSONException {
        TGSDKADWaterfall adWaterfall = new TGSDKADWaterfall();
        // waterfallAdName compares this with elapsed seconds; 0 or less turns off the time-based
        // restart.
        adWaterfall.duration = json.optInt("duration", 0);
        // Throws JSONException when "waterfall" is missing or not an array, or when any element is
        // not an object.
        JSONArray array = json.getJSONArray("waterfall");
        int length = array.length();
        adWaterfall.waterfallList = new ArrayList<>(length);
        for (int i = 0; i < length; i++) {
            JSONObject sub = array.getJSONObject(i);
            Map<String, String> map = new HashMap<>(sub.length());
            for (Iterator<String> iterator = sub.keys(); iterator.hasNext(); ) {
                String key = iterator.next();
                map.put(key, sub.getString(key));
            }
            adWaterfall.waterfallList.add(i, map);
        }
        return adWaterfall;
    }

    public int getDuration() {
        return duration;
    }

    public List<Map<String, String>> getWaterfallList() {
        return waterfallList;
    }
}
