package com.elrilor.view.plugplay.errors;

/**
 * Model to delineate SDK specific error for when a request to the ad server fails.
 * Corresponding logic for dealing with this error should be present in the class.
 */
public class ServerRequestFailed extends AdError {


    /**
     * Only carries the message; behaviour is inherited from AdError.
     */
    public ServerRequestFailed(String message) {
        super(message);
    }
}
