// Stand-in for the TopOn SDK (not the vendor's code): only what this project calls.
package com.anythink.rewardvideo.api;

import android.app.Activity;
import android.content.Context;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.ATAdStatusInfo;
import com.anythink.core.api.StandInLoader;

public class ATRewardVideoAd {
    private final String adUnitId;
    private ATRewardVideoListener listener;
    private volatile ATAdInfo loaded;

    public ATRewardVideoAd(Context context, String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(ATRewardVideoListener listener) {
        this.listener = listener;
    }

    public void load(Context context) {
        ATAdInfo info = StandInLoader.fill(adUnitId);
        StandInLoader.post(() -> {
            if (info != null) {
                loaded = info;
                if (listener != null) listener.onRewardedVideoAdLoaded();
            } else if (listener != null) {
                listener.onRewardedVideoAdFailed(StandInLoader.noFillError(adUnitId));
            }
        });
    }

    public ATAdStatusInfo checkAdStatus() {
        return new ATAdStatusInfo(loaded);
    }

    public boolean isAdReady() {
        return loaded != null;
    }

    public void show(Activity activity, String scenario) {
        ATRewardVideoListener l = listener;
        ATAdInfo ad = loaded;
        loaded = null;
        if (l == null) return;
        if (ad == null) {
            StandInLoader.post(() -> l.onRewardedVideoAdPlayFailed(StandInLoader.notReadyError(), null));
            return;
        }
        ATAdInfo info = new ATAdInfo(adUnitId, ad.getEcpm(), ad.getNetworkFirmId(), scenario);
        boolean click = StandInLoader.click();
        StandInLoader.post(() -> l.onRewardedVideoAdPlayStart(info));
        if (click) StandInLoader.post(() -> l.onRewardedVideoAdPlayClicked(info));
        StandInLoader.afterPlay(() -> l.onRewardedVideoAdPlayEnd(info));
        StandInLoader.afterPlay(() -> l.onReward(info));
        StandInLoader.afterPlay(() -> l.onRewardedVideoAdClosed(info));
    }
}
