/*
 * Turns a rewarded-video ad's load, play, click, failure and close callbacks into log lines,
 * tracking events and the final answer to AdManager's result listener. A successful load stores an
 * AdRecord in the static TopOnAdapter.rewardedAd slot. Play start, click and close then read the
 * pull id from that slot, and a close or play failure clears it, so those callbacks rely on a load
 * having succeeded first. The emitter is completed on both fill and no-fill, so whatever waits on
 * it resumes either way.
 */
package app.ads;

import app.attribution.Logger;
import app.attribution.NetworkIds;
import app.attribution.OverseaSdk;

import android.os.Handler;

import com.alibaba.fastjson.JSONObject;
import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.AdError;
import com.anythink.rewardvideo.api.ATRewardVideoAd;
import com.anythink.rewardvideo.api.ATRewardVideoListener;
import com.garrimex.base.oversea.YcResultListener;
import com.garrimex.base.oversea.YcSdkOversea;

import io.reactivex.Emitter;

import java.util.Map;

public final class RewardVideoListener implements ATRewardVideoListener {

    /**
     * May be null. Only onComplete is ever sent, never onError, so a subscriber cannot tell fill
     * from no-fill from the stream alone.
     */
    public final Emitter emitter;
    /**
     * Identifier of this load request. It is copied into the stored AdRecord and is also sent with
     * play-failure events.
     */
    public final String pullId;
    public final ATRewardVideoAd rewardAd;

    public RewardVideoListener(ATRewardVideoAd rewardAd, String pullId, Emitter emitter) {
        this.rewardAd = rewardAd;
        this.pullId = pullId;
        this.emitter = emitter;
    }

    @Override
    public void onRewardedVideoAdLoaded() {
        String srcSub = "";
        double bid = 0.0;
        // Describes the top-ranked cached ad. When it is null no record is stored, but the fill
        // line is still logged with an empty src_sub and a bid of 0, and the emitter still
        // completes.
        ATAdInfo adInfo = rewardAd.checkAdStatus().getATTopAdInfo();
        if (adInfo != null) {
            Map<String, String> networkNames = NetworkIds.networkNames;
            // Network firm ids are looked up as strings in NetworkIds.networkNames. An unknown id
            // such as 99 becomes "topon_99".
            if (networkNames.containsKey(adInfo.getNetworkFirmId() + "")) {
                srcSub = networkNames.get(adInfo.getNetworkFirmId() + "");
            } else {
                srcSub = "topon_" + adInfo.getNetworkFirmId();
            }
            // eCPM is a price per thousand impressions, so dividing by 1000 gives the value of one
            // impression: an eCPM of 12.5 gives a bid of 0.0125.
            bid = adInfo.getEcpm() / 1000.0;
            // Overwrites any earlier record in the shared slot, so only the most recently loaded
            // rewarded ad is tracked.
            TopOnAdapter.rewardedAd = new AdRecord(rewardAd, "topon", srcSub, YcSdkOversea.AD_TYPE.REWARD.name().toLowerCase(), bid, pullId, TopOnAdapter.buildLogPayload(adInfo, YcSdkOversea.AD_TYPE.REWARD, pullId));
        }
        Logger.logInfo(String.format("[fill] src=%s, src_sub=%s, ad_type=%s, bid=%s", "topon", srcSub, YcSdkOversea.AD_TYPE.REWARD.name(), bid));
        if (emitter != null) {
            emitter.onComplete();
        }
    }

    @Override
    public void onRewardedVideoAdFailed(AdError adError) {
        Logger.logInfo(String.format("[not_fill] src=%s, ad_type=%s", "topon", YcSdkOversea.AD_TYPE.REWARD.name()));
        if (emitter != null) {
            emitter.onComplete();
        }
    }

