package com.elrilor.view.plugplay.networking.parameters;

import java.util.Hashtable;

/**
 * The SDK reads no location itself: a location comes only from the publisher's table, which the
 * basic builder appends, so this builder adds nothing of its own.
 */
public class GeoLocationParameterBuilder extends ParameterBuilder {

    public GeoLocationParameterBuilder(Hashtable<String, String> publisherParams) {
        params = publisherParams;
    }

    @Override
    public String appendBuilderParameters(String url) {
        // Returns the argument string unchanged, so this builder has no effect in a chain.
        return url;
    }
}
