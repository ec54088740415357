/*
 * Keeps a saved list of entries to show, rebuilt from a server JSON object and stored in
 * SharedPreferences named after this class. When a new lastTime value arrives, the list is
 * replaced with the JSON "level" array. Each removeShowListAt call drops one entry, and the first
 * removal starts a timer. Once duration has passed since that start, refreshIfExpired refills the
 * list from level. Saved state is loaded before the JSON is applied, and every change is written
 * back through saveToLocation.
 */
package com.ixderia.sgsdk.tgsdklib.ad;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixderia.sgsdk.tgsdklib.TGSDKUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ADRecord {

    private Context context = null;

    private String updateTime = null;
    /**
     * -1 means no timer is running; removeShowListAt sets it, and a refresh returns it to -1.
     */
    private long startTime = -1;
    /**
     * -1 means no expiry, so refreshIfExpired does nothing while it stays negative.
     */
    private int duration = -1;
    private ArrayList<String> showList =null;
    /**
     * Full list that showList is rebuilt from; hasShowList reports false while it is null or
     * empty.
     */
    private ArrayList<String> level = null;

    /**
     * Order matters: the saved state is loaded first, so a JSON object with a new lastTime
     * overrides it, and the expiry check then uses the restored startTime.
     */
    public ADRecord(Context c,JSONObject obj) {
        context = c;
        loadFromLocation();
        loadFromJSON(obj);
        this.refreshIfExpired();
    }

    protected void loadFromLocation() {
        String processKey = ADRecord.class.getName();
        SharedPreferences pref = context.getSharedPreferences(processKey, Context.MODE_PRIVATE);

        String t = pref.getString("lastTime", null);
        if (t != null && t.length() > 0) {
            updateTime = t;
            TGSDKUtil.debug("loadFromLocation updateTime = " + updateTime);
        }
        startTime = pref.getLong("start_time", -1);
        TGSDKUtil.debug("loadFromLocation startTime = " + String.valueOf(startTime));
        duration = pref.getInt("duration",-1);
        TGSDKUtil.debug("loadFromLocation resetTime = " + String.valueOf(duration));
        // The list is saved as one comma-joined string and is split back here, e.g. "a,b" becomes
        // two entries appended to showList.
        String slist = pref.getString("show_list", null);
        if (slist != null && slist.length() > 0) {
            TGSDKUtil.debug("loadFromLocation showList = " + slist);
            if (showList == null) {
                showList = new ArrayList<String>();
            }
            String[] entries = slist.split(",");
            for (int i = 0; i < entries.length; ++i) {
                showList.add(entries[i]);
                TGSDKUtil.debug("loadFromLocation showList[" + String.valueOf(i) + "] = " + entries[i]);
            }
        }
    }

    protected void saveToLocation() {
        String processKey = ADRecord.class.getName();
        SharedPreferences pref = context.getSharedPreferences(processKey, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        if (updateTime != null && updateTime.length() > 0) {
            editor.putString("lastTime", updateTime);
            TGSDKUtil.debug("saveToLocation updateTime = " + updateTime);
        }

        editor.putLong("start_time", startTime);
        TGSDKUtil.debug("saveToLocation startTime = " + String.valueOf(startTime));

        editor.putInt("duration", duration);
        TGSDKUtil.debug("saveToLocation resetTime = " + String.valueOf(duration));

        // An empty or null list removes the key, so the next load leaves showList null.
        if (showList != null && showList.size() > 0) {
            if (1 == showList.size()) {
                editor.putString("show_list", showList.get(0));
                TGSDKUtil.debug("saveToLocation showList = " + showList.get(0));
            }
            else {
                StringBuffer joined = new StringBuffer();
                joined.append(showList.get(0));
                for (int i = 1; i < showList.size(); ++i) {
                    joined.append(",");
                    joined.append(showList.get(i));
                }
                String joinedList = joined.toString();
                editor.putString("show_list", joinedList);
                TGSDKUtil.debug("saveToLocation showList = " + joinedList);
            }
        } else {
            editor.remove("show_list");
        }

        // commit writes synchronously before returning.
        editor.commit();
    }

    public void loadFromJSON(JSONObject obj) {
        if (obj == null) {
            return;
        }

        try {
            JSONArray jsonArray = null;
            if (obj.has("level"))
            {
                level = new ArrayList<String>();
                jsonArray = obj.getJSONArray("level");
                for (int i = 0; i < jsonArray.length(); ++i) {
                    level.add(jsonArray.getString(i));
                }
            }

            // getString throws when lastTime is missing; the catch below logs it, level has
            // already been replaced, and nothing is saved.
            String t = obj.getString("lastTime");
            // The same stamp, ignoring case, keeps the current list and timer, so progress
            // survives a reload of unchanged data.
            if (updateTime != null && updateTime.equalsIgnoreCase(t)) {
                return ;
            }
            updateTime = t;
            startTime = -1;
            duration = -1;

            if (obj.has("duration")) {
                // Only JSONException is caught, so a non-numeric duration throws
                // NumberFormatException out of this method.
                duration = Integer.parseInt(String.valueOf(obj.get("duration")));
            }
            // showList is rebuilt only when this object carried "level"; otherwise the old entries
            // stay.
            if (jsonArray != null)
            {
                if (showList == null) {
                    showList = new ArrayList<String>();
                }
                showList.clear();
                for (int i = 0; i < jsonArray.length(); ++i) {
                    showList.add(jsonArray.getString(i));
                }
            }
            saveToLocation();
        }catch (JSONException jsonExc) {
            TGSDKUtil.debug("TGSDKADRecoard loadFromJSON Error : " + jsonExc.getLocalizedMessage());
        }
    }

    public boolean hasShowList() {
        if (showList == null || level == null || level.size() == 0) {
            return false;
        }
        return showList.size() > 0;
    }

    public void refreshIfExpired() {
        // Example: startTime 1000, duration 3600, now 4600 gives 3600 >= 3600, so the list is
        // refilled and the timer cleared.
        if (0 > startTime || duration < 0) {
            return;
        }
        long now = TGSDKUtil.getNowTimestamp();
        if (now - startTime >= duration) {
            TGSDKUtil.debug("Refresh because "+String.valueOf(now)+" - "+String.valueOf(startTime)+" = "+String.valueOf(now - startTime)+" >= "+String.valueOf(duration));
            startTime = -1;

            if (level != null && level.size() > 0) {
                showList = new ArrayList<String>();
                for (int i = 0; i < level.size(); ++i) {
                    showList.add(level.get(i));
                }
            }
            saveToLocation();
        }
    }

    public List<String> getShowList() {
        if (!hasShowList()) {
            return null;
        }

        List<String> show = new ArrayList<String>();
        for (int i = 0;i < showList.size();++i) {
            // Drops the first six characters of each entry, e.g. "abcdefXYZ" gives "XYZ"; an entry
            // shorter than six throws StringIndexOutOfBoundsException.
            show.add(showList.get(i).substring(6));
        }
        return show;
    }

    public void removeShowListAt(int index) {
        // The first removal after a refresh or new lastTime starts the expiry window.
        if (0 > startTime) {
            startTime = TGSDKUtil.getNowTimestamp();
        }
        // The index must not be negative, because the size check alone lets -1 through to remove.
        if (showList != null && showList.size() > index) {
            showList.remove(index);
        }
        saveToLocation();
        TGSDKUtil.debug("remove showList at " + String.valueOf(index));
    }
}
