// Stand-in for the MoPub SDK's MoPubNative: a request is answered on the main looper with a placeholder static native ad whose images are solid-colour PNG files in the cache dir.
package com.mopub.nativeads;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class MoPubNative {
    public interface MoPubNativeNetworkListener {
        void onNativeLoad(NativeAd nativeAd);
        void onNativeFail(NativeErrorCode errorCode);
    }

    private final Context mContext;
    private final MoPubNativeNetworkListener mListener;
    private MoPubStaticNativeAdRenderer mRenderer;

    /**
     * The ad unit id is ignored in this stub and no ad server is asked. MoPub sends the request
     * for that ad unit.
     */
    public MoPubNative(Context context, String adUnitId, MoPubNativeNetworkListener listener) {
        mContext = context;
        mListener = listener;
    }

    public void registerAdRenderer(MoPubStaticNativeAdRenderer renderer) {
        mRenderer = renderer;
    }

    public void makeRequest(final RequestParameters requestParameters) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                PlaceholderNativeAd ad;
                try {
                    ad = new PlaceholderNativeAd(mContext, requestParameters.desiredAssets == null
                            || requestParameters.desiredAssets.contains(RequestParameters.NativeAdAsset.MAIN_IMAGE));
                } catch (IOException e) {
                    mListener.onNativeFail(NativeErrorCode.IMAGE_DOWNLOAD_FAILURE);
                    return;
                }
                mListener.onNativeLoad(new NativeAd(ad, mRenderer));
            }
        });
    }

    // The ad handed out: a subclass of StaticNativeAd, as the SDK's own ads are.
    private static class PlaceholderNativeAd extends StaticNativeAd {
        PlaceholderNativeAd(Context context, boolean withMainImage) throws IOException {
            mTitle = "Placeholder ad";
            mText = "A native ad made up without any network.";
            mCallToAction = "Open";
            mIconImageUrl = writeImage(context, "icon", 64, 64, Color.BLUE);
            if (withMainImage) mMainImageUrl = writeImage(context, "main", 320, 180, Color.GREEN);
            mPrivacyInformationIconImageUrl = writeImage(context, "privacy", 40, 40, Color.GRAY);
            mPrivacyInformationIconClickThroughUrl = "about:blank";
        }

        private static String writeImage(Context context, String name, int width, int height, int colour) throws IOException {
            File file = new File(context.getCacheDir(), "native_" + name + ".png");
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(colour);
            FileOutputStream out = new FileOutputStream(file);
            try {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } finally {
                out.close();
            }
            return Uri.fromFile(file).toString();
        }
    }
}
