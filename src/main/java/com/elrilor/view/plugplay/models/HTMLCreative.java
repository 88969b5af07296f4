package com.elrilor.view.plugplay.models;

import com.elrilor.view.plugplay.errors.AdError;

/**
 * Creative for an HTML ad; the HTML itself travels in model.creativeData under "html".
 */
public class HTMLCreative extends CreativeProtocol {

    public HTMLCreative(CreativeModel model, AdConfiguration.LoadType loadType) throws AdError {
        // The model must be non-null; the superclass throws AdError otherwise.
        super(model);
    }
}
