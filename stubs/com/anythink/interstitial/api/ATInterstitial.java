// Stand-in for the TopOn SDK (not the vendor's code): only what this project calls.
package com.anythink.interstitial.api;

import android.app.Activity;
import android.content.Context;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.StandInAd;

public class ATInterstitial extends StandInAd {
    private ATInterstitialListener listener;

    public ATInterstitial(Context context, String adUnitId) {
        super(adUnitId);
    }

    public void setAdListener(ATInterstitialListener listener) {
        this.listener = listener;
    }

    public void load(Context context) {
        load(() -> listener.onInterstitialAdLoaded(), error -> listener.onInterstitialAdLoadFail(error));
    }

    /**
     * Callbacks follow a fixed script in this stub: a click only when stub.topon.click is set, and
     * close after 5 s. In TopOn they follow the real ad and the user.
     */
    public void show(Activity activity, String scenario) {
        ATInterstitialListener l = listener;
        ATAdInfo info = take(scenario);
        if (info == null) {
            post(() -> l.onInterstitialAdVideoError(notReadyError()));
            return;
        }
        boolean click = click();
        post(() -> l.onInterstitialAdShow(info));
        post(() -> l.onInterstitialAdVideoStart(info));
        if (click) post(() -> l.onInterstitialAdClicked(info));
        afterPlay(() -> l.onInterstitialAdVideoEnd(info));
        afterPlay(() -> l.onInterstitialAdClose(info));
    }
}
