package com.elrilor.view.plugplay.networking.parameters;

import java.util.UUID;

/**
 * Appends a new random request id on every build, so each request can be traced.
 */
public class TraceParameterBuilder extends ParameterBuilder {

    private String requestId = "rid";

    @Override
    public String appendBuilderParameters(String url) {
        // A new UUID on each call, so building the same request twice gives two different rids.
        return appendOwnParameter(url, requestId, UUID.randomUUID().toString());
    }
}
