/*
 * One element of an ad chain: its load type and a map of string data, which starts empty.
 */
package com.elrilor.view.plugplay.models;

import java.util.HashMap;

public class ChainElement {
    public HashMap<String, String> data = new HashMap<>();
    public AdConfiguration.LoadType loadType;

    public ChainElement(AdConfiguration.LoadType loadType) {
        this.loadType = loadType;
    }
}
