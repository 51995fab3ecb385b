// Stand-in for the AppLovin MAX SDK (not the vendor's code): only what this project calls.
package com.applovin.mediation.ads;

import android.app.Activity;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.sdk.AppLovinSdk;

public class MaxRewardedAd extends StandInMaxAd {
    private MaxRewardedAd(String adUnitId) {
        super(adUnitId, MaxAdFormat.REWARDED);
    }

    /** Returns a new ad object on every call. */
    public static MaxRewardedAd getInstance(String adUnitId, AppLovinSdk sdk, Activity activity) {
        return new MaxRewardedAd(adUnitId);
    }

    public void setListener(MaxRewardedAdListener listener) {
        this.listener = listener;
    }

    @Override
    void postShow(MaxAdListener l, MaxAd ad, boolean click) {
        // setListener only accepts a rewarded listener.
        MaxRewardedAdListener r = (MaxRewardedAdListener) l;
        post(() -> r.onAdDisplayed(ad));
        post(() -> r.onRewardedVideoStarted(ad));
        if (click) post(() -> r.onAdClicked(ad));
        afterPlay(() -> r.onRewardedVideoCompleted(ad));
        afterPlay(() -> r.onUserRewarded(ad, new MaxReward()));
        afterPlay(() -> r.onAdHidden(ad));
    }
}
