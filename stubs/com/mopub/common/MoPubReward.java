// Stand-in for the MoPub SDK's MoPubReward: the reward handed to onRewardedVideoCompleted; callers read nothing from it.
package com.mopub.common;

public class MoPubReward {
}
