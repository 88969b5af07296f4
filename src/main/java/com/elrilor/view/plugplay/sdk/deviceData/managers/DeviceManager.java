/*
 * Answers device queries from the context that BaseManager's init stores. Each call reads the
 * current values instead of caching them.
 */
package com.elrilor.view.plugplay.sdk.deviceData.managers;

import android.content.pm.PackageManager;

import com.elrilor.view.plugplay.sdk.BaseManager;
import com.elrilor.view.plugplay.sdk.deviceData.listeners.DeviceInfoListener;

public class DeviceManager extends BaseManager implements DeviceInfoListener {

    @Override
    public boolean isPermissionGranted(String permission) {
        // Checks the permission against this app's own package; only PERMISSION_GRANTED counts as
        // true.
        return getContext().getPackageManager().checkPermission(permission, getContext().getPackageName())
                == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public int getScreenWidth() {
        // Read from the resources' display metrics, so the value is in pixels.
        return getContext().getResources().getDisplayMetrics().widthPixels;
    }

    @Override
    public int getScreenHeight() {
        return getContext().getResources().getDisplayMetrics().heightPixels;
    }
}
