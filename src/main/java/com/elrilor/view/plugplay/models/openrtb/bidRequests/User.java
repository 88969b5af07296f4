/*
 * Builds the user section of a bid request as JSON; gender and yob are each written only when
 * non-null, so an empty User gives {}.
 */
package com.elrilor.view.plugplay.models.openrtb.bidRequests;

import org.json.JSONException;
import org.json.JSONObject;

public class User extends BaseBid {
    public String gender;
    public Integer yob;

    public JSONObject getJsonObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        toJSON(jsonObject, "gender", gender);
        toJSON(jsonObject, "yob", yob);
        return jsonObject;
    }
}
