package com.elrilor.view.plugplay.sdk;

import android.content.Context;

/**
 * The {@code BaseManager} class implements the basic functionality for a
 * {@code Manager} and should be used as base class for all managers.
 */
public class BaseManager implements Manager {

    private Context mContext;

    private boolean mIsInit;

    /**
     * Returns true if the manager is initialized, otherwise false.
     */
    public boolean isInit() {
        return mIsInit;
    }

    @Override
    public void init(Context context) {
        // A null context is ignored, leaving any previous state unchanged.
        if (null != context) {
            mContext = context;

            // initialization complete
            mIsInit = true;
        }
    }

    /**
     * Returns the context supported by this manager.
     */
    public Context getContext() {
        return mContext;
    }

    @Override
    public void dispose() {
        mIsInit = false;
        mContext = null;
    }
}
