/*
 * Device queries: whether this app holds a permission, and the screen size.
 */
package com.elrilor.view.plugplay.sdk.deviceData.listeners;

public interface DeviceInfoListener {

    boolean isPermissionGranted(String permission);

    /**
     * Screen size in pixels.
     */
    int getScreenWidth();

    int getScreenHeight();
}
