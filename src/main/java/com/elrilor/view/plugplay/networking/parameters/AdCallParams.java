/*
 * Collects ad request settings and assembles them into a JSON object with imp, app, user and
 * device entries. getJsonObject lazily creates the impression, banner, user and app objects only
 * when a matching setting is present, then serializes each one. It reuses objects it created on
 * earlier calls, so repeated calls do not add a second impression.
 */
package com.elrilor.view.plugplay.networking.parameters;

import android.text.TextUtils;

import com.elrilor.view.plugplay.models.openrtb.bidRequests.App;
import com.elrilor.view.plugplay.models.openrtb.bidRequests.BaseBid;
import com.elrilor.view.plugplay.models.openrtb.bidRequests.Device;
import com.elrilor.view.plugplay.models.openrtb.bidRequests.Imp;
import com.elrilor.view.plugplay.models.openrtb.bidRequests.User;
import com.elrilor.view.plugplay.models.openrtb.bidRequests.imps.Banner;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class sets parameters for ad call in json formate
 */
public class AdCallParams extends BaseBid {

    private JSONObject jsonObject;
    private String keywords = null;
    /**
     * Two slots, where 0 means unset: index 0 is filled by supportsMRAIDVersion1 and index 1 by
     * supportsMRAIDVersion2.
     */
    private int api[] = new int[2];

    private Banner banner;
    private boolean instl;
    private Imp imp;
    private int yob = -1;
    private Gender gender = null;
    public String getFlexAdSize() {
        return flexAdSize;
    }

    private String flexAdSize;

    public enum Gender {
        MALE,
        FEMALE,
        OTHER
    }

    private boolean mraidV1;
    private boolean mraidV2;

    private ArrayList<Imp> imps = new ArrayList<>();
    private App app = null;
    private User user = null;
    private Device device = null;

    public void isInterstitial(boolean isInterstitial) {
        this.instl = isInterstitial;
    }

    /**
     * set MRAID version1
     *
     * @param mraidVersionOne set MRAID version1
     */
    public void supportsMRAIDVersion1(boolean mraidVersionOne) {
        this.mraidV1 = mraidVersionOne;
        // Passing false records the flag but leaves a value already written to api[0] in place.
        if (mraidV1) {
            this.api[0] = 3;
        }
    }

    /**
     * set MRAID version2
     *
     * @param mraidVersionTwo set MRAID version2
     */
    public void supportsMRAIDVersion2(boolean mraidVersionTwo) {
        this.mraidV2 = mraidVersionTwo;
        if (mraidV2) {
            this.api[1] = 5;
        }
    }

    /**
     * get JSONObject
     *
     * @return JSONObject
     * @throws JSONException json exception
     */
    JSONObject getJsonObject() throws JSONException {
        jsonObject = new JSONObject();

        if (instl) {
            // The single impression is created once and added to imps once; later calls reuse it.
            if (imp == null) {
                imp = new Imp();
                this.imps.add(imp);
            }
            imp.instl = 1;
        }

        // For example, supporting only version 2 gives api {0, 5}, which passes this check and
        // creates a banner carrying that array.
        if (api != null && (api[0] > 0 || api[1] > 0)) {
            if (this.banner == null) {
                banner = new Banner();
            }
            banner.api = api;
        }

        if (banner != null) {
            if (imp == null) {
                imp = new Imp();
                this.imps.add(imp);
            }
            // The banner is attached only when an api slot is non-zero, though a banner without
            // api values still causes an impression to be created.
            if (banner.api != null && (api[0] > 0 || api[1] > 0)) {
                imp.banner = banner;
            }
        }

        if (gender != null) {
            if (user == null) {
                user = new User();
            }
            // An empty or null mapping leaves user.gender unchanged while the user object still
            // exists.
            if (!TextUtils.isEmpty(genderToString(gender)))
                user.gender = genderToString(gender);
        }

        // -1 marks an unset year of birth, so any other value, including 0, is written.
        if (yob != -1) {
            if (user == null) {
                user = new User();
            }
            user.yob = yob;
        }

        if (!TextUtils.isEmpty(keywords)) {
            if (app == null) {
                app = new App();
            }
            app.keywords = keywords;
        }

        // Each impression is serialized into one array under the "imp" key.
        if (imps != null && imps.size() > 0) {
            JSONArray jsonArray = new JSONArray();
            for (Imp i : imps){
                jsonArray.put(i.getJsonObject());
            }
            toJSON(jsonObject, "imp", jsonArray);
        }
        toJSON(jsonObject, "app", app != null ? app.getJsonObject() : null);
        toJSON(jsonObject, "user", user != null ? user.getJsonObject() : null);

        // A new Device is built on every call, so device data is read at serialization time
        // instead of being stored.
        device = new Device();
        toJSON(jsonObject, "device", device != null ? device.getJsonObject() : null);

        return jsonObject;
    }

    /**
     * Maps each Gender to a one-letter code: MALE to "M", FEMALE to "F", OTHER to "O".
     */
    private String genderToString(Gender gender) {
        String genderString = null;
        switch (gender) {
            case MALE:
                genderString = "M";
                break;
            case FEMALE:
                genderString = "F";
                break;
            case OTHER:
                genderString = "O";
                break;
        }

        return genderString;
    }
}
