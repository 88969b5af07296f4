/*
 * A MoPub interstitial whose view is swapped for one that requests ads through
 * CyrenoAdViewController, so a custom server host and id apply. Refresh is turned off for this
 * view.
 */
package com.mopub.mobileads;

import android.app.Activity;
import android.content.Context;

public final class CyrenoInterstitial extends MoPubInterstitial {
    private static final String DEFAULT_SERVER_HOSTNAME = "mwx.gameco.example";
    private CyrenoInterstitialView moPubInterstitialView;

    public CyrenoInterstitial(final Activity pActivity,
            final String pAdUnitId, final String pServerHostname, final String pCyrenoId) {
        super(pActivity, pAdUnitId);
        
        // The view gets the ad unit id before it is handed to the parent, so it is already
        // configured when the parent takes it over.
        moPubInterstitialView =
                new CyrenoInterstitialView (pActivity, pServerHostname, pCyrenoId);
        moPubInterstitialView.setAdUnitId(pAdUnitId);
        super.setInterstitialView(moPubInterstitialView);
    }

    public String getBuildVersion(){
        return "4.17.0.18";
    }

    public final class CyrenoInterstitialView extends MoPubInterstitialView {

        private Context context;

        public CyrenoInterstitialView(final Context context, String pServerHostname, String pCyrenoId) {
            super(context);

            // Replaces the controller the parent constructor created, so ad URLs come from the
            // custom controller.
            mAdViewController = new CyrenoAdViewController(context, this, pServerHostname, pCyrenoId);
            this.context = context;

            // Automatic refresh is disabled, so a new ad loads only when a load is requested.
            super.setAutorefreshEnabled(false);
        }
    }
}
