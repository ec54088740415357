/*
 * Turns one placement's JSON into ad settings: identifiers, a numeric type mapped to TGAdType and
 * a display name, extra parameters, two flags, and name-to-weight maps for wifi and no-wifi. The
 * wifi weights, sorted high to low, form a rotation list that is kept across reloads as long as
 * its order of names stays the same. waterfallAdName picks the next ad name. It first tries an
 * optional per-type waterfall config, which also pushes its extra keys into TGSDK config, and
 * otherwise uses that rotation. Both paths advance the same waterfallIndex.
 */
package com.ixderia.sgsdk.tgsdklib.ad;

import android.text.TextUtils;

import com.ixderia.sgsdk.tgsdklib.TGSDK;
import com.ixderia.sgsdk.tgsdklib.TGSDKUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class TGSDKADConfig {

    public String name = null;
    public String scene = null;
    public String status = null;
    public String ab = null;
    public TGAdType type = TGAdType.TGAdTypeNone;
    public String adtype = null;
    private String adTypeName = null;
    /**
     * Defaults to 1 and changes only when the JSON has "isab".
     */
    public int isab = 1;

    public TGBannerType bannerType = TGBannerType.TGBannerNormal;

    /**
     * Keys are ad names with the first six characters of the JSON key removed; values are integer
     * strings, with "0" for unparseable rates.
     */
    public Map<String,String> adcontent = null;
    public Map<String,String> adcontent_nowifi = null;
    public List<String> area = null;
    public Map<String,Object> params_value = null;
    public String params_key = null;
    boolean showTwice = false;
    boolean withholdReward = false;


    public int bannerInterval = 30;

    /**
     * Clears the parsed fields but leaves showTwice, withholdReward, bannerType, bannerInterval
     * and the rotation state as they are.
     */
    public void reset(){
        this.name = null;
        this.scene = null;
        this.status = null;
        this.ab = null;
        this.type = TGAdType.TGAdTypeNone;
        this.adtype = null;
        this.adTypeName = null;
        this.isab = 1;
        this.adcontent = null;
        this.adcontent_nowifi = null;
        this.area = null;
        this.params_value = null;
        this.params_key = null;
    }
    /**
     * Fields are overwritten only for keys that are present, so call reset first for a clean load;
     * a non-object adcontent or adcontent_nowifi value throws JSONException out of here.
     */
    public void loadFromJSON(JSONObject obj) throws JSONException {
        if(obj.has("name")){
            this.name = String.valueOf(obj.get("name"));
        }
        if(obj.has("scene")){
            this.scene = String.valueOf(obj.get("scene"));
        }
        if(obj.has("status")){
            this.status = String.valueOf(obj.get("status"));
        }
        if(obj.has("ab")){
            this.ab = String.valueOf(obj.get("ab"));
        }
        if(obj.has("type")){
            this.adtype = String.valueOf(obj.get("type"));
        }

        // getInt throws JSONException when isab is not numeric.
        if(obj.has("isab")){
            this.isab = obj.getInt("isab");
        }



        // A missing or non-numeric type makes parseInt throw (null included), giving 0; any code
        // other than 1, 2, 3, 4, 6 or 8 ends as TGAdTypeNone with the name "Unknown".
        int typeInt = 0;
        try {
            typeInt = Integer.parseInt(this.adtype);
        } catch (NumberFormatException e) {
            typeInt = 0;
        }
        if(1 == typeInt){
            this.type = TGAdType.TGAdType3rdCP;this.adTypeName = "Interstitial";
        }else if(2 == typeInt) {
            this.type = TGAdType.TGAdType3rdAward;this.adTypeName = "RewardedVideo";
        }else if(3 == typeInt){
            this.type = TGAdType.TGAdType3rdVideo;this.adTypeName = "InterstitialVideo";
        }else if(4 == typeInt){
            this.type = TGAdType.TGAdType3rdPop;this.adTypeName = "Interstitial";
        }else if(6 == typeInt){
            this.type = TGAdType.TGAdType3rdInteract;this.adTypeName = "Interact";
        }else if(8 == typeInt){
            this.type = TGAdType.TGAdType3rdBanner;this.adTypeName = "Banner";
        }else {
            this.type = TGAdType.TGAdTypeNone;this.adTypeName = "Unknown";
        }


        if(obj.has("params_key")){
            this.params_key = String.valueOf(obj.get("params_key"));
        }
        if(obj.has("params_value")){
            // The map is rebuilt from scratch; if params_value is not an object, the field becomes
            // null.
            try{
                JSONObject paramsValJSON = obj.getJSONObject("params_value");
                if(this.params_value == null){
                    this.params_value = new HashMap<String,Object>();
                }else{
                    this.params_value.clear();
                }
                for(Iterator keyItr = paramsValJSON.keys();keyItr.hasNext();){
                    String key = (String)keyItr.next();
                    try {
                        Object val = paramsValJSON.get(key);
                        this.params_value.put(key,val);
                    } catch (JSONException e) {
                        // values that cannot be read are skipped
                    }
                }
            }catch (JSONException e){
                this.params_value = null;
            }
        }

        // optString returns "" for a missing key, so only a value that reads as "1" sets the flag.
        if ("1".equals(obj.optString("show_twice"))) {
            showTwice = true;
        } else {
            showTwice = false;
        }

        if ("1".equals(obj.optString("withhold_reward"))) {
            withholdReward = true;
        } else {
            withholdReward = false;
        }

        // Existing maps are emptied first, so names dropped from the JSON don't linger.
        if(null != this.adcontent) {
            this.adcontent.clear();
        }
        if(null != this.adcontent_nowifi){
            this.adcontent_nowifi.clear();
        }

        // When set, both maps hold only the forced name with weight "100", and the rotation list
        // is not rebuilt in this branch.
        String debugForceADSDK = TGSDK.getSDKConfig("debugForceADSDK");
        if(null != debugForceADSDK && debugForceADSDK.length() > 0){
            TGSDKUtil.debug("[Waring] You enable debugForceADSDK and force use " + debugForceADSDK + " to show AD.");
            this.adcontent = new HashMap<String, String>(1);
            this.adcontent.put(debugForceADSDK, "100");

            this.adcontent_nowifi = new HashMap<String, String>(1);
            this.adcontent_nowifi.put(debugForceADSDK, "100");
        }else{

            if(obj.has("adcontent")){
                if(null == this.adcontent){
                    this.adcontent = new HashMap<String, String>(4);
                }
                JSONObject adContentJSON = obj.getJSONObject("adcontent");
                Iterator itr = adContentJSON.keys();
                while(itr.hasNext()){
                    String key = (String)itr.next();
                    if(key.equalsIgnoreCase("third_heyzap")){
                        TGSDKUtil.debug("[Waring!!!] Heyzap we have not support, do not add again please!!!");
                        continue;
                    }
                    // Example: key "abcdefxyz" gives "xyz"; a six-character key gives an empty
                    // name and is skipped, and a shorter key throws
                    // StringIndexOutOfBoundsException.
                    String adName = key.substring(6);
                    if(0 == adName.length()){
                        continue;
                    }
                    String adRate = String.valueOf(adContentJSON.get(key));
                    try {
                        Integer.parseInt(adRate);
                    } catch (NumberFormatException e) {
                        // A non-integer rate is stored as "0", so the comparator below can always
                        // parse it.
                        adRate = "0";
                    }
                    this.adcontent.put(adName, adRate);
                }
            }

            if(null != this.adcontent && !this.adcontent.isEmpty()){
                List<Map.Entry<String,String>> adList = new ArrayList<Map.Entry<String, String>>(this.adcontent.entrySet());
                // Sorts from high to low weight, e.g. x="10" and y="30" order as y, x.
                Collections.sort(adList, new Comparator<Map.Entry<String, String>>() {
                    @Override
                    public int compare(Map.Entry<String, String> lhs, Map.Entry<String, String> rhs) {
                        try {
                            int l = Integer.parseInt(lhs.getValue());
                            int r = Integer.parseInt(rhs.getValue());
                            return r - l;
                        }catch (NumberFormatException e){

                        }

                        return 0;
                    }
                });

                // The rotation is replaced and restarted only when the count differs or any
                // position names a different ad (ignoring case); otherwise waterfallIndex is kept
                // so the rotation continues across reloads.
                boolean reset = false;
                if(null == this.waterfallAdContent || this.waterfallAdContent.size() != adList.size()){
                    this.waterfallIndex = 0;
                    this.waterfallAdContent = adList;
                }else {
                    for(int i = 0;i < adList.size();++i){
                        if(!this.waterfallAdContent.get(i).getKey().equalsIgnoreCase(adList.get(i).getKey())){
                            reset = true;
                            break;
                        }
                    }

                    if(reset){
                        this.waterfallIndex = 0;
                        this.waterfallAdContent = adList;
                    }
                }
            }

            if(obj.has("adcontent_nowifi")){
                if(null == this.adcontent_nowifi){
                    this.adcontent_nowifi = new HashMap<String,String>();
                }
                JSONObject adContentJSON = obj.getJSONObject("adcontent_nowifi");
                Iterator itr = adContentJSON.keys();
                while(itr.hasNext()){
                    String key = (String)itr.next();
                    if(key.equalsIgnoreCase("third_heyzap")){
                        TGSDKUtil.debug("[Waring!!!] Heyzap we have not support, do not add again please!!!");
                        continue;
                    }
                    String adName = key.substring(6);
                    if(0 == adName.length()){
                        continue;
                    }
                    String adRate = String.valueOf(adContentJSON.get(key));
                    try {
                        Integer.parseInt(adRate);
                    } catch (NumberFormatException e) {
                        adRate = "0";
                    }finally {
                        // The finally block stores every surviving entry, with "0" for unparseable
                        // rates.
                        this.adcontent_nowifi.put(adName, adRate);
                    }
                }
            }
        }
    }

    public String getAdTypeName(){
        return this.adTypeName;
    }

    /**
     * Union of names from both maps; empty when neither map exists.
     */
    public Set<String> getADNames(){
        Set<String> adNames = new HashSet<String>();
        if(null != this.adcontent){
            adNames.addAll(this.adcontent.keySet());
        }
        if(null != this.adcontent_nowifi){
            adNames.addAll(this.adcontent_nowifi.keySet());
        }
        return adNames;
    }

    /**
     * waterfallIndex is the next position and is shared by both paths of waterfallAdName;
     * waterfallStart is the time in seconds at which the config waterfall last began at index 0.
     */
    private List<Map.Entry<String,String>> waterfallAdContent = null;
    private int waterfallIndex = 0;
    private long waterfallStart = 0;

    /**
     * Returns null, or an empty "__ad" value, when neither the config waterfall nor the rotation
     * gives a name.
     */
    public String waterfallAdName(Map<String, TGSDKADWaterfall> waterfallConfig) {
        String cfgAdName = null;
        if (waterfallConfig != null && !waterfallConfig.isEmpty() && !TextUtils.isEmpty(adtype)) {
            final TGSDKADWaterfall waterfall = waterfallConfig.get(adtype);
            if (waterfall != null) {
                final List<Map<String, String>> list = waterfall.getWaterfallList();
                if (list != null && !list.isEmpty()) {
                    int index = waterfallIndex;
                    if (index >= list.size()) {
                        index = 0;
                    }

                    // Example: three entries and duration 60. A call at T returns entry 0 and
                    // records T; a call at T+10 returns entry 1; a call at T+70 would have used
                    // entry 2 but restarts at 0 because 70 >= 60.
                    int duration = waterfall.getDuration();
                    if (duration > 0) {
                        long timestamp = System.currentTimeMillis() / 1000;
                        if (index == 0) {
                            waterfallStart = timestamp;
                        } else {
                            // Math.abs also restarts the waterfall when the clock has moved
                            // backwards by duration or more.
                            if (Math.abs(timestamp - waterfallStart) >= duration) {
                                index = 0;
                                waterfallStart = timestamp;
                            }
                        }
                    }

                    Map<String, String> map = list.get(index);
                    if (map != null && !map.isEmpty()) {
                        // "__ad" gives the ad name; every other key in the entry is applied as an
                        // SDK config value before returning.
                        cfgAdName = map.get("__ad");
                        if (!TextUtils.isEmpty(cfgAdName)) {
                            for (String key : map.keySet()) {
                                if (key.equals("__ad")) {
                                    continue;
                                }
                                TGSDK.setSDKConfig(key, map.get(key));
                            }
                        }
                    }
                    // The index advances even when the entry had no name, so the fallback below
                    // starts from the next position.
                    waterfallIndex = index + 1;
                }
            }
        }
        if (!TextUtils.isEmpty(cfgAdName)) {
            return cfgAdName;
        }
        // Round-robin over the weight-sorted names, e.g. [y, x] returns y, x, y, and so on.
        if(null != this.waterfallAdContent && !this.waterfallAdContent.isEmpty()){
            if(this.waterfallIndex >= this.waterfallAdContent.size()){
                this.waterfallIndex = 0;
            }
            String p = this.waterfallAdContent.get(this.waterfallIndex).getKey();
            this.waterfallIndex = this.waterfallIndex + 1;
            return p;
        }

        return cfgAdName;
    }

    public String adType() {
        return this.adtype;
    }
}
