package com.elrilor.view.plugplay.sdk;

import android.content.Context;

/**
 * Lifecycle contract: init binds a context, dispose releases it.
 */
public interface Manager {

    /**
     * Initialize the manager to use the specified context for the lifecycle of the manager.
     */
    void init(Context context);

    /**
     * Dispose of the manager and disassociate from the context.
     */
    void dispose();
}
