/*
 * Models one native ad request. The view resource ids come from either the positional constructor
 * or the Builder, and createViewBinder turns them into a MoPub ViewBinder. getViewForDisplay
 * renders the ad only once ready is true, and it stamps displayTime on the attached adapter. MoPub
 * impression and click callbacks only set the shown and clicked flags. displayFinished notifies
 * the adapter once. Nothing here sets ready, nativeAd, activity or nativeAdapter, so other code
 * must fill them before display.
 */
package com.cyreno.advertising;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.mopub.nativeads.AdapterHelper;
import com.mopub.nativeads.NativeAd;
import com.mopub.nativeads.ViewBinder;

/**
 * Acts as MoPub's native event listener, but its callbacks only record flags for other code to
 * poll.
 */
public class ACNativeAdRequest implements NativeAd.MoPubNativeEventListener {
	/**
	 * Layout resource id plus the ids of views inside that layout; ad assets are bound into these
	 * views.
	 */
	private int                        layoutId;
	private int                        titleId;
	private int                        textId;
	private int                        callToActionId;
	protected int                      mainImageId;
	private int                        iconImageId;
	private int                        privacyInformationIconImageId;
	protected ViewBinder               vb;
	protected NativeAd                 nativeAd;
	protected Activity                 activity;
	/**
	 * Public status flags that this class only ever sets to true, so one object reflects one
	 * request's lifecycle.
	 */
	public boolean                     ready;
	public boolean                     error;
	public boolean                     shown;
	public boolean                     clicked;
	public String                      adNetwork;
	/**
	 * Ensures displayFinished reaches the adapter at most once per request.
	 */
	protected boolean                  finished;
	protected MWAdNetAdapter 		   nativeAdapter;

	/**
	 * Argument order is layout, title, text, call to action, main image, icon, privacy icon; vb is
	 * not built here.
	 */
	public ACNativeAdRequest(int layout, int title, int text, int callToAction, int image, int icon, int infoIcon) {
		layoutId = layout;
		titleId = title;
		textId = text;
		callToActionId = callToAction;
		mainImageId = image;
		iconImageId = icon;
		privacyInformationIconImageId = infoIcon;
	} //ACNativeAdRequest

	/**
	 * Ids never set on the builder arrive here as 0.
	 */
	public ACNativeAdRequest (Builder builder) {
		layoutId = builder.layoutId;
		titleId = builder.titleId;
		textId = builder.textId;
		callToActionId = builder.callToActionId;
		mainImageId = builder.mainImageId;
		iconImageId = builder.iconImageId;
		privacyInformationIconImageId = builder.privacyInformationIconImageId;
	} //ACNativeAdRequest

	public final void displayFinished () {
		if (! finished) {
			// The flag is set before the null check, so a call made while no adapter is attached
			// still uses up the one notification.
			finished = true;
			//adapter may be null here
			if (nativeAdapter != null) {
				nativeAdapter.nativeDisplayFinished(this);
			} //if
		} //if
	} //displayFinished

	/**
	 * Empty hook for subclasses to override.
	 */
	public void nativeAdReady () {
	} //nativeAdReady

	public void nativeAdError () {
	} //nativeAdError

	/**
	 * Hands image loading to the shared UnityAdControl instance, which must already exist.
	 */
	public void unityNativeAdReady () {
		UnityAdControl.instance.loadNativeImages();
	} //unityNativeAdReady

	/**
	 * Returns null whenever ready is false.
	 */
	public final View getViewForDisplay (ViewGroup parentView) {
		View v = null;

		if (ready) {
			AdapterHelper ah = new AdapterHelper(activity, 0, 2);
			// Relies on activity, nativeAd and vb already being set.
			v = ah.getAdView(null, parentView, nativeAd, vb);

			if (nativeAdapter != null) {
				// Wall-clock milliseconds of rendering, stored on the adapter for its own timing.
				nativeAdapter.displayTime = System.currentTimeMillis();
			} //if
		} //if

		return v;
	} //getViewForDisplay

	@Override
	public void onImpression (View view) {
		shown = true;
	} //onImpression

	@Override
	public void onClick (View view) {
		clicked = true;
	} //onClick

	/**
	 * Must run before getViewForDisplay, which passes vb to the adapter helper.
	 */
	protected void createViewBinder () {
        vb = new ViewBinder.Builder(layoutId)
        	.mainImageId(mainImageId)
            .iconImageId(iconImageId)
            .titleId(titleId)
            .textId(textId)
            .callToActionId(callToActionId)
            .privacyInformationIconImageId(privacyInformationIconImageId)
            .build();
	} //createViewBinder

	/**
	 * Only the layout id is required; every other id defaults to 0 unless set.
	 */
	public static final class Builder {
        private final int              layoutId;
        private int                    titleId;
        private int                    textId;
        private int                    callToActionId;
        private int                    mainImageId;
        private int                    iconImageId;
        private int                    privacyInformationIconImageId;

        public Builder(int inLayoutId) {
            layoutId = inLayoutId;
        } //Builder

        public final Builder titleId (int inTitleId) {
        	titleId = inTitleId;
            return this;
        } //titleId

        public final Builder textId (int inTextId) {
        	textId = inTextId;
            return this;
        } //textId

        public final Builder callToActionId (int inCallToActionId) {
        	callToActionId = inCallToActionId;
            return this;
        } //callToActionId

        /**
         * Despite the parameter name, the value is stored as the main image view id.
         */
        public final Builder mainImageId (int inMediaLayoutId) {
        	mainImageId = inMediaLayoutId;
            return this;
        } //mainImageId

        public final Builder iconImageId (int inIconImageId) {
        	iconImageId = inIconImageId;
            return this;
        } //iconImageId

        public final Builder privacyInformationIconImageId (int inPrivacyInformationImageId) {
        	privacyInformationIconImageId = inPrivacyInformationImageId;
            return this;
        } //privacyInformationIconImageId

        public final ACNativeAdRequest build () {
            return new ACNativeAdRequest(this);
        } //build
    } //Builder
} //ACNativeAdRequest
