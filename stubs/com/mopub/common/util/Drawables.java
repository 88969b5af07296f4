// Stand-in for the MoPub SDK's Drawables: the built-in privacy icon as a plain solid-colour bitmap.
package com.mopub.common.util;

import android.graphics.Bitmap;
import android.graphics.Color;

public enum Drawables {
    NATIVE_PRIVACY_INFORMATION_ICON;

    public Bitmap getBitmap() {
        Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GRAY);
        return bitmap;
    }
}
