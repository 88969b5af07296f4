// Stand-in for the MoPub SDK's MoPubErrorCode: the error codes the adapters compare against.
package com.mopub.mobileads;

public enum MoPubErrorCode {
    EXPIRED,
    NETWORK_NO_FILL,
    MBW_NO_CONTENT
}
