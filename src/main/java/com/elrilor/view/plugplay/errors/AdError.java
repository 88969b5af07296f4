package com.elrilor.view.plugplay.errors;

/**
 * Model to delineate SDK specific errors.
 * These errors range from the generic to the specific.
 * Corresponding logic for dealing with this error should be present in the class.
 */
public class AdError extends Exception {


    /**
     * Message describing the error
     */
    private String mMessage;


    /**
     * @param msg   Associate msg to the error
     */
    public void setMessage(String msg)
    {
        // Stored apart from the message passed to the Exception constructor, so subclasses can
        // replace what getMessage returns after construction.
        mMessage = msg;
    }

    /**
     * getMessage - Returns the error string value the error corresponds to.
     */
    @Override
    public String getMessage()
    {
        return mMessage;
    }

    public AdError(String exceptionMsg)
    {
        // The message goes only through setMessage; the message held by the Exception superclass
        // is left null.
        this.setMessage( exceptionMsg );
    }
}
