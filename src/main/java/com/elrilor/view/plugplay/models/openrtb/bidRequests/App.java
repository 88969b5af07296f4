/*
 * Builds the app section of a bid request as JSON; a null keywords leaves the object empty.
 */
package com.elrilor.view.plugplay.models.openrtb.bidRequests;

import org.json.JSONException;
import org.json.JSONObject;

public class App extends BaseBid {
    public String keywords;

    public JSONObject getJsonObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        toJSON(jsonObject, "keywords", keywords);
        return jsonObject;
    }
}
