// Stand-in for the TopOn SDK (not the vendor's code): only what this project calls.
package com.anythink.rewardvideo.api;

import android.app.Activity;
import android.content.Context;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.StandInAd;

public class ATRewardVideoAd extends StandInAd {
    private ATRewardVideoListener listener;

    public ATRewardVideoAd(Context context, String adUnitId) {
        super(adUnitId);
    }

    public void setAdListener(ATRewardVideoListener listener) {
        this.listener = listener;
    }

    public void load(Context context) {
        load(() -> listener.onRewardedVideoAdLoaded(), error -> listener.onRewardedVideoAdFailed(error));
    }

    public void show(Activity activity, String scenario) {
        ATRewardVideoListener l = listener;
        ATAdInfo info = take(scenario);
        if (info == null) {
            post(() -> l.onRewardedVideoAdPlayFailed(notReadyError(), null));
            return;
        }
        boolean click = click();
        post(() -> l.onRewardedVideoAdPlayStart(info));
        if (click) post(() -> l.onRewardedVideoAdPlayClicked(info));
        afterPlay(() -> l.onRewardedVideoAdPlayEnd(info));
        // This stub always calls onReward once play ends, whereas TopOn calls it only when the
        // network grants the reward.
        afterPlay(() -> l.onReward(info));
        afterPlay(() -> l.onRewardedVideoAdClosed(info));
    }
}
