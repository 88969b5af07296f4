package com.elrilor.view.plugplay.networking.urlBuilder;

/**
 * Path of the bid outcome endpoint.
 */
public class OpenXBOPathBuilder extends URLPathBuilder {

    @Override
    public String buildURLPath(String domain) {
        // Same form as the ACJ path, ending in "/bo" instead.
        return "http://" + domain + "/ma/1.0/bo";
    }
}
