// Stand-in for the ironSource SDK (not the vendor's code): only what this project calls.
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.InitializationListener;
import com.ironsource.mediationsdk.sdk.LevelPlayInterstitialListener;
import com.ironsource.mediationsdk.sdk.LevelPlayRewardedVideoManualListener;

import java.util.Locale;

public class IronSource {
    private static volatile LevelPlayInterstitialListener interstitialListener;
    private static volatile LevelPlayRewardedVideoManualListener rewardedListener;
    private static volatile AdInfo interstitialAd;
    private static volatile AdInfo rewardedAd;

    public static void setLevelPlayInterstitialListener(LevelPlayInterstitialListener listener) {
        interstitialListener = listener;
    }

    public static void setLevelPlayRewardedVideoManualListener(LevelPlayRewardedVideoManualListener listener) {
        rewardedListener = listener;
    }

    /**
     * The app key is never checked and completion is always reported, while ironSource initializes
     * its ad networks first.
     */
    public static void init(Context context, String appKey, InitializationListener listener) {
        if (listener != null) post(listener::onInitializationComplete);
    }

    /**
     * The id is dropped here, while ironSource keeps it as the user id for the session.
     */
    public static void setUserId(String id) {
        // Not used by the stand-in.
    }

    public static void loadInterstitial() {
        AdInfo info = fill("interstitial");
        post(() -> {
            interstitialAd = info;
            LevelPlayInterstitialListener l = interstitialListener;
            if (l == null) return;
            if (info != null) l.onAdReady(info);
            else l.onAdLoadFailed(noFillError());
        });
    }

    public static void loadRewardedVideo() {
        AdInfo info = fill("rewarded_video");
        post(() -> {
            rewardedAd = info;
            LevelPlayRewardedVideoManualListener l = rewardedListener;
            if (l == null) return;
            if (info != null) l.onAdReady(info);
            else l.onAdLoadFailed(noFillError());
        });
    }

    public static boolean isInterstitialReady() {
        return interstitialAd != null;
    }

    public static boolean isRewardedVideoAvailable() {
        return rewardedAd != null;
    }

    public static void showInterstitial(Activity activity, String placement) {
        AdInfo info = interstitialAd;
        interstitialAd = null;
        LevelPlayInterstitialListener l = interstitialListener;
        // With no listener the stub drops the loaded ad and shows nothing, whereas ironSource
        // shows the ad whether or not a listener is set.
        if (l == null) return;
        if (info == null) {
            post(() -> l.onAdShowFailed(notReadyError(), null));
            return;
        }
        boolean click = click();
        post(() -> l.onAdOpened(info));
        post(() -> l.onAdShowSucceeded(info));
        if (click) post(() -> l.onAdClicked(info));
        afterPlay(() -> l.onAdClosed(info));
    }

    public static void showRewardedVideo(Activity activity, String placement) {
        AdInfo info = rewardedAd;
        rewardedAd = null;
        LevelPlayRewardedVideoManualListener l = rewardedListener;
        if (l == null) return;
        if (info == null) {
            post(() -> l.onAdShowFailed(notReadyError(), null));
            return;
        }
        Placement p = new Placement(placement);
        boolean click = click();
        post(() -> l.onAdOpened(info));
        if (click) post(() -> l.onAdClicked(p, info));
        afterPlay(() -> l.onAdRewarded(p, info));
        afterPlay(() -> l.onAdClosed(info));
    }

    // Reads stub.iron.revenue / stub.iron.network; null means no fill.
    private static AdInfo fill(String adUnit) {
        String revenue = System.getProperty("stub.iron.revenue");
        if (revenue == null) return null;
        String network = System.getProperty("stub.iron.network", "");
        return new AdInfo(adUnit, Double.valueOf(revenue.trim()), network, Locale.getDefault().getCountry());
    }

    private static IronSourceError noFillError() {
        return new IronSourceError(1, "No fill");
    }

    private static IronSourceError notReadyError() {
        return new IronSourceError(2, "Ad is not ready");
    }

    private static boolean click() {
        return "true".equals(System.getProperty("stub.iron.click"));
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /** An ad plays for 5 s of the main Looper's clock before it closes. */
    private static void afterPlay(Runnable r) {
        new Handler(Looper.getMainLooper()).postDelayed(r, 5000);
    }
}
