// Stand-in for the MoPub SDK's MraidNativeCommandHandler: says whether the app may store pictures (holds the storage write permission).
package com.mopub.mraid;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

public class MraidNativeCommandHandler {
    public static boolean isStorePictureSupported(Context context) {
        return context.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }
}
