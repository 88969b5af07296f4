/*
 * Posts a delayed callback to the main looper that calls handleRefresh once per
 * scheduleRefreshTask call. Calls are not merged, so scheduling twice gives two refreshes.
 */
package com.elrilor.view.plugplay.utils.helpers;

import android.os.Handler;
import android.os.Looper;

/**
 * Calls handleRefresh on the main thread once the scheduled time has passed.
 */
public class ClientTimeoutTask {

    private ClientTimeoutTriggered clientTimeoutTriggered;

    public ClientTimeoutTask(ClientTimeoutTriggered clientTimeoutTriggered) {
        this.clientTimeoutTriggered = clientTimeoutTriggered;
    }

    public void scheduleRefreshTask(int delayMillis) {
        // No reference to the Runnable is kept, so a scheduled refresh cannot be cancelled through
        // this class.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                clientTimeoutTriggered.handleRefresh();
            }
        }, delayMillis);
    }
}
