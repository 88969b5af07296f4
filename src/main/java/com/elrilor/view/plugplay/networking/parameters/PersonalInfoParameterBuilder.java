package com.elrilor.view.plugplay.networking.parameters;

import java.util.Hashtable;

/**
 * Personal data (age, gender and the like) comes only from the publisher's table, which the
 * basic builder appends, so this builder adds nothing of its own.
 */
public class PersonalInfoParameterBuilder extends ParameterBuilder {

    public PersonalInfoParameterBuilder(Hashtable<String, String> publisherParams) {
        params = publisherParams;
    }

    @Override
    public String appendBuilderParameters(String url) {
        // Returns the argument string unchanged; age, gender and the like come only from the
        // publisher's table.
        return url;
    }
}
