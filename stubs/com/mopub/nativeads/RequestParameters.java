// Stand-in for the MoPub SDK's RequestParameters: the assets a native request asks for.
package com.mopub.nativeads;

import java.util.EnumSet;

public class RequestParameters {
    public enum NativeAdAsset {
        TITLE,
        TEXT,
        ICON_IMAGE,
        MAIN_IMAGE,
        CALL_TO_ACTION_TEXT
    }

    final EnumSet<NativeAdAsset> desiredAssets;

    private RequestParameters(Builder builder) {
        desiredAssets = builder.desiredAssets;
    }

    public static final class Builder {
        private EnumSet<NativeAdAsset> desiredAssets;

        // There is no ad server here to send keywords to.
        public Builder keywords(String keywords) {
            return this;
        }

        public Builder desiredAssets(EnumSet<NativeAdAsset> assets) {
            desiredAssets = assets;
            return this;
        }

        public RequestParameters build() {
            return new RequestParameters(this);
        }
    }
}
