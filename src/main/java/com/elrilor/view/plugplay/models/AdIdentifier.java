/*
 * Names an ad unit by type, id and domain. A null type makes the constructor throw AdError, while
 * id and domain stay null until assigned.
 */
package com.elrilor.view.plugplay.models;

import com.elrilor.view.plugplay.errors.AdError;
import com.elrilor.view.plugplay.sdk.BFAConfiguration;

public class AdIdentifier {
    public String domain;
    public String id;
    public BFAConfiguration.AdUnitIdentifierType type;

    public AdIdentifier(BFAConfiguration.AdUnitIdentifierType type) throws AdError {
        if (type == null) {
            throw new AdError("AdUnitIdentifierType can not be null in AdIdentifier");
        }
        this.type = type;
    }
}
