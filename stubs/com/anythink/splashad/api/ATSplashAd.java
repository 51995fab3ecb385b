// Stand-in for the TopOn SDK (not the vendor's code): only what this project calls.
package com.anythink.splashad.api;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.StandInAd;

public class ATSplashAd extends StandInAd {
    private final ATSplashAdListener listener;

    public ATSplashAd(Context context, String adUnitId, ATSplashAdListener listener) {
        super(adUnitId);
        this.listener = listener;
    }

    public void loadAd() {
        load(() -> listener.onAdLoaded(false), listener::onNoAdError);
    }

    /** The ad shows as a view in the given container, removed again when it is dismissed. */
    public void show(Activity activity, ViewGroup container, String scenario) {
        ATAdInfo info = take(scenario);
        if (info == null) return;
        boolean click = click();
        TextView view = new TextView(activity);
        view.setText("Ad");
        post(() -> {
            container.addView(view, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            listener.onAdShow(info);
        });
        if (click) post(() -> listener.onAdClick(info));
        afterPlay(() -> {
            container.removeView(view);
            listener.onAdDismiss(info, new ATSplashAdExtraInfo());
        });
    }
}
