/*
 * Reports the current connection as offline, Wi-Fi or cell.
 */
package com.elrilor.view.plugplay.sdk.deviceData.listeners;

import com.elrilor.view.plugplay.networking.parameters.UserParameters;

public interface NetworkListener {

    UserParameters.OXMConnectionType getConnectionType();
}
