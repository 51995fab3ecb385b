/*
 * Loads and tracks AppLovin MAX app-open, interstitial and rewarded ads, keeping at most one
 * AdRecord per type in static slots. init starts the SDK once. pullAd returns an Observable that
 * does its work on an IO thread: it creates the SDK ad for the requested type and gives it a
 * listener with a fresh pull id. It completes at once instead when the source is blocked or that
 * type's slot is already filled. isReady checks a slot's SDK object. buildShowParams and
 * buildLogPayload turn a MaxAd into event parameters and a Tracker-encrypted log string, with fs
 * measured from lastShowTime.
 */
package app.ads;

import android.app.Activity;
import android.content.Context;

import com.alibaba.fastjson.JSONObject;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.ads.MaxAppOpenAd;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkSettings;
import com.garrimex.base.oversea.YcSdkOversea;

import app.attribution.Logger;
import app.attribution.OverseaSdk;
import app.attribution.Tracker;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.schedulers.Schedulers;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class MaxAdapter {

    /**
     * Set before the SDK reports completion, so repeat init calls return at once even while
     * initialization is still running; the completion callback sets it again.
     */
    public static boolean initialized = false;
    static public long lastShowTime = 0;

    static public final List<String> networkNames = Arrays.asList("applovin", "applovin_exchange", "fyber");

    /**
     * Empty until the initialization callback stores the country code from the SDK configuration.
     */
    public static String countryCode = "";

    public static void init(Context context) {
        if (initialized) return;
        // The max placement config supplies the app key here and the per-type ad unit ids in
        // pullAd.
        JSONObject p = AdManager.buildPlacementConfig("max");
        AppLovinSdk sdk = AppLovinSdk.getInstance(p.getString("app_key"), new AppLovinSdkSettings(context), context);
        sdk.setMediationProvider("max");
        // The user identifier is set on the keyed instance before initializeSdk is called.
        sdk.setUserIdentifier(OverseaSdk.deviceInfo.ycId);
        AppLovinSdk.initializeSdk(context, sdkConfiguration -> {
            initialized = true;
            countryCode = sdkConfiguration.getCountryCode();
        });
        initialized = true;
        AppLovinSdk.getInstance(context).getSettings().setVerboseLogging(true);
    }


    /**
     * One slot per ad type; a non-null slot makes pullAd skip loading that type. isReady casts
     * each slot's adObject to its SDK class, so the slots must hold a MaxAppOpenAd, a
     * MaxInterstitialAd and a MaxRewardedAd respectively.
     */
    public static AdRecord appOpenAd, interstitialAd, rewardedAd;

    /**
     * A null ad gives an empty string; otherwise the SDK network name is passed through
     * AdManager.sanitizeKey.
     */
    public static String sanitizeNetworkName(MaxAd ad) {
        return ad == null ? "" : AdManager.sanitizeKey(ad.getNetworkName());
    }

    /**
     * Ready only when the slot is filled and the SDK object itself reports ready; any other ad
     * type gives false.
     */
    public static boolean isReady(YcSdkOversea.AD_TYPE adType) {
        if (YcSdkOversea.AD_TYPE.APPOPEN.equals(adType)) {
            return appOpenAd != null && ((MaxAppOpenAd) appOpenAd.adObject).isReady();
        } else if (YcSdkOversea.AD_TYPE.INTER.equals(adType)) {
            return interstitialAd != null && ((MaxInterstitialAd) interstitialAd.adObject).isReady();
        } else if (YcSdkOversea.AD_TYPE.REWARD.equals(adType)) {
            return rewardedAd != null && ((MaxRewardedAd) rewardedAd.adObject).isReady();
        } else {
            return false;
        }
    }

    /**
     * Event params for show, click and close. "fs" is milliseconds since lastShowTime, or 0 before
     * any show time is recorded. For example, lastShowTime 1000 and now 4500 gives fs 3500. ad
     * must be non-null here.
     */
    public static JSONObject buildShowParams(MaxAd ad, YcSdkOversea.AD_TYPE adType, String adUnit, String pullId) {
        final JSONObject params = new JSONObject();
        params.put("pull_id", pullId);
        params.put("src", "max");
        params.put("ad_type", adType.name());
        params.put("placement_id", adUnit);
        // Revenue and its precision come straight from the MaxAd, with no scaling, unlike the eCPM
        // division used in TopOnAdapter.
        params.put("bid_type", ad.getRevenuePrecision());
        params.put("bid", ad.getRevenue());
        params.put("title", ad.getPlacement());
        params.put("src_sub", sanitizeNetworkName(ad));
        params.put("placement_id_sub", ad.getNetworkPlacement());
        params.put("fs", lastShowTime != 0 ? System.currentTimeMillis() - lastShowTime : 0);
        return params;
    }

    /**
     * 生成上报参数
     *
     * @param adInfo 广告信息
     * @param adType 广告类型
     * @param pullId 拉取id
     * @return 上报参数
     */
    public static String buildLogPayload(MaxAd adInfo, YcSdkOversea.AD_TYPE adType, String pullId) {
        final JSONObject params = new JSONObject();
        params.put("src", "max");
        params.put("src_sub", sanitizeNetworkName(adInfo));
        params.put("ad_type", adType.name());
        params.put("pull_id", pullId);
        params.put("ts", System.currentTimeMillis());
        // adInfo must be non-null: sanitizeNetworkName tolerates null, but getRevenue here does
        // not.
        params.put("bid", adInfo.getRevenue());
        params.put("user_id", OverseaSdk.getUserId());
        params.put("yc_id", OverseaSdk.deviceInfo.ycId);
        // The JSON text is passed through Tracker.encrypt, and that result is returned as the
        // payload.
        return Tracker.encrypt(params.toJSONString());
    }


    // 加载广告，结果保存在静态字段中，加载结束后完成
    public static Observable<AdRecord> pullAd(YcSdkOversea.AD_TYPE adType, Activity activity) {
        // A block on the whole max source (no network name given) yields an Observable that
        // completes at once, with no load counted.
        if (AdManager.shouldBlock("max", null)) return Observable.create(ObservableEmitter::onComplete);

        // One id per call, passed to the listener created for this load.
        final String pullId = UUID.randomUUID().toString();

        // Counted when pullAd is called, before any subscription, so an Observable that is never
        // subscribed still counts as a load.
        AdManager.recordLoad("max");

        // The body runs on subscription, on an IO thread because of subscribeOn below, and creates
        // the SDK ad only when the slot for the type is empty.
        Observable<AdRecord> task = Observable.create(emitter -> {
            Logger.logDebug(String.format("[pull] src=%s, ad_type=%s", "max", adType));
            Context context = activity.getApplicationContext();
            final JSONObject placementConfig = AdManager.buildPlacementConfig("max");
            AppLovinSdk sdk = AppLovinSdk.getInstance(placementConfig.getString("app_key"), new AppLovinSdkSettings(context), context);
            if (YcSdkOversea.AD_TYPE.APPOPEN.equals(adType)) {
                if (appOpenAd != null) {
                    emitter.onComplete();
                } else {
                    MaxAppOpenAd ad = new MaxAppOpenAd(AdManager.buildPlacementConfig("max").getString("appopen"), sdk);
                    ad.setListener(new AppOpenListener(ad, emitter, pullId));
                    ad.loadAd();
                }
            } else if (YcSdkOversea.AD_TYPE.INTER.equals(adType)) {
                if (interstitialAd != null) {
                    emitter.onComplete();
                } else {
                    MaxInterstitialAd ad = new MaxInterstitialAd(AdManager.buildPlacementConfig("max").getString("inter"), sdk, activity);
                    ad.setListener(new MaxInterstitialListener(ad, emitter, pullId));
                    ad.loadAd();
                }
            } else if (YcSdkOversea.AD_TYPE.REWARD.equals(adType)) {
                if (rewardedAd != null) {
                    emitter.onComplete();
                } else {
                    // Rewarded ads come from MaxRewardedAd.getInstance for the ad unit rather than
                    // from a constructor.
                    MaxRewardedAd ad = MaxRewardedAd.getInstance(AdManager.buildPlacementConfig("max").getString("reward"), sdk, activity);
                    ad.setListener(new MaxRewardedListener(ad, emitter, pullId));
                    ad.loadAd();
                }
            } else {
                // Types other than the three handled complete without loading.
                emitter.onComplete();
            }
        });

        // If the load neither completes nor errors within 30 seconds, the Observable errors with a
        // TimeoutException.
        task = task.timeout(30000L, TimeUnit.MILLISECONDS);

        return task.subscribeOn(Schedulers.io());
    }

}
