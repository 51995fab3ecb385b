/*
 * Follows one MAX rewarded ad from load to close. The listener holds the ad, an optional emitter
 * and its pull id. onAdLoaded either destroys a blocked fill or stores an AdRecord in
 * MaxAdapter.rewardedAd, and every load outcome completes the emitter. The show is recorded in
 * onRewardedVideoStarted rather than onAdDisplayed; it sets the last-show time, sends ad_show and
 * schedules a revenue report 3000 ms later. onAdHidden sends the result built from the record and
 * clears the slot, and onAdDisplayFailed sends AD_FAIL and clears it too.
 */
package app.ads;

import android.os.Handler;

import com.alibaba.fastjson.JSONObject;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.garrimex.base.oversea.YcResultListener;
import static com.garrimex.base.oversea.YcSdkOversea.AD_TYPE.REWARD;

import io.reactivex.Emitter;

import app.attribution.Logger;
import app.attribution.OverseaSdk;

/**
 * Handles MAX rewarded video ad lifecycle events.
 */
public final class MaxRewardedListener implements MaxRewardedAdListener {

    public final MaxRewardedAd rewardedAd;
    public final Emitter emitter;
    public final String pullId;

    public MaxRewardedListener(MaxRewardedAd ad, Emitter e, String pullId) {
        this.rewardedAd = ad;
        this.emitter = e;
        this.pullId = pullId;
    }

    @Override
    public void onAdClicked(MaxAd ad) {
        // A click counts under "max" and uses the pull id from the shared record.
        AdManager.recordClick("max");
        OverseaSdk.recordEvent("ad_click", 0,
                MaxAdapter.buildShowParams(ad, REWARD, ad.getAdUnitId(), MaxAdapter.rewardedAd.pullId));
    }

    @Override
    public void onAdDisplayed(MaxAd ad) {
        // Intentionally empty - tracking done in onRewardedVideoStarted
    }

    /**
     * A failed display reports AD_FAIL with null data and drops the stored ad.
     */
    @Override
    public void onAdDisplayFailed(MaxAd ad, MaxError error) {
        if (AdManager.resultListener != null) {
            AdManager.resultListener.finish(YcResultListener.CodeEnum.AD_FAIL, null);
        }
        MaxAdapter.rewardedAd = null;
    }

    @Override
    public void onAdHidden(MaxAd ad) {
        // The close event is sent while rewardedAd still holds the record, since this call and the
        // reads below use it.
        OverseaSdk.recordEvent("ad_close", 0,
                MaxAdapter.buildShowParams(ad, REWARD, ad.getAdUnitId(), MaxAdapter.rewardedAd.pullId));
        // coin defaults to 0 in AdRecord, and msg and code are null unless set before the close.
        JSONObject msg = new JSONObject();
        msg.put("coin", MaxAdapter.rewardedAd.coin);
        msg.put("msg", MaxAdapter.rewardedAd.msg);
        msg.put("code", MaxAdapter.rewardedAd.code);
        if (AdManager.resultListener != null) {
            AdManager.resultListener.finish(YcResultListener.CodeEnum.AD_SUCCESS, msg);
        }
        // Clearing comes last, after every read through the shared record.
        MaxAdapter.rewardedAd = null;
    }

    @Override
    public void onAdLoadFailed(String id, MaxError error) {
        Logger.logInfo(String.format("[not_fill] src=%s, ad_type=%s", "max", REWARD.name()));
        // The emitter is completed with no item, so the load stream sees a no-fill rather than an
        // error.
        if (emitter != null) emitter.onComplete();
    }

    @Override
    public void onAdLoaded(MaxAd ad) {
        // A fill from a blocked sub-network is logged, destroyed and never stored, so the slot
        // stays empty.
        if (AdManager.shouldBlock("max", MaxAdapter.sanitizeNetworkName(ad))) {
            Logger.logInfo(String.format("[fill but close] src=%s, src_sub=%s, ad_type=%s, bid=%s",
                    "max", MaxAdapter.sanitizeNetworkName(ad), ad.getFormat().getLabel(), ad.getRevenue()));
            rewardedAd.destroy();
            if (emitter != null) emitter.onComplete();
            return;
        }
        Logger.logInfo(String.format("[fill] src=%s, src_sub=%s, ad_type=%s, bid=%s",
                "max", MaxAdapter.sanitizeNetworkName(ad), ad.getFormat().getLabel(), ad.getRevenue()));
        // The stored record keeps this listener's MaxRewardedAd and pullId, plus the payload built
        // from the MaxAd.
        MaxAdapter.rewardedAd =
                new AdRecord(rewardedAd, "max", MaxAdapter.sanitizeNetworkName(ad),
                        REWARD.name().toLowerCase(), ad.getRevenue(), pullId,
                        MaxAdapter.buildLogPayload(ad, REWARD, pullId));
        // Completion comes after the store, so subscribers see the new record at once.
        if (emitter != null) emitter.onComplete();
    }

    @Override
    public void onRewardedVideoCompleted(MaxAd ad) {
        // Intentionally empty
    }

    @Override
    public void onRewardedVideoStarted(MaxAd ad) {
        // This is the show timestamp that all MAX formats share.
        MaxAdapter.lastShowTime = System.currentTimeMillis();
        OverseaSdk.recordEvent("ad_show", 0,
                MaxAdapter.buildShowParams(ad, REWARD, ad.getAdUnitId(), MaxAdapter.rewardedAd.pullId));
        // The record is taken now, so a close or a new load within the 3000 ms still reports this
        // ad's revenue.
        AdRecord record = MaxAdapter.rewardedAd;
        // The no-argument Handler runs the delayed report on the looper of the thread that
        // delivered this callback.
        new Handler().postDelayed(() -> AdManager.recordRevenue(record), 3000L);
    }

    @Override
    public void onUserRewarded(MaxAd ad, MaxReward reward) {
        // Intentionally empty
    }
}
