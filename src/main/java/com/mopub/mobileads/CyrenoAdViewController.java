/*
 * Generates ad request URLs for a MoPub view that can target a custom ad server. The URL is built
 * from the parent controller's ad unit id, keywords and location against the configured host,
 * which defaults to the standard MoPub host when none is given. Only for hosts on the custom
 * domain with a non-empty id is an extra "mwid" parameter appended.
 */
package com.mopub.mobileads;

import android.content.Context;
import android.text.TextUtils;

import com.mopub.mraid.MraidNativeCommandHandler;

public final class CyrenoAdViewController extends AdViewController {

    private WebViewAdUrlGenerator adUrlGenerator;

    // Custom ad server settings
    private String serverHostname, cyrenoId;

    public CyrenoAdViewController(final Context pContext, final MoPubView pMoPubView, String pServerHostname, String pCyrenoId) {
        super (pContext, pMoPubView);
        serverHostname = pServerHostname;
        cyrenoId = pCyrenoId;
        // The application context is used so the generator does not hold on to the view's context.
        adUrlGenerator = new WebViewAdUrlGenerator(pContext.getApplicationContext(),
                MraidNativeCommandHandler.isStorePictureSupported(pContext));
    }

    @Override
    String generateAdUrl() {
        String adUrl = adUrlGenerator.withAdUnitId(super.getAdUnitId())
                .withKeywords(super.getKeywords())
                .withLocation(super.getLocation())
                .generateUrlString(getServerHostname());
        // Only the custom ad server gets the extra id parameter
        if (getServerHostname().contains("gameco.example") && !TextUtils.isEmpty(cyrenoId)) {
            // For example, with host "mwx.gameco.example" and id "abc", the URL gains "&mwid=abc"
            // at its end.
            StringBuilder url = new StringBuilder(adUrl);
            url.append("&mwid=").append(cyrenoId);
            adUrl = url.toString();
        }
        return adUrl;
    }

    /**
     * A null hostname falls back to the MoPub host, which never matches the custom domain, so no
     * extra parameter is added then.
     */
    private String getServerHostname() {
        return this.serverHostname != null ? this.serverHostname
                : "ads.mopub.com";
    }
}
