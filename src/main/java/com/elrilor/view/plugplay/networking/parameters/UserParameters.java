package com.elrilor.view.plugplay.networking.parameters;

import android.net.Uri;

import org.json.JSONException;

import java.util.Hashtable;

/**
 * Publisher parameters of one ad request; each setParameters call adds to the same table.
 */
public class UserParameters {

    /**
     * The lowercased names become the values of the "net" parameter.
     */
    public enum OXMConnectionType {
        OFFLINE,
        WIFI,
        CELL
    }

    private static final String OPENRTB_KEY = "openrtb";

    private Hashtable<String, String> parameters = new Hashtable<>();

    public void setParameters(Hashtable<String, String> newParameters) {
        // Keys already present are overwritten and the rest kept. Hashtable throws on a null value
        // or a null map.
        parameters.putAll(newParameters);
    }

    public Hashtable<String, String> getParameters() {
        // The live table is returned, so a caller's changes show up in later requests.
        return parameters;
    }

    /**
     * The OpenRTB JSON of the call parameters goes in as one parameter, URL-encoded because the
     * table's values are appended as they are.
     */
    public void setBidderLiteOpenRTBParameters(AdCallParams adCallParams) throws JSONException {
        parameters.put(OPENRTB_KEY, Uri.encode(adCallParams.getJsonObject().toString()));
    }
}
