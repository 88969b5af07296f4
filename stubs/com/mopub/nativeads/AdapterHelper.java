// Stand-in for the MoPub SDK's AdapterHelper: inflates a ViewBinder's layout and fills it from a static native ad; a click is handled by the ad and attaching records the impression.
package com.mopub.nativeads;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class AdapterHelper {
    private final Context mContext;

    /**
     * The start and interval arguments are ignored in this stub. MoPub uses them to decide which
     * list positions hold ads.
     */
    public AdapterHelper(Context context, int start, int interval) {
        mContext = context;
    }

    public View getAdView(View convertView, ViewGroup parent, NativeAd nativeAd, ViewBinder viewBinder) {
        View view = convertView != null ? convertView : LayoutInflater.from(mContext).inflate(viewBinder.layoutId, parent, false);
        final StaticNativeAd ad = (StaticNativeAd) nativeAd.getBaseNativeAd();
        setText(view, viewBinder.titleId, ad.getTitle());
        setText(view, viewBinder.textId, ad.getText());
        setText(view, viewBinder.callToActionId, ad.getCallToAction());
        setImage(view, viewBinder.iconImageId, ad.getIconImageUrl());
        setImage(view, viewBinder.mainImageId, ad.getMainImageUrl());
        setImage(view, viewBinder.privacyInformationIconImageId, ad.getPrivacyInformationIconImageUrl());
        view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ad.handleClick(v);
            }
        });
        // The impression is recorded as soon as the view is attached to a window, with no
        // visibility check as in MoPub's impression tracking.
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            public void onViewAttachedToWindow(View v) {
                ad.recordImpression(v);
            }

            public void onViewDetachedFromWindow(View v) {
            }
        });
        return view;
    }

    private static void setText(View view, int id, String text) {
        TextView textView = (TextView) view.findViewById(id);
        if (textView != null) textView.setText(text);
    }

    // The image URLs are file: URLs, so the file is decoded directly.
    private static void setImage(View view, int id, String url) {
        ImageView imageView = (ImageView) view.findViewById(id);
        if (imageView != null && url != null) imageView.setImageBitmap(BitmapFactory.decodeFile(Uri.parse(url).getPath()));
    }
}
