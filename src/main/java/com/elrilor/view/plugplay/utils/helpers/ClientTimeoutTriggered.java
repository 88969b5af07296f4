/*
 * Callback that ClientTimeoutTask runs on the main thread once its delay has passed.
 */
package com.elrilor.view.plugplay.utils.helpers;

public interface ClientTimeoutTriggered {

    void handleRefresh();
}
