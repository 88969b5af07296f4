/*
 * Each call reads the values afresh: make, model and osv from Build, and os as the fixed string
 * Android. Through toJSON, a null Build field is left out rather than written as null.
 */
package com.elrilor.view.plugplay.models.openrtb.bidRequests;

import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The device section, filled from android.os.Build.
 */
public class Device extends BaseBid {

    public JSONObject getJsonObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        toJSON(jsonObject, "make", Build.MANUFACTURER);
        toJSON(jsonObject, "model", Build.MODEL);
        toJSON(jsonObject, "os", "Android");
        toJSON(jsonObject, "osv", Build.VERSION.RELEASE);
        return jsonObject;
    }
}
