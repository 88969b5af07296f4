/*
 * Wraps the pod of creatives loaded for one ad; the constructor stores the list it is given.
 */
package com.elrilor.view.plugplay.models;

import java.util.ArrayList;

public class AdForms {
    public ArrayList<CreativeProtocol> pod;

    public AdForms(ArrayList<CreativeProtocol> pod) {
        this.pod = pod;
    }
}
