/*
 * Adds the current connection type under the key net, lower-cased with Locale.US so OFFLINE, WIFI
 * and CELL become offline, wifi and cell whatever the device locale.
 */
package com.elrilor.view.plugplay.networking.parameters;

import com.elrilor.view.plugplay.sdk.BFAManagersResolver;
import com.elrilor.view.plugplay.sdk.deviceData.listeners.NetworkListener;

import java.util.Hashtable;
import java.util.Locale;

/**
 * Appends the connection type (offline, wifi or cell) when the network manager is prepared.
 */
public class NetworkParameterBuilder extends ParameterBuilder {

    private String connectionType = "net";

    public NetworkParameterBuilder(Hashtable<String, String> publisherParams) {
        params = publisherParams;
    }

    @Override
    public String appendBuilderParameters(String url) {
        NetworkListener networkManager = BFAManagersResolver.getInstance().getNetworkManager();
        // The resolver has no manager before prepare, so the URL is returned unchanged.
        if (networkManager == null) {
            return url;
        }
        // A "net" key in the publisher table makes appendOwnParameter skip this value.
        return appendOwnParameter(url, connectionType, networkManager.getConnectionType().name().toLowerCase(Locale.US));
    }
}
