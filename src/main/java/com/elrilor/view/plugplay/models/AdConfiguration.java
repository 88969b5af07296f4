/*
 * Carries the ad request for one load; LoadType has ViewType as its only value.
 */
package com.elrilor.view.plugplay.models;

public class AdConfiguration {

    public enum LoadType {
        ViewType
    }

    public OXAdRequest request;
}
