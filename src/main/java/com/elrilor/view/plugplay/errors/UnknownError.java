package com.elrilor.view.plugplay.errors;

/**
 * Model to delineate SDK specific error for when an unknown error occur. The error message should contain
 * context information, why did the error occur.
 * Corresponding logic for dealing with this error should be present in the class.
 */
public class UnknownError extends AdError {

    /**
     * @param err  To be set as the descriptor for the error
     */

    public UnknownError(String err) {
        super(err);

        // Overrides the message set by super, so getMessage returns the raw text prefixed, e.g.
        // "x" becomes "Unknown Error with :x".
        setMessage("Unknown Error with :" + err);
    }
}
