// Stand-in for the Google Mobile Ads SDK's MobileAds: no set-up, one shared rewarded video stand-in.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.reward.RewardedVideoAd;

public class MobileAds {

    private static RewardedVideoAd rewardedVideoAd;

    public static void initialize(Context context, String applicationCode) {
    }

    /**
     * One instance for the whole app, so an ad loaded on one screen is still loaded on the next.
     */
    public static synchronized RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        if (rewardedVideoAd == null) {
            rewardedVideoAd = new RewardedVideoAd();
        }
        return rewardedVideoAd;
    }
}