    @Override
    public void onRewardedVideoAdPlayStart(ATAdInfo adInfo) {
        TopOnAdapter.lastShowTime = System.currentTimeMillis();
        // Requires TopOnAdapter.rewardedAd to be non-null, because the pull id is read from the
        // shared slot, not from this listener's field.
        OverseaSdk.recordEvent("ad_show", 0, TopOnAdapter.buildShowParams(adInfo, YcSdkOversea.AD_TYPE.REWARD, adInfo.getTopOnPlacementId(), TopOnAdapter.rewardedAd.pullId));
        // Revenue is recorded 3 seconds after play start, against the record the static slot held
        // at play start. new Handler() binds to the calling thread's Looper, so this callback must
        // run on a thread that has one.
        AdRecord record = TopOnAdapter.rewardedAd;
        new Handler().postDelayed(() -> AdManager.recordRevenue(record), 3000);
    }

    @Override
    public void onRewardedVideoAdPlayClicked(ATAdInfo adInfo) {
        String srcSub = "";
        Map<String, String> networkNames = NetworkIds.networkNames;
        // Uses the same id-to-name mapping as onRewardedVideoAdLoaded, so clicks are counted under
        // the same src_sub that the fill log used.
        if (networkNames.containsKey(adInfo.getNetworkFirmId() + "")) {
            srcSub = networkNames.get(adInfo.getNetworkFirmId() + "");
        } else {
            srcSub = "topon_" + adInfo.getNetworkFirmId();
        }
        AdManager.recordClick(srcSub);
        OverseaSdk.recordEvent("ad_click", 0, TopOnAdapter.buildShowParams(adInfo, YcSdkOversea.AD_TYPE.REWARD, adInfo.getTopOnPlacementId(), TopOnAdapter.rewardedAd.pullId));
    }

    @Override
    public void onRewardedVideoAdPlayEnd(ATAdInfo adInfo) {
    }

    @Override
    public void onRewardedVideoAdPlayFailed(AdError adError, ATAdInfo adInfo) {
        // Logs both the mediation-level code and message and the underlying network's own code and
        // message.
        Logger.logInfo(String.format("[ad_error] src=%s, ad_type=%s, code=%s, msg=%s, code_sub=%s, msg_sub=%s", "topon", YcSdkOversea.AD_TYPE.REWARD.name(), adError.getCode(), adError.getDesc(), adError.getPlatformCode(), adError.getPlatformMSG()));
        OverseaSdk.recordEvent("ad_error", 0, TopOnAdapter.buildErrorParams(pullId, YcSdkOversea.AD_TYPE.REWARD, adError));
        if (AdManager.resultListener != null) {
            // The failure is answered here, so the later close callback only needs to check the
            // cleared slot.
            AdManager.resultListener.finish(YcResultListener.CodeEnum.AD_FAIL, null);
        }
        TopOnAdapter.rewardedAd = null;
    }

    @Override
    public void onRewardedVideoAdClosed(ATAdInfo adInfo) {
        // A play failure has already answered AD_FAIL and cleared the record, so its close adds
        // nothing.
        if (TopOnAdapter.rewardedAd == null) return;
        OverseaSdk.recordEvent("ad_close", 0, TopOnAdapter.buildShowParams(adInfo, YcSdkOversea.AD_TYPE.REWARD, adInfo.getTopOnPlacementId(), TopOnAdapter.rewardedAd.pullId));
        JSONObject json = new JSONObject();
        // The success payload is built from the coin, msg and code held on the stored record at
        // close time.
        json.put("coin", TopOnAdapter.rewardedAd.coin);
        json.put("msg", TopOnAdapter.rewardedAd.msg);
        json.put("code", TopOnAdapter.rewardedAd.code);
        if (AdManager.resultListener != null) {
            AdManager.resultListener.finish(YcResultListener.CodeEnum.AD_SUCCESS, json);
        }
        // Clearing the slot makes any further close callback for this ad return early instead of
        // answering twice.
        TopOnAdapter.rewardedAd = null;
    }

    @Override
    public void onReward(ATAdInfo adInfo) {
    }
}
