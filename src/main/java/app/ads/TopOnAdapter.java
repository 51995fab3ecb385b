/*
 * Loads TopOn ads of three types (app open as a splash ad, interstitial and rewarded video) into
 * static AdRecord slots, and builds the parameters its listeners pass to OverseaSdk events. init
 * sets up the SDK, a container view and the area code once. pullAd works out which networks
 * AdManager blocks and turns their names into firm ids through NetworkIds. It then returns an
 * Observable that filters those ids on the chosen ad unit, creates the SDK ad with a listener
 * carrying a fresh pull id, and starts the load. It completes at once if every network is blocked
 * or the slot is filled. The splash object is also kept in splashAd, because its listener reads it
 * from there.
 */
package app.ads;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.ATAreaCallback;
import com.anythink.core.api.ATSDK;
import com.anythink.core.api.AdError;
import com.anythink.interstitial.api.ATInterstitial;
import com.anythink.rewardvideo.api.ATRewardVideoAd;
import com.anythink.splashad.api.ATSplashAd;
import com.garrimex.base.oversea.YcSdkOversea;

import app.attribution.Logger;
import app.attribution.NetworkIds;
import app.attribution.OverseaSdk;
import app.attribution.Tracker;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class TopOnAdapter {
    /**
     * Set right after ATSDK.init, so later calls return at once.
     */
    public static boolean initialized = false;
    /**
     * Created in init with a generated view id; TopOnAppOpenListener hides it on dismiss.
     */
    static public RelativeLayout adContainer;
    static public long lastShowTime = 0;

    /**
     * Each name is checked against AdManager.shouldBlock on every pull; when all of them are
     * blocked, pullAd does not load.
     */
    public static final List<String> networkNames = Arrays.asList(
            "toponadx", "bigo", "inmobi", "mintegral", "vungle", "pangle", "yandex");
    /**
     * Firm ids filtered in the most recent pull, replaced by a new list on each pullAd call.
     */
    static public List<String> blockList = new ArrayList<>();

    /**
     * 国家区域
     */
    public static String areaCode = "";

    public static void init(Context context) {
        if (initialized) return;
        adContainer = new RelativeLayout(context);
        adContainer.setId(View.generateViewId());
        // App id and app key both come from the topon placement config.
        ATSDK.init(context, AdManager.buildPlacementConfig("topon").getString("app_id"), AdManager.buildPlacementConfig("topon").getString("app_key"));
        initialized = true;
        // Logs the device info that the SDK reports for test mode.
        ATSDK.testModeDeviceInfo(context, s -> Logger.logDebug("deviceInfo: " + s));
        // Stores the area code when the SDK returns it; on error areaCode keeps its previous
        // value, which is empty until a result arrives.
        ATSDK.getArea(new ATAreaCallback() {
            @Override
            public void onResultCallback(String s) {
                areaCode = s;
            }

            @Override
            public void onErrorCallback(String s) {

            }
        });
    }

    public static AdRecord appOpenAd, interstitialAd, rewardedAd;
    /**
     * Kept outside the AdRecord slots because TopOnAppOpenListener.onAdLoaded reads the splash
     * from here to build the record.
     */
    public static ATSplashAd splashAd;

    /**
     * Returns the slot for the type, or null for any other type or an empty slot.
     */
    public static AdRecord getAd(YcSdkOversea.AD_TYPE adType) {
        if (YcSdkOversea.AD_TYPE.APPOPEN.equals(adType)) {
            return appOpenAd;
        } else if (YcSdkOversea.AD_TYPE.INTER.equals(adType)) {
            return interstitialAd;
        } else if (YcSdkOversea.AD_TYPE.REWARD.equals(adType)) {
            return rewardedAd;
        }
        return null;
    }

    public static JSONObject buildShowParams(ATAdInfo adInfo, YcSdkOversea.AD_TYPE adType, String adUnit, String pullId) {
        final JSONObject params = new JSONObject();
        params.put("pull_id", pullId);
        params.put("src", "topon");
        params.put("ad_type", adType.name());
        params.put("placement_id", adUnit);
        params.put("bid_type", adInfo.getEcpmPrecision());
        // eCPM is divided by 1000 to give revenue per impression; for example, an eCPM of 2.5
        // gives a bid of 0.0025.
        params.put("bid", adInfo.getEcpm() / 1000.0);
        params.put("title", adInfo.getScenarioId());
        // This local map shadows the networkNames list field; it is keyed by firm ids written as
        // strings.
        Map<String, String> networkNames = NetworkIds.networkNames;
        // A firm id found in the map gives its name; an unknown one, say 42, gives topon_42.
        params.put("src_sub", networkNames.containsKey(adInfo.getNetworkFirmId() + "") ? networkNames.get(adInfo.getNetworkFirmId() + "") : "topon_" + adInfo.getNetworkFirmId());
        params.put("placement_id_sub", adInfo.getNetworkPlacementId());
        params.put("fs", lastShowTime != 0 ? System.currentTimeMillis() - lastShowTime : 0);
        return params;
    }

    /**
     * Error parameters carry the SDK code and description plus the underlying platform code and
     * message; adType is put in as the enum itself rather than its name.
     */
    public static JSONObject buildErrorParams(String pullId, YcSdkOversea.AD_TYPE adType, AdError adError) {
        final JSONObject params = new JSONObject();
        params.put("pull_id", pullId);
        params.put("src", "topon");
        params.put("ad_type", adType);
        params.put("src_code", adError.getCode());
        params.put("src_msg", adError.getDesc());
        params.put("src_sub_code", adError.getPlatformCode());
        params.put("src_sub_msg", adError.getPlatformMSG());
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
    public static String buildLogPayload(ATAdInfo adInfo, YcSdkOversea.AD_TYPE adType, String pullId) {
        final JSONObject params = new JSONObject();
        params.put("src", "topon");
        params.put("ad_type", adType.name());
        params.put("pull_id", pullId);
        params.put("ts", System.currentTimeMillis());
        params.put("user_id", OverseaSdk.getUserId());
        params.put("yc_id", OverseaSdk.deviceInfo.ycId);
        Map<String, String> networkNames = NetworkIds.networkNames;
        params.put("src_sub", networkNames.containsKey(adInfo.getNetworkFirmId() + "") ? networkNames.get(adInfo.getNetworkFirmId() + "") : "topon_" + adInfo.getNetworkFirmId());
        // Same src_sub and bid rules as buildShowParams; the JSON text is passed through
        // Tracker.encrypt and that result is returned.
        params.put("bid", adInfo.getEcpm() / 1000.0);
        return Tracker.encrypt(params.toJSONString());
    }

    // 加载广告，结果保存在静态字段中，加载结束后完成
    public static Observable<AdRecord> pullAd(YcSdkOversea.AD_TYPE adType, Activity activity) {
        final String pullId = UUID.randomUUID().toString();

        // blockList is static and made anew on every pull; this pull's task keeps its own list.
        // It holds the firm ids from NetworkIds.networkIds for each name that AdManager currently
        // blocks.
        List<String> blockList = TopOnAdapter.blockList = new ArrayList<>();
        // For each listed network name that AdManager blocks, its firm id from
        // NetworkIds.networkIds joins the list.
        for(String s : networkNames){
            if(AdManager.shouldBlock("topon", s)){
                blockList.add(NetworkIds.networkIds.get(s));
            }
        }

        // 所有广告源都被屏蔽时不再拉取
        if(blockList.size() == networkNames.size()) return Observable.create(ObservableEmitter::onComplete);

        // Counted only after the all-blocked check and before subscription, so an unsubscribed
        // Observable still counts as a load.
        AdManager.recordLoad("topon");

        Logger.logDebug(String.format("[pull] src=%s, ad_type=%s, black=%s", "topon", adType, JSONArray.toJSONString(blockList)));
        // Runs on subscription, on an IO thread; each branch loads only when its slot is empty and
        // otherwise completes at once.
        Observable<AdRecord> task = Observable.create(emitter -> {
            if (YcSdkOversea.AD_TYPE.APPOPEN.equals(adType)) {
                if (appOpenAd != null) {
                    emitter.onComplete();
                } else {
                    Context context = activity.getApplicationContext();
                    final JSONObject placementConfig = AdManager.buildPlacementConfig("topon");
                    String adUnit = placementConfig.getString("appopen");
                    // The filter is set on the ad unit only when some networks are blocked.
                    // blockList here is the list captured for this pull, not the static field,
                    // which a later pull may replace.
                    if (blockList.size() > 0) ATSDK.setFilterNetworkFirmIdList(adUnit, blockList);
                    // The static splashAd is assigned before loadAd so that the listener can read
                    // it when the load callback arrives.
                    splashAd = new ATSplashAd(context, adUnit, new TopOnAppOpenListener(pullId, emitter));
                    splashAd.loadAd();
                }
            } else if (YcSdkOversea.AD_TYPE.INTER.equals(adType)) {
                if (interstitialAd != null) {
                    emitter.onComplete();
                } else {
                    Context context = activity.getApplicationContext();
                    final JSONObject placementConfig = AdManager.buildPlacementConfig("topon");
                    String adUnit = placementConfig.getString("inter");
                    if (blockList.size() > 0) ATSDK.setFilterNetworkFirmIdList(adUnit, blockList);
                    // The listener keeps this instance so it can query its status after load.
                    ATInterstitial ad = new ATInterstitial(context, adUnit);
                    ad.setAdListener(new TopOnInterstitialListener(ad, pullId, emitter));
                    ad.load(context);
                }
            } else if (YcSdkOversea.AD_TYPE.REWARD.equals(adType)) {
                if (rewardedAd != null) {
                    emitter.onComplete();
                } else {
                    Context context = activity.getApplicationContext();
                    final JSONObject placementConfig = AdManager.buildPlacementConfig("topon");
                    String adUnit = placementConfig.getString("reward");
                    if (blockList.size() > 0) ATSDK.setFilterNetworkFirmIdList(adUnit, blockList);
                    // Rewarded video follows the same pattern with its own listener class.
                    ATRewardVideoAd ad = new ATRewardVideoAd(context, adUnit);
                    ad.setAdListener(new RewardVideoListener(ad, pullId, emitter));
                    ad.load(context);
                }
            } else {
                // Any other ad type completes without loading.
                emitter.onComplete();
            }
        });

        // If no terminal event comes within 30 seconds, the Observable errors with a
        // TimeoutException.
        task = task.timeout(30000L, TimeUnit.MILLISECONDS);

        return task.subscribeOn(Schedulers.io());
    }
}
