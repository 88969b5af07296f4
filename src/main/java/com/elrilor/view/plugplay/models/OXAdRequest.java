/*
 * Bundles what an ad request needs: the ad unit identifier, the user parameters and the load type.
 * Only the identifier is checked: a null one throws AdError, while userParameters and loadType may
 * be null.
 */
package com.elrilor.view.plugplay.models;

import com.elrilor.view.plugplay.errors.AdError;
import com.elrilor.view.plugplay.networking.parameters.UserParameters;

public class OXAdRequest {
    public AdIdentifier identifier;
    public UserParameters userParameters;
    public AdConfiguration.LoadType loadType;

    public OXAdRequest(AdIdentifier identifier, UserParameters userParameters, AdConfiguration.LoadType loadType) throws AdError {
        if (identifier == null) {
            throw new AdError("AdIdentifier can not be null in OXAdRequest");
        }
        this.identifier = identifier;
        this.userParameters = userParameters;
        this.loadType = loadType;
    }
}
