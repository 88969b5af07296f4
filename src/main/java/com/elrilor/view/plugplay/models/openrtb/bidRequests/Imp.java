/*
 * Builds one impression of a bid request as JSON: instl when it is set, and the banner's own JSON
 * nested under banner when a Banner is present; with both null the result is {}.
 */
package com.elrilor.view.plugplay.models.openrtb.bidRequests;

import com.elrilor.view.plugplay.models.openrtb.bidRequests.imps.Banner;

import org.json.JSONException;
import org.json.JSONObject;

public class Imp extends BaseBid {
    public Integer instl;
    public Banner banner;

    public JSONObject getJsonObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        toJSON(jsonObject, "instl", instl);
        toJSON(jsonObject, "banner", banner != null ? banner.getJsonObject() : null);
        return jsonObject;
    }
}
