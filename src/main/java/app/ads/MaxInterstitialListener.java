/*
 * Follows one MAX interstitial from load to close. The listener holds the ad, an optional emitter
 * and its pull id. onAdLoaded either destroys a blocked fill or stores an AdRecord in
 * MaxAdapter.interstitialAd, completing the emitter in both cases and on load failure. The show,
 * click and close callbacks read that shared record. onAdDisplayed schedules a revenue report 3000
 * ms later. onAdHidden or onAdDisplayFailed sends the result to AdManager.resultListener and
 * resets the slot to null.
 */
package app.ads;

import android.os.Handler;

import com.alibaba.fastjson.JSONObject;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.garrimex.base.oversea.YcResultListener;
import static com.garrimex.base.oversea.YcSdkOversea.AD_TYPE.INTER;

import io.reactivex.Emitter;

import app.attribution.Logger;
import app.attribution.OverseaSdk;

/**
 * Handles MAX interstitial ad lifecycle events.
 */
public final class MaxInterstitialListener implements MaxAdListener {

    public final MaxInterstitialAd interstitialAd;
    public final Emitter emitter;
    public final String pullId;

    public MaxInterstitialListener(MaxInterstitialAd ad, Emitter e, String pullId) {
        this.interstitialAd = ad;
        this.emitter = e;
        this.pullId = pullId;
    }

    @Override
    public void onAdClicked(MaxAd ad) {
        // Clicks count under "max" for all MAX formats.
        AdManager.recordClick("max");
        // The pull id is read from the shared record, not from this listener's own field.
        OverseaSdk.recordEvent("ad_click", 0,
                MaxAdapter.buildShowParams(ad, INTER, ad.getAdUnitId(), MaxAdapter.interstitialAd.pullId));
    }

    @Override
    public void onAdDisplayFailed(MaxAd ad, MaxError error) {
        if (AdManager.resultListener != null) {
            AdManager.resultListener.finish(YcResultListener.CodeEnum.AD_FAIL, null);
        }
        // Emptying the slot means the failed ad is not kept for another show.
        MaxAdapter.interstitialAd = null;
    }

    @Override
    public void onAdDisplayed(MaxAd ad) {
        // Every MAX format writes this same field.
        MaxAdapter.lastShowTime = System.currentTimeMillis();
        OverseaSdk.recordEvent("ad_show", 0,
                MaxAdapter.buildShowParams(ad, INTER, ad.getAdUnitId(), MaxAdapter.interstitialAd.pullId));
        // The record is taken now, so a close or a new load within the 3000 ms still reports this
        // ad's revenue.
        AdRecord record = MaxAdapter.interstitialAd;
        // The no-argument Handler posts to the looper of the thread that delivered this callback.
        new Handler().postDelayed(() -> AdManager.recordRevenue(record), 3000L);
    }

    @Override
    public void onAdHidden(MaxAd ad) {
        OverseaSdk.recordEvent("ad_close", 0,
                MaxAdapter.buildShowParams(ad, INTER, ad.getAdUnitId(), MaxAdapter.interstitialAd.pullId));
        // The result holds coin, msg and code from the record: coin is 0 unless changed, and msg
        // and code start as null.
        JSONObject msg = new JSONObject();
        msg.put("coin", MaxAdapter.interstitialAd.coin);
        msg.put("msg", MaxAdapter.interstitialAd.msg);
        msg.put("code", MaxAdapter.interstitialAd.code);
        if (AdManager.resultListener != null) {
            AdManager.resultListener.finish(YcResultListener.CodeEnum.AD_SUCCESS, msg);
        }
        // The slot is cleared last, after every read above that goes through it.
        MaxAdapter.interstitialAd = null;
    }

    @Override
    public void onAdLoadFailed(String id, MaxError error) {
        Logger.logInfo(String.format("[not_fill] src=%s, ad_type=%s", "max", INTER.name()));
        // Completing with no item marks a MAX no-fill for the waiting load stream.
        if (emitter != null) emitter.onComplete();
    }

    @Override
    public void onAdLoaded(MaxAd ad) {
        // The same sanitized sub-network name is passed to shouldBlock and logged. A blocked fill
        // is destroyed instead of stored.
        if (AdManager.shouldBlock("max", MaxAdapter.sanitizeNetworkName(ad))) {
            Logger.logInfo(String.format("[fill but close] src=%s, src_sub=%s, ad_type=%s, bid=%s",
                    "max", MaxAdapter.sanitizeNetworkName(ad), ad.getFormat().getLabel(), ad.getRevenue()));
            interstitialAd.destroy();
            if (emitter != null) emitter.onComplete();
            return;
        }
        Logger.logInfo(String.format("[fill] src=%s, src_sub=%s, ad_type=%s, bid=%s",
                "max", MaxAdapter.sanitizeNetworkName(ad), ad.getFormat().getLabel(), ad.getRevenue()));
        // The record wraps the MaxInterstitialAd held by this listener together with the pull id
        // it was created with.
        MaxAdapter.interstitialAd =
                new AdRecord(interstitialAd, "max", MaxAdapter.sanitizeNetworkName(ad),
                        INTER.name().toLowerCase(), ad.getRevenue(), pullId,
                        MaxAdapter.buildLogPayload(ad, INTER, pullId));
        // Completion comes after the store, so subscribers that react to it see the new record.
        if (emitter != null) emitter.onComplete();
    }
}
