/*
 * Tracks one MAX app-open ad from load to close. A listener is built with the ad, an optional Rx
 * emitter and a pull id. onAdLoaded either destroys a blocked fill or stores an AdRecord in the
 * shared MaxAdapter.appOpenAd slot, and both load outcomes complete the emitter so the waiting
 * load stream ends. The show, click and close callbacks read that shared record for its pull id
 * and result fields, so it must be in place before any of them runs. Close and display failure set
 * it back to null.
 */
package app.ads;

import com.alibaba.fastjson.JSONObject;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAppOpenAd;
import com.garrimex.base.oversea.YcResultListener;
import static com.garrimex.base.oversea.YcSdkOversea.AD_TYPE.APPOPEN;

import io.reactivex.Emitter;

import app.attribution.Logger;
import app.attribution.OverseaSdk;

/**
 * Handles MAX AppOpen ad lifecycle events.
 */
public final class AppOpenListener implements MaxAdListener {

    public final MaxAppOpenAd appOpenAd;
    public final Emitter emitter;
    public final String pullId;

    /**
     * The emitter may be null; every use below checks for that first.
     */
    public AppOpenListener(MaxAppOpenAd ad, Emitter e, String pullId) {
        this.appOpenAd = ad;
        this.emitter = e;
        this.pullId = pullId;
    }

    @Override
    public void onAdClicked(MaxAd ad) {
        // The pull id comes from the shared record, not from this listener's own pullId field.
        AdManager.recordClick("max");
        OverseaSdk.recordEvent("ad_click", 0,
                MaxAdapter.buildShowParams(ad, APPOPEN, ad.getAdUnitId(), MaxAdapter.appOpenAd.pullId));
    }

    @Override
    public void onAdDisplayFailed(MaxAd ad, MaxError error) {
        AdManager.resultListener.finish(YcResultListener.CodeEnum.AD_FAIL, null);
        // Emptying the slot leaves room for the next loaded app-open ad.
        MaxAdapter.appOpenAd = null;
    }

    @Override
    public void onAdDisplayed(MaxAd ad) {
        // MAX's last-show time is shared by all formats, so any MAX show overwrites it.
        MaxAdapter.lastShowTime = System.currentTimeMillis();
        OverseaSdk.recordEvent("ad_show", 0,
                MaxAdapter.buildShowParams(ad, APPOPEN, ad.getAdUnitId(), MaxAdapter.appOpenAd.pullId));
    }

    @Override
    public void onAdHidden(MaxAd ad) {
        OverseaSdk.recordEvent("ad_close", 0,
                MaxAdapter.buildShowParams(ad, APPOPEN, ad.getAdUnitId(), MaxAdapter.appOpenAd.pullId));
        // coin starts at 0 in AdRecord, while msg and code stay null unless something sets them
        // before the close.
        JSONObject msg = new JSONObject();
        msg.put("coin", MaxAdapter.appOpenAd.coin);
        msg.put("msg", MaxAdapter.appOpenAd.msg);
        msg.put("code", MaxAdapter.appOpenAd.code);
        if (AdManager.resultListener != null) {
            AdManager.resultListener.finish(YcResultListener.CodeEnum.AD_SUCCESS, msg);
        }
        // The slot is cleared only after the reads above, which all go through it.
        MaxAdapter.appOpenAd = null;
    }

    @Override
    public void onAdLoadFailed(String id, MaxError error) {
        Logger.logInfo(String.format("[not_fill] src=%s, ad_type=%s", "max", APPOPEN.name()));
        // Completing without an item tells the load stream that this source had no fill.
        if (emitter != null) emitter.onComplete();
    }

    @Override
    public void onAdLoaded(MaxAd ad) {
        // The sub-network filter runs before anything is stored, so a blocked fill is destroyed
        // and never reaches the shared slot.
        if (AdManager.shouldBlock("max", MaxAdapter.sanitizeNetworkName(ad))) {
            Logger.logInfo(String.format("[fill but close] src=%s, src_sub=%s, ad_type=%s, bid=%s",
                    "max", MaxAdapter.sanitizeNetworkName(ad), ad.getFormat().getLabel(), ad.getRevenue()));
            appOpenAd.destroy();
            if (emitter != null) emitter.onComplete();
            return;
        }
        Logger.logInfo(String.format("[fill] src=%s, src_sub=%s, ad_type=%s, bid=%s",
                "max", MaxAdapter.sanitizeNetworkName(ad), ad.getFormat().getLabel(), ad.getRevenue()));
        // The record wraps the MaxAppOpenAd held by this listener, not the MaxAd passed to the
        // callback.
        MaxAdapter.appOpenAd =
                new AdRecord(appOpenAd, "max", MaxAdapter.sanitizeNetworkName(ad),
                        APPOPEN.name().toLowerCase(), ad.getRevenue(), pullId,
                        MaxAdapter.buildLogPayload(ad, APPOPEN, pullId));
        // Completion comes after the store, so anyone reacting to the end of the stream already
        // sees the record.
        if (emitter != null) emitter.onComplete();
    }
}
