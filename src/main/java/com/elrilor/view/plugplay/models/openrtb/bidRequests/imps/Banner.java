/*
 * Builds the banner part of an impression as JSON, where api is the only key written, and only
 * when the array is non-null.
 */
package com.elrilor.view.plugplay.models.openrtb.bidRequests.imps;

import com.elrilor.view.plugplay.models.openrtb.bidRequests.BaseBid;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Banner extends BaseBid {
    /**
     * Supported API frameworks; a slot holding 0 is unset and left out, e.g. {3, 0} gives [3].
     */
    public int[] api;

    public JSONObject getJsonObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        if (api != null) {
            JSONArray apiArray = new JSONArray();
            for (int value : api) {
                // Negative values fail this test as well, so {3, -1} also gives [3].
                if (value > 0) {
                    apiArray.put(value);
                }
            }
            // toJSON drops only null, so an api array that is empty or all zeros still writes
            // "api": [].
            toJSON(jsonObject, "api", apiArray);
        }
        return jsonObject;
    }
}
