package com.elrilor.view.plugplay.models;

/**
 * Chain information handed to ChainManagerListener.creativesLoaded; it carries no fields.
 */
public class ChainModel {
}
