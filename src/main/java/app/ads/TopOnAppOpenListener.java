/*
 * Handles callbacks for one TopOn splash load and its show. On load it reads the splash held in
 * TopOnAdapter.splashAd, builds an AdRecord from the top ad info, and stores it in
 * TopOnAdapter.appOpenAd. Click, show and dismiss report events tagged with that record's pull id.
 * Dismiss also returns the result to AdManager.resultListener and empties the slot. Show, click
 * and dismiss therefore need appOpenAd to be filled.
 */
package app.ads;

import android.view.View;

import com.alibaba.fastjson.JSONObject;
import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.ATAdStatusInfo;
import com.anythink.core.api.AdError;
import com.anythink.splashad.api.ATSplashAd;
import com.anythink.splashad.api.ATSplashAdExtraInfo;
import com.anythink.splashad.api.ATSplashAdListener;
import com.garrimex.base.oversea.YcResultListener;
import com.garrimex.base.oversea.YcSdkOversea;

import app.attribution.Logger;
import app.attribution.NetworkIds;
import app.attribution.OverseaSdk;

import io.reactivex.Emitter;

import java.util.Map;

/**
 * Listener for one splash load, with the pull id that pullAd passes in. The emitter
 * is completed on load, load timeout or error, and a null emitter is tolerated.
 */
public final class TopOnAppOpenListener implements ATSplashAdListener {
    public final String pullId;
    public final Emitter emitter;

    public TopOnAppOpenListener(String pullId, Emitter emitter) {
        this.pullId = pullId;
        this.emitter = emitter;
    }

    @Override
    public void onAdLoaded(boolean b) {
        // Reads the splash from the static field that pullAd sets just before loadAd.
        ATSplashAd atSplashAd = TopOnAdapter.splashAd;
        ATAdStatusInfo adStatusInfo = atSplashAd.checkAdStatus();
        ATAdInfo adInfo = adStatusInfo.getATTopAdInfo();
        String srcSub = "";
        double bid = 0;
        // With no top ad info, no record is stored, the fill log shows an empty src_sub and bid 0,
        // and the emitter still completes.
        if (adInfo != null) {
            Map<String, String> networkNames = NetworkIds.networkNames;
            srcSub = networkNames.containsKey(adInfo.getNetworkFirmId() + "") ? networkNames.get(adInfo.getNetworkFirmId() + "") : "topon_" + adInfo.getNetworkFirmId();
            bid = adInfo.getEcpm() / 1000.0;
            // The ad type is stored lower-cased, and the log payload is built with the same pull
            // id.
            TopOnAdapter.appOpenAd = new AdRecord(atSplashAd, "topon", srcSub, YcSdkOversea.AD_TYPE.APPOPEN.name().toLowerCase(), bid, pullId, TopOnAdapter.buildLogPayload(adInfo, YcSdkOversea.AD_TYPE.APPOPEN, pullId));
        }
        Logger.logDebug(String.format("[fill] src=%s, src_sub=%s, ad_type=%s, bid=%s", "topon", srcSub, YcSdkOversea.AD_TYPE.APPOPEN.name(), bid));
        if (emitter != null) emitter.onComplete();
    }

    @Override
    public void onAdClick(ATAdInfo adInfo) {
        Map<String, String> networkNames = NetworkIds.networkNames;
        AdManager.recordClick(networkNames.containsKey(adInfo.getNetworkFirmId() + "") ? networkNames.get(adInfo.getNetworkFirmId() + "") : "topon_" + adInfo.getNetworkFirmId());
        // The pull id comes from the stored record, not from this listener's field.
        OverseaSdk.recordEvent("ad_click", 0, TopOnAdapter.buildShowParams(adInfo, YcSdkOversea.AD_TYPE.APPOPEN, adInfo.getTopOnPlacementId(), TopOnAdapter.appOpenAd.pullId));
    }

    @Override
    public void onAdShow(ATAdInfo adInfo) {
        // lastShowTime is set at show time, so "fs" in later click and close events measures time
        // since the ad was shown.
        TopOnAdapter.lastShowTime = System.currentTimeMillis();
        OverseaSdk.recordEvent("ad_show", 0, TopOnAdapter.buildShowParams(adInfo, YcSdkOversea.AD_TYPE.APPOPEN, adInfo.getTopOnPlacementId(), TopOnAdapter.appOpenAd.pullId));
    }

    @Override
    public void onAdDismiss(ATAdInfo atAdInfo, ATSplashAdExtraInfo atSplashAdExtraInfo) {
        // The close event and the result both read appOpenAd before it is emptied, so emptying the
        // slot must stay after them.
        OverseaSdk.recordEvent("ad_close", 0, TopOnAdapter.buildShowParams(atAdInfo, YcSdkOversea.AD_TYPE.APPOPEN, atAdInfo.getTopOnPlacementId(), TopOnAdapter.appOpenAd.pullId));
        JSONObject result = new JSONObject();
        result.put("coin", TopOnAdapter.appOpenAd.coin);
        result.put("msg", TopOnAdapter.appOpenAd.msg);
        result.put("code", TopOnAdapter.appOpenAd.code);
        // AdManager.resultListener must be set here, as it is called without a null check.
        AdManager.resultListener.finish(YcResultListener.CodeEnum.AD_SUCCESS, result);
        // Emptying the slot lets the next pullAd load a new splash.
        TopOnAdapter.appOpenAd = null;
        TopOnAdapter.adContainer.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onAdLoadTimeout() {
        Logger.logDebug(String.format("[load_timeout] src=%s, ad_type=%s", "topon", YcSdkOversea.AD_TYPE.APPOPEN.name()));
        if (emitter != null) emitter.onComplete();
    }

    @Override
    public void onNoAdError(AdError adError) {
        Logger.logDebug(String.format("[ad_error] src=%s, ad_type=%s, code=%s, msg=%s, code_sub=%s, msg_sub=%s", "topon", YcSdkOversea.AD_TYPE.APPOPEN.name(), adError.getCode(), adError.getDesc(), adError.getPlatformCode(), adError.getPlatformMSG()));
        // The error event uses this listener's own pull id, since no record exists for a failed
        // load.
        OverseaSdk.recordEvent("ad_error", 0, TopOnAdapter.buildErrorParams(pullId, YcSdkOversea.AD_TYPE.APPOPEN, adError));
        if (emitter != null) emitter.onComplete();
    }

}
