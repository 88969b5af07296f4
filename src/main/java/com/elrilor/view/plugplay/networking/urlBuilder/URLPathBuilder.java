package com.elrilor.view.plugplay.networking.urlBuilder;

/**
 * Builds the base URL (without arguments) of an endpoint on the given domain.
 */
public abstract class URLPathBuilder {

    /**
     * The result has no "?"; URLComponents joins the arguments on.
     */
    public abstract String buildURLPath(String domain);
}
