/*
 * Handles callbacks for one TopOn interstitial load and its show. A successful load reads the top
 * ad info from the held ATInterstitial into TopOnAdapter.interstitialAd. Show stamps lastShowTime,
 * reports the event and schedules revenue. Close reports success to AdManager.resultListener and a
 * video error reports failure; each then empties the slot. Click, show and close take their pull
 * id from the stored record, so they need it filled.
 */
package app.ads;

import android.os.Handler;

import com.alibaba.fastjson.JSONObject;
import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.ATAdStatusInfo;
import com.anythink.core.api.AdError;
import com.anythink.interstitial.api.ATInterstitial;
import com.anythink.interstitial.api.ATInterstitialListener;
import com.garrimex.base.oversea.YcResultListener;
import com.garrimex.base.oversea.YcSdkOversea;

import app.attribution.Logger;
import app.attribution.NetworkIds;
import app.attribution.OverseaSdk;

import io.reactivex.Emitter;

import java.util.Map;

/**
 * Listener for one interstitial load, with the pull id from pullAd. Load callbacks complete the
 * emitter, and a null emitter is tolerated.
 */
public final class TopOnInterstitialListener implements ATInterstitialListener {

    /**
     * The instance whose status is read after load, and which becomes the record's ad object.
     */
    public final ATInterstitial interstitial;
    public final String pullId;
    public final Emitter emitter;

    public TopOnInterstitialListener(ATInterstitial interstitial, String pullId, Emitter emitter) {
        this.interstitial = interstitial;
        this.pullId = pullId;
        this.emitter = emitter;
    }

    @Override
    public void onInterstitialAdLoaded() {
        ATAdStatusInfo adStatusInfo = interstitial.checkAdStatus();
        ATAdInfo adInfo = adStatusInfo.getATTopAdInfo();
        String srcSub = "";
        double bid = 0;
        // Without top ad info nothing is stored, yet the emitter still completes, so pullAd ends
        // without a record.
        if (adInfo != null) {
            Map<String, String> networkNames = NetworkIds.networkNames;
            srcSub = networkNames.containsKey(adInfo.getNetworkFirmId() + "") ? networkNames.get(adInfo.getNetworkFirmId() + "") : "topon_" + adInfo.getNetworkFirmId();
            bid = adInfo.getEcpm() / 1000.0;
            // The ad type is stored lower-cased, and the log payload uses the same pull id.
            TopOnAdapter.interstitialAd = new AdRecord(this.interstitial, "topon", srcSub, YcSdkOversea.AD_TYPE.INTER.name().toLowerCase(), bid, pullId, TopOnAdapter.buildLogPayload(adInfo, YcSdkOversea.AD_TYPE.INTER, pullId));
        }
        Logger.logDebug(String.format("[fill] src=%s, src_sub=%s, ad_type=%s, bid=%s", "topon", srcSub, YcSdkOversea.AD_TYPE.INTER.name(), bid));
        if (emitter != null) emitter.onComplete();
    }

    @Override
    public void onInterstitialAdLoadFail(AdError adError) {
        // A failed load is only logged; no ad_error event is sent, unlike a video error.
        Logger.logDebug(String.format("[not_fill] src=%s, ad_type=%s", "topon", YcSdkOversea.AD_TYPE.INTER.name()));
        if (emitter != null) emitter.onComplete();
    }

    @Override
    public void onInterstitialAdClicked(ATAdInfo adInfo) {
        Map<String, String> networkNames = NetworkIds.networkNames;
        AdManager.recordClick(networkNames.containsKey(adInfo.getNetworkFirmId() + "") ? networkNames.get(adInfo.getNetworkFirmId() + "") : "topon_" + adInfo.getNetworkFirmId());
        // The pull id comes from the stored record rather than from this listener.
        OverseaSdk.recordEvent("ad_click", 0, TopOnAdapter.buildShowParams(adInfo, YcSdkOversea.AD_TYPE.INTER, adInfo.getTopOnPlacementId(), TopOnAdapter.interstitialAd.pullId));
    }

    @Override
    public void onInterstitialAdShow(ATAdInfo adInfo) {
        TopOnAdapter.lastShowTime = System.currentTimeMillis();
        OverseaSdk.recordEvent("ad_show", 0, TopOnAdapter.buildShowParams(adInfo, YcSdkOversea.AD_TYPE.INTER, adInfo.getTopOnPlacementId(), TopOnAdapter.interstitialAd.pullId));
        // Revenue is recorded 3 seconds after show, for the record taken at show time, so a close
        // before then still reports it. new Handler() needs a Looper on the calling thread.
        AdRecord record = TopOnAdapter.interstitialAd;
        new Handler().postDelayed(() -> AdManager.recordRevenue(record), 3000);
    }

    @Override
    public void onInterstitialAdClose(ATAdInfo atAdInfo) {
        // A video error has already answered AD_FAIL and cleared the ad, so its close adds nothing.
        if (TopOnAdapter.interstitialAd == null) return;
        // The close event and the result read the record before the slot is emptied at the end.
        OverseaSdk.recordEvent("ad_close", 0, TopOnAdapter.buildShowParams(atAdInfo, YcSdkOversea.AD_TYPE.INTER, atAdInfo.getTopOnPlacementId(), TopOnAdapter.interstitialAd.pullId));
        JSONObject result = new JSONObject();
        result.put("coin", TopOnAdapter.interstitialAd.coin);
        result.put("msg", TopOnAdapter.interstitialAd.msg);
        result.put("code", TopOnAdapter.interstitialAd.code);
        // Unlike the app-open listener, this skips the call when resultListener is missing.
        if (AdManager.resultListener != null) AdManager.resultListener.finish(YcResultListener.CodeEnum.AD_SUCCESS, result);
        TopOnAdapter.interstitialAd = null;
    }

    /**
     * Video start and end take no action; only show, close and video error drive reporting.
     */
    @Override
    public void onInterstitialAdVideoStart(ATAdInfo adInfo) {

    }

    @Override
    public void onInterstitialAdVideoEnd(ATAdInfo adInfo) {

    }

    @Override
    public void onInterstitialAdVideoError(AdError adError) {
        Logger.logDebug(String.format("[ad_error] src=%s, ad_type=%s, code=%s, msg=%s, code_sub=%s, msg_sub=%s", "topon", YcSdkOversea.AD_TYPE.INTER.name(), adError.getCode(), adError.getDesc(), adError.getPlatformCode(), adError.getPlatformMSG()));
        // The error event uses this listener's own pull id.
        OverseaSdk.recordEvent("ad_error", 0, TopOnAdapter.buildErrorParams(pullId, YcSdkOversea.AD_TYPE.INTER, adError));
        // AD_FAIL is sent with no result object.
        if (AdManager.resultListener != null) AdManager.resultListener.finish(YcResultListener.CodeEnum.AD_FAIL, null);
        // Emptying the slot makes the later close return early and lets the next pullAd load
        // again.
        TopOnAdapter.interstitialAd = null;
    }

}
