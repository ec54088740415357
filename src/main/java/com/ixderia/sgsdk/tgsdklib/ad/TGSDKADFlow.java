/*
 * Parses a JSON object whose keys each map to an array of placement entries into AdFlow lists, one
 * per key, with each list sorted by price from high to low.
 */
package com.ixderia.sgsdk.tgsdklib.ad;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class TGSDKADFlow {
    /**
     * Inner class, so each item is tied to its TGSDKADFlow; name is the JSON key it came from.
     */
    public class AdFlow {
        public String name;
        public float price;
        public TGAdType type;
        public String placement;

        public AdFlow(String n) {
            name = n;
        }
    }

    /**
     * Every non-empty JSON key gets a list, possibly empty when none of its entries were valid.
     */
    public Map<String, List<AdFlow>> adflow;

    public TGSDKADFlow(JSONObject adflow) {
        loadFromJson(adflow);
    }

    private void loadFromJson(JSONObject adf) {
        if (this.adflow == null){
            this.adflow = new HashMap<String, List<AdFlow>>(1);
        }
        else{
            this.adflow.clear();
        }

        for (Iterator iter = adf.keys(); iter.hasNext();) {
            final String cp = (String)iter.next();
            if (TextUtils.isEmpty(cp)) {
                continue;
            }

            // optJSONArray returns null for a missing or non-array value, which leaves an empty
            // list.
            final JSONArray arr = adf.optJSONArray(cp);
            List<AdFlow> af = new ArrayList<AdFlow>();
            if (arr != null && arr.length() > 0) {
                for (int i = 0; i < arr.length(); i++) {
                    final JSONObject js = arr.optJSONObject(i);
                    final String pm = js.optString("placement");
                    AdFlow adFlow = new AdFlow(cp);
                    // An entry is kept only when placement and price are both non-empty and the
                    // price parses as a float.
                    if (!TextUtils.isEmpty(pm)) {
                        adFlow.placement = pm;

                        final String pc = js.optString("price");
                        if (!TextUtils.isEmpty(pc)) {
                            try {
                                adFlow.price = Float.parseFloat(pc);
                            } catch (NumberFormatException e) {
                                // Skips only this entry; the loop moves on to the next one.
                                continue;
                            }

                            final String at = js.optString("type");
                            int type;
                            try {
                                 type = Integer.parseInt(at);
                            } catch (NumberFormatException e) {
                                type = 0;
                            }

                            // Same codes as TGSDKADConfig except that 8 is not listed here, so it
                            // maps to TGAdTypeNone.
                            switch (type) {
                                case 1:
                                    adFlow.type = TGAdType.TGAdType3rdCP;
                                    break;
                                case 2:
                                    adFlow.type = TGAdType.TGAdType3rdAward;
                                    break;
                                case 3:
                                    adFlow.type = TGAdType.TGAdType3rdVideo;
                                    break;
                                case 4:
                                    adFlow.type = TGAdType.TGAdType3rdPop;
                                    break;
                                case 6:
                                    adFlow.type = TGAdType.TGAdType3rdInteract;
                                    break;
                                default:
                                    adFlow.type = TGAdType.TGAdTypeNone;
                                    break;
                            }

                            af.add(adFlow);
                        }
                    }
                }
            }

            // Descending by price, e.g. 1.5, 3.0, 0.2 become 3.0, 1.5, 0.2.
            Collections.sort(af, new Comparator<AdFlow>() {
                @Override
                public int compare(AdFlow a1, AdFlow a2) {
                    return Float.compare(a2.price, a1.price);
                }
            });

            adflow.put(cp, af);
        }
    }
}
