/*
 * Holds two public strings, currentAuid and currentDomain, both null until assigned.
 */
package com.elrilor.view.plugplay.bidder;

public class BidderDetails {
    public String currentAuid;
    public String currentDomain;
}
