/*
 * Base of the creatives. Its constructor throws AdError on a null model, so every creative starts
 * out holding a CreativeModel.
 */
package com.elrilor.view.plugplay.models;

import com.elrilor.view.plugplay.errors.AdError;

public abstract class CreativeProtocol {
    public CreativeModel model;

    public CreativeProtocol(CreativeModel model) throws AdError {
        if (model == null) {
            throw new AdError("CreativeModel can not be null in CreativeProtocol");
        }
        this.model = model;
    }
}
