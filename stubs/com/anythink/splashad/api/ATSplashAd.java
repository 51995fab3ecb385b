// Stand-in for the TopOn SDK (not the vendor's code): only what this project calls.
package com.anythink.splashad.api;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.ATAdStatusInfo;
import com.anythink.core.api.StandInLoader;

public class ATSplashAd {
    private final String adUnitId;
    private final ATSplashAdListener listener;
    private volatile ATAdInfo loaded;

    public ATSplashAd(Context context, String adUnitId, ATSplashAdListener listener) {
        this.adUnitId = adUnitId;
        this.listener = listener;
    }

    public void loadAd() {
        ATAdInfo info = StandInLoader.fill(adUnitId);
        StandInLoader.post(() -> {
            if (info != null) {
                loaded = info;
                if (listener != null) listener.onAdLoaded(false);
            } else if (listener != null) {
                listener.onNoAdError(StandInLoader.noFillError(adUnitId));
            }
        });
    }

    public ATAdStatusInfo checkAdStatus() {
        return new ATAdStatusInfo(loaded);
    }

    public boolean isAdReady() {
        return loaded != null;
    }

    public void show(Activity activity, ViewGroup container, String scenario) {
        ATAdInfo ad = loaded;
        if (ad == null) return;
        loaded = null;
        ATAdInfo info = new ATAdInfo(adUnitId, ad.getEcpm(), ad.getNetworkFirmId(), scenario);
        boolean click = StandInLoader.click();
        TextView view = new TextView(activity);
        view.setText("Ad");
        StandInLoader.post(() -> {
            container.addView(view, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            if (listener != null) listener.onAdShow(info);
        });
        if (click) StandInLoader.post(() -> {
            if (listener != null) listener.onAdClick(info);
        });
        StandInLoader.afterPlay(() -> {
            container.removeView(view);
            if (listener != null) listener.onAdDismiss(info, new ATSplashAdExtraInfo());
        });
    }
}
