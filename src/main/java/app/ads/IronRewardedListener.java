/*
 * Handles IronSource rewarded-video callbacks in the manual-load mode started by
 * IronAdManager.loadAd. onAdReady moves rewardedPullId into a new rewardedRecord and clears the
 * pull id. The open, click and close events take their pull id from that record. onAdOpened
 * schedules revenue reporting 3000 ms later. The end-of-ad result is sent from onAdClosed, not
 * onAdRewarded. Close and show failure both null the record so another pull can start.
 */
package app.ads;

import android.os.Handler;

import com.alibaba.fastjson.JSONObject;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.LevelPlayRewardedVideoManualListener;
import com.garrimex.base.oversea.YcResultListener;
import com.garrimex.base.oversea.YcSdkOversea.AD_TYPE;

import app.attribution.Logger;
import app.attribution.OverseaSdk;

/**
 * Handles IronSource rewarded video ad lifecycle events.
 */
public final class IronRewardedListener implements LevelPlayRewardedVideoManualListener {

    @Override
    public void onAdClicked(Placement placement, AdInfo info) {
        // Clicks count under the same "iron" key as interstitial clicks.
        AdManager.recordClick("iron");
        OverseaSdk.recordEvent("ad_click", 0,
                IronAdManager.buildEventParams(info, AD_TYPE.REWARD,
                        info.getInstanceId(), IronAdManager.rewardedRecord.pullId));
    }

    @Override
    public void onAdClosed(AdInfo info) {
        // The event is sent while rewardedRecord is still set, since both this call and the reads
        // below use it.
        OverseaSdk.recordEvent("ad_close", 0,
                IronAdManager.buildEventParams(info, AD_TYPE.REWARD,
                        info.getInstanceId(), IronAdManager.rewardedRecord.pullId));

        JSONObject reward = new JSONObject();
        // The record must stay non-null until these reads finish.
        reward.put("coin", IronAdManager.rewardedRecord.coin);
        reward.put("msg", IronAdManager.rewardedRecord.msg);
        reward.put("code", IronAdManager.rewardedRecord.code);

        if (AdManager.resultListener != null) {
            AdManager.resultListener.finish(YcResultListener.CodeEnum.AD_SUCCESS, reward);
        }
        // Once the record is null, isReady(REWARD) is false and loadAd may pull again.
        IronAdManager.rewardedRecord = null;
    }

    @Override
    public void onAdLoadFailed(IronSourceError error) {
        // Unlike the interstitial path, this log includes the SDK's error code and message.
        Logger.logInfo(String.format("[not_fill] src=%s, ad_type=%s, code=%s, msg=%s",
                "iron", AD_TYPE.REWARD.name(),
                error.getErrorCode(), error.getErrorMessage()));
        // The empty pull id marks that no rewarded pull is pending.
        IronAdManager.rewardedPullId = "";
    }

    @Override
    public void onAdOpened(AdInfo info) {
        // The rewarded and interstitial paths share this field, so fs counts from whichever opened
        // last.
        IronAdManager.lastShowTime = System.currentTimeMillis();
        OverseaSdk.recordEvent("ad_show", 0,
                IronAdManager.buildEventParams(info, AD_TYPE.REWARD,
                        info.getInstanceId(), IronAdManager.rewardedRecord.pullId));
        // The record is taken now, so a close within the 3000 ms still reports this ad's revenue.
        AdRecord record = IronAdManager.rewardedRecord;
        // The no-argument Handler ties the delayed report to the looper of the thread running this
        // callback.
        new Handler().postDelayed(() -> AdManager.recordRevenue(record), 3000L);
    }

    @Override
    public void onAdReady(AdInfo info) {
        Logger.logInfo(String.format("[fill] src=%s, src_sub=%s, ad_type=%s, bid=%s",
                "iron", info.getAdNetwork(), AD_TYPE.REWARD.name(), info.getRevenue()));
        // The same shared country field is updated by interstitial fills too.
        IronAdManager.country = info.getCountry();
        // rewardedPullId is read here, while it still holds the pending pull; the reset below must
        // come after.
        IronAdManager.rewardedRecord =
                new AdRecord(info, "iron", info.getAdNetwork(),
                        AD_TYPE.REWARD.name().toLowerCase(), info.getRevenue(),
                        IronAdManager.rewardedPullId,
                        IronAdManager.buildEncryptedPayload(info, AD_TYPE.REWARD,
                                IronAdManager.rewardedPullId));
        IronAdManager.rewardedPullId = "";
    }

    @Override
    public void onAdRewarded(Placement placement, AdInfo info) {
        // No-op: the result is reported in onAdClosed
    }

    @Override
    public void onAdShowFailed(IronSourceError error, AdInfo info) {
        // A failed show reports AD_FAIL with null data and frees the slot for a new pull.
        if (AdManager.resultListener != null) {
            AdManager.resultListener.finish(YcResultListener.CodeEnum.AD_FAIL, null);
        }
        IronAdManager.rewardedRecord = null;
    }
}
