package com.elrilor.view.plugplay.errors;

/**
 * Model to delineate SDK specific error for when a device is offline
 * Corresponding logic for dealing with this error should be present in the class.
 */
public class DeviceIsOffline extends AdError
{


    /**
     * Only carries the message; behaviour is inherited from AdError.
     */
    public DeviceIsOffline(String message) {
        super(message);
    }
}
