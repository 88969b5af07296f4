/*
 * Classifies the active network from ConnectivityManager into the three connection types sent as
 * the net request parameter.
 */
package com.elrilor.view.plugplay.sdk.deviceData.managers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.elrilor.view.plugplay.networking.parameters.UserParameters;
import com.elrilor.view.plugplay.sdk.BaseManager;
import com.elrilor.view.plugplay.sdk.deviceData.listeners.NetworkListener;

public class NetworkManager extends BaseManager implements NetworkListener {

    /**
     * OFFLINE when no network is connected, WIFI for a Wi-Fi network and CELL for any other.
     */
    @Override
    public UserParameters.OXMConnectionType getConnectionType() {
        // Uses the context stored by BaseManager's init, so this needs prepare to have run first.
        ConnectivityManager connectivityManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        // A null value means no active network; a network that exists but is still connecting also
        // counts as offline.
        if (info == null || !info.isConnected()) {
            return UserParameters.OXMConnectionType.OFFLINE;
        }
        // Only TYPE_WIFI is tested, so for example TYPE_MOBILE or TYPE_ETHERNET both yield CELL.
        return info.getType() == ConnectivityManager.TYPE_WIFI
                ? UserParameters.OXMConnectionType.WIFI
                : UserParameters.OXMConnectionType.CELL;
    }
}
