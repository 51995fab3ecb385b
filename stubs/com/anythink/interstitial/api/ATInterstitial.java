// Stand-in for the TopOn SDK (not the vendor's code): only what this project calls.
package com.anythink.interstitial.api;

import android.app.Activity;
import android.content.Context;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.ATAdStatusInfo;
import com.anythink.core.api.StandInLoader;

public class ATInterstitial {
    private final String adUnitId;
    private ATInterstitialListener listener;
    private volatile ATAdInfo loaded;

    public ATInterstitial(Context context, String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(ATInterstitialListener listener) {
        this.listener = listener;
    }

    public void load(Context context) {
        ATAdInfo info = StandInLoader.fill(adUnitId);
        StandInLoader.post(() -> {
            if (info != null) {
                loaded = info;
                if (listener != null) listener.onInterstitialAdLoaded();
            } else if (listener != null) {
                listener.onInterstitialAdLoadFail(StandInLoader.noFillError(adUnitId));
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
        ATInterstitialListener l = listener;
        ATAdInfo ad = loaded;
        loaded = null;
        if (l == null) return;
        if (ad == null) {
            StandInLoader.post(() -> l.onInterstitialAdVideoError(StandInLoader.notReadyError()));
            return;
        }
        ATAdInfo info = new ATAdInfo(adUnitId, ad.getEcpm(), ad.getNetworkFirmId(), scenario);
        boolean click = StandInLoader.click();
        StandInLoader.post(() -> l.onInterstitialAdShow(info));
        StandInLoader.post(() -> l.onInterstitialAdVideoStart(info));
        if (click) StandInLoader.post(() -> l.onInterstitialAdClicked(info));
        StandInLoader.afterPlay(() -> l.onInterstitialAdVideoEnd(info));
        StandInLoader.afterPlay(() -> l.onInterstitialAdClose(info));
    }
}
