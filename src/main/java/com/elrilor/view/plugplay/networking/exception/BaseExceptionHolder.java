/*
 * Holds one exception set by a caller, for reading back later.
 */
package com.elrilor.view.plugplay.networking.exception;

public class BaseExceptionHolder extends BaseExceptionProvider {

    private Exception mException;

    public void setException(Exception e) {
        mException = e;
    }

    public Exception getException() {
        return mException;
    }

}
