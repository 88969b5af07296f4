package com.elrilor.view.plugplay.models.openrtb.bidRequests;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseBid {

    /**
     * Puts the value under the key; a null value leaves the key out.
     */
    protected void toJSON(JSONObject jsonObject, String key, Object value) throws JSONException {
        // With value null, no key is written, e.g. toJSON(o, "yob", null) leaves o as it was.
        if (value != null) {
            jsonObject.put(key, value);
        }
    }
}
