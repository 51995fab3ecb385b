/*
 * Turns IronSource interstitial callbacks into changes to IronAdManager's shared state. onAdReady
 * turns the pending interstitialPullId into interstitialRecord and clears the pull id, while
 * onAdLoadFailed only clears it. The open, click and close events take their pull id from the
 * record. onAdOpened schedules the revenue report for 3000 ms later. Close or show failure reports
 * to AdManager.resultListener and empties the record, which lets loadAd pull again.
 */
package app.ads;

import android.os.Handler;

import com.alibaba.fastjson.JSONObject;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.LevelPlayInterstitialListener;
import com.garrimex.base.oversea.YcResultListener;
import com.garrimex.base.oversea.YcSdkOversea.AD_TYPE;

import app.attribution.Logger;
import app.attribution.OverseaSdk;

/**
 * Handles IronSource interstitial ad lifecycle events.
 */
public final class IronInterstitialListener implements LevelPlayInterstitialListener {

    @Override
    public void onAdClicked(AdInfo info) {
        // Clicks count under "iron", the same key loadAd uses for loads.
        AdManager.recordClick("iron");
        OverseaSdk.recordEvent("ad_click", 0,
                IronAdManager.buildEventParams(info, AD_TYPE.INTER,
                        info.getInstanceId(), IronAdManager.interstitialRecord.pullId));
    }

    @Override
    public void onAdClosed(AdInfo info) {
        // The close event is sent before the result and before the record is cleared, so it still
        // carries the pull id.
        OverseaSdk.recordEvent("ad_close", 0,
                IronAdManager.buildEventParams(info, AD_TYPE.INTER,
                        info.getInstanceId(), IronAdManager.interstitialRecord.pullId));

        JSONObject reward = new JSONObject();
        // The record must be non-null until after these reads.
        reward.put("coin", IronAdManager.interstitialRecord.coin);
        reward.put("msg", IronAdManager.interstitialRecord.msg);
        reward.put("code", IronAdManager.interstitialRecord.code);

        if (AdManager.resultListener != null) {
            AdManager.resultListener.finish(YcResultListener.CodeEnum.AD_SUCCESS, reward);
        }
        // Clearing the record is what lets loadAd start the next interstitial pull.
        IronAdManager.interstitialRecord = null;
    }

    @Override
    public void onAdLoadFailed(IronSourceError error) {
        Logger.logInfo(String.format("[not_fill] src=%s, ad_type=%s",
                "iron", AD_TYPE.INTER.name()));
        // Resetting to "" lets the next loadAd call pull again after a no-fill.
        IronAdManager.interstitialPullId = "";
    }

    @Override
    public void onAdOpened(AdInfo info) {
        // This timestamp later becomes the fs value in event params.
        IronAdManager.lastShowTime = System.currentTimeMillis();
        OverseaSdk.recordEvent("ad_show", 0,
                IronAdManager.buildEventParams(info, AD_TYPE.INTER,
                        info.getInstanceId(), IronAdManager.interstitialRecord.pullId));
        // The record is taken now, so a close within the 3000 ms, which clears the field, still
        // reports this ad's revenue.
        AdRecord record = IronAdManager.interstitialRecord;
        // The no-argument Handler posts to the looper of the thread running this callback.
        new Handler().postDelayed(() -> AdManager.recordRevenue(record), 3000L);
    }

    @Override
    public void onAdReady(AdInfo info) {
        Logger.logInfo(String.format("[fill] src=%s, src_sub=%s, ad_type=%s, bid=%s",
                "iron", info.getAdNetwork(), AD_TYPE.INTER.name(), info.getRevenue()));
        // The most recent ready ad, of either format, sets the country.
        IronAdManager.country = info.getCountry();
        // The AdInfo itself is stored as the ad object. The pending pull id is read here, before
        // it is reset below; reversing the two steps would store "".
        IronAdManager.interstitialRecord =
                new AdRecord(info, "iron", info.getAdNetwork(),
                        AD_TYPE.INTER.name().toLowerCase(), info.getRevenue(),
                        IronAdManager.interstitialPullId,
                        IronAdManager.buildEncryptedPayload(info, AD_TYPE.INTER,
                                IronAdManager.interstitialPullId));
        IronAdManager.interstitialPullId = "";
    }

    @Override
    public void onAdShowFailed(IronSourceError error, AdInfo info) {
        // A show failure reports AD_FAIL with no data and drops the record, so loadAd can pull
        // again.
        if (AdManager.resultListener != null) {
            AdManager.resultListener.finish(YcResultListener.CodeEnum.AD_FAIL, null);
        }
        IronAdManager.interstitialRecord = null;
    }

    @Override
    public void onAdShowSucceeded(AdInfo info) {
        // No-op: tracked via onAdOpened
    }
}
