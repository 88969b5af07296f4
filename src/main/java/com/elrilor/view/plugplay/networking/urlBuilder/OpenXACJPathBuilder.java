package com.elrilor.view.plugplay.networking.urlBuilder;

/**
 * Path of the ad request (ACJ) endpoint.
 */
public class OpenXACJPathBuilder extends URLPathBuilder {

    @Override
    public String buildURLPath(String domain) {
        return "http://" + domain + "/ma/1.0/acj";
    }
}
