/*
 * Coordinates ads from three networks, reached through MaxAdapter, TopOnAdapter and IronAdManager,
 * for app-open, interstitial and rewarded slots. It loads the networks in parallel, asks each
 * whether an ad is ready, and shows the ready record with the highest revenue. Daily show, load
 * and click counts are kept in Tracker preferences under date-prefixed keys. isCapped and
 * shouldBlock compare those counts with limits from remoteConfig and collect each reason in
 * blockReasons. State is static and shared: the five-argument loadAndShow stores placement and
 * resultListener, and showAd and load callbacks read them later. recordRevenue accumulates revenue
 * and reports it, and applyLoadResult applies the reply's pause windows and coin.
 */
package app.ads;

import android.app.Activity;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.alibaba.fastjson.JSONObject;
import com.anythink.interstitial.api.ATInterstitial;
import com.anythink.rewardvideo.api.ATRewardVideoAd;
import com.anythink.splashad.api.ATSplashAd;
import com.applovin.mediation.ads.MaxAppOpenAd;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.ironsource.mediationsdk.IronSource;
import com.garrimex.base.oversea.YcResultListener;
import com.garrimex.base.oversea.YcSdkOversea;

import app.attribution.LoadingDialog;
import app.attribution.Logger;
import app.attribution.OverseaSdk;
import app.attribution.Tracker;
import app.config2.LoginInfo;
import app.config2.RevenueRecord;
import app.report.AdReporter;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static com.garrimex.base.oversea.YcResultListener.CodeEnum.AD_FAILS;
import static com.garrimex.base.oversea.YcResultListener.CodeEnum.AD_NOT_FILL;
import static com.garrimex.base.oversea.YcResultListener.CodeEnum.AD_SUCCESS;
import static com.garrimex.base.oversea.YcResultListener.CodeEnum.LOGIN_EXPIRED;
import static com.garrimex.base.oversea.YcResultListener.CodeEnum.SUCCESS;
import static com.garrimex.base.oversea.YcSdkOversea.AD_TYPE.INTER;
import static com.garrimex.base.oversea.YcSdkOversea.AD_TYPE.REWARD;

public class AdManager {

    /**
     * 加载中的广告
     */
    public static Map<YcSdkOversea.AD_TYPE, Boolean> loadingMap = new HashMap<>();

    /**
     * 允许的广告源
     */
    public static List<String> allowedSources = new ArrayList<>();

    /**
     * 广告加载完成，结束轮询
     */
    public static boolean loadFinished = false;

    /**
     * 轮询次数
     */
    public static int retryCount = 0;

    /**
     * 最后一次展示广告时间
     */
    public static long lastShowTime = 0;

    /**
     * 广告限制的原因
     */
    public static Set<String> blockReasons = new HashSet<>();

    /**
     * 广告加载失败次数
     */
    public static int failCount = 0;

    /**
     * 是否通知过广告加载失败
     */
    public static boolean failNotified = false;

    /**
     * 各广告源的配置
     */
    public static JSONObject remoteConfig;

    /**
     * 上层传入的广告位
     */
    public static String placement;

    /**
     * 上层传入的广告回调
     */
    public static YcResultListener resultListener;

    /**
     * 设置广告加载完成标识
     */
    public static boolean setLoadFinished(boolean finished) {
        // loadFinished only tells the last load's state; each load in loadAd keeps its own flag.
        return loadFinished = finished;
    }

    /**
     * 根据策略和优先级获取最优的广告
     *
     * @param adType        广告位置
     * @return AdRecord     最优的广告
     */
    public static AdRecord selectBestAd(YcSdkOversea.AD_TYPE adType) {
        // Each network keeps one cached record per ad type. Any of these may stay null when that
        // network holds nothing for the type.
        AdRecord max = null;
        AdRecord topOn = null;
        AdRecord iron = null;

        // A type outside the three known ones leaves max null, so only TopOn can supply a record
        // for it.
        if (YcSdkOversea.AD_TYPE.APPOPEN.equals(adType)) {
            max = MaxAdapter.appOpenAd;
        } else if (YcSdkOversea.AD_TYPE.INTER.equals(adType)) {
            max = MaxAdapter.interstitialAd;
        } else if (YcSdkOversea.AD_TYPE.REWARD.equals(adType)) {
            max = MaxAdapter.rewardedAd;
        }
        topOn = TopOnAdapter.getAd(adType);
        // The Iron side has no app-open slot, so iron stays null for APPOPEN.
        if (!YcSdkOversea.AD_TYPE.APPOPEN.equals(adType)) {
            if (YcSdkOversea.AD_TYPE.INTER.equals(adType)) {
                iron = IronAdManager.interstitialRecord;
            } else if (YcSdkOversea.AD_TYPE.REWARD.equals(adType)) {
                iron = IronAdManager.rewardedRecord;
            }
        }

        // Max is taken only if its revenue is not negative, and iron and topOn must then reach the
        // running best. Because each test uses >=, a tie goes to the later candidate, so TopOn
        // beats Iron and Iron beats Max. Example: max 0.5, iron 0.5, topOn 0.3 gives iron. When no
        // record reaches zero, the result is null. Readiness is not checked here; callers use
        // isAdReady first.
        double bestRevenue = 0d;
        AdRecord bestRecord = null;
        if (max != null && max.revenue >= 0) {
            bestRevenue = max.revenue;
            bestRecord = max;
        }
        if (iron != null && iron.revenue >= bestRevenue) {
            bestRevenue = iron.revenue;
            bestRecord = iron;
        }
        if (topOn != null && topOn.revenue >= bestRevenue) {
            bestRevenue = topOn.revenue;
            bestRecord = topOn;
        }

        return bestRecord;
    }

    /**
     * 广告是否准备好
     *
     * @param adType AD_TYPE
     */
    public static boolean isAdReady(YcSdkOversea.AD_TYPE adType) {
        boolean topOnReady = false;

        // Max is asked first and short-circuits. TopOn is then asked through its SDK object, and
        // Iron only when TopOn is not ready.
        if (MaxAdapter.isReady(adType)) {
            return true;
        }

        if (YcSdkOversea.AD_TYPE.APPOPEN.equals(adType)) {
            // adObject is cast to the SDK class for the slot's type, so each TopOn slot must hold
            // that kind of object or the cast throws.
            topOnReady = TopOnAdapter.appOpenAd != null &&
                    ((ATSplashAd) TopOnAdapter.appOpenAd.adObject).isAdReady();
        } else if (YcSdkOversea.AD_TYPE.INTER.equals(adType)) {
            topOnReady = TopOnAdapter.interstitialAd != null && ((ATInterstitial) TopOnAdapter.interstitialAd.adObject).isAdReady();
        } else if (YcSdkOversea.AD_TYPE.REWARD.equals(adType)) {
            topOnReady = TopOnAdapter.rewardedAd != null &&
                    ((ATRewardVideoAd) TopOnAdapter.rewardedAd.adObject).isAdReady();
        }

        return topOnReady || IronAdManager.isReady(adType);
    }

    /**
     * 广告点击
     *
     * @param saveKey 广告保存唯一key
     */
    public static void recordClick(String saveKey) {
        // The current date is part of the key, so a new day starts a fresh count from zero.
        String clickKey = Tracker.currentDate() + "_click_" + saveKey;
        Tracker.putInt(clickKey, Tracker.prefs.getInt(clickKey, 0) + 1);
    }

    /**
     * 组装广告参数
     *
     * @param p 广告源
     * @return JSONObject
     */
    public static JSONObject buildPlacementConfig(String p) {
        // Defaults come from app metadata for the three named sources. Any other name yields an
        // empty object unless remote config supplies entries for it.
        JSONObject adm = new JSONObject();
        if ("max".equals(p)) {
            adm.put("app_key", OverseaSdk.getMetaData("applovin.sdk.key"));
            adm.put("inter", OverseaSdk.getMetaData("max.inter"));
            adm.put("reward", OverseaSdk.getMetaData("max.reward"));
            adm.put("appopen", OverseaSdk.getMetaData("max.appopen"));
        } else if ("topon".equals(p)) {
            adm.put("app_key", OverseaSdk.getMetaData("topon.app_key"));
            adm.put("app_id", OverseaSdk.getMetaData("topon.app_id"));
            adm.put("inter", OverseaSdk.getMetaData("topon.inter"));
            adm.put("reward", OverseaSdk.getMetaData("topon.reward"));
            adm.put("appopen", OverseaSdk.getMetaData("topon.appopen"));
        } else if ("iron".equals(p)) {
            adm.put("app_key", OverseaSdk.getMetaData("ironsource.app_key"));
        }

        // Remote entries override defaults key by key and can add new keys. Every value is stored
        // as a string.
        if (remoteConfig != null && remoteConfig.containsKey(p)) {
            JSONObject remoteAdm = remoteConfig.getJSONObject(p);
            for (String key : remoteAdm.keySet()) {
                adm.put(key, remoteAdm.getString(key));
            }
        }
        return adm;
    }

    /**
     * 获取广告展示次数
     * 1.按天区分
     *
     * @param saveKey 广告保存唯一key
     * @return int
     */
    public static int getShowCount(String saveKey) {
        String showKey = Tracker.currentDate() + "_show_" + saveKey;
        // A key with no count today reads as 0.
        return Tracker.prefs.getInt(showKey, 0);
    }

    /**
     * 广告是否已到达展示次数
     *
     * @param saveKey 广告保存唯一key
     * @return boolean
     */
    public static boolean isCapped(String saveKey) {
        // 暂停
        String pauseKey = "pause:" + saveKey;
        // The stored pause is an absolute epoch-millisecond deadline written by applyLoadResult. A
        // value of 0 or a time already past means no pause.
        long pause = Tracker.prefs.getLong(pauseKey, 0);
        if (pause > 0 && System.currentTimeMillis() < pause) {
            Logger.logInfo("[close] pause " + saveKey);
            blockReasons.add("pause:" + saveKey);
            return true;
        }

        // The defaults allow 200 shows and 1000 loads per key per day. A remote entry for the key
        // can override either cap, and a value of 0 or less turns that cap off.
        int pv = 200;
        int pv_load = 1000;
        if (remoteConfig != null && remoteConfig.containsKey(saveKey)) {
            // A status of 0 in the key's remote entry closes the source whatever its counts are.
            JSONObject adm = remoteConfig.getJSONObject(saveKey);

            // 关闭
            if ((adm.containsKey("status")) && (adm.getInteger("status") == 0)) {
                Logger.logInfo("[close] status " + saveKey);
                blockReasons.add("status:" + saveKey);
                return true;
            }

            if (adm.containsKey("pv")) {
                pv = adm.getInteger("pv");
            }
            if (adm.containsKey("pv_load")) {
                pv_load = adm.getInteger("pv_load");
            }
        }

        // 超出展示次数
        int total = 0;
        // Example: with pv 200 and 200 shows recorded today, the key is capped.
        if (pv > 0) {
            total = getShowCount(saveKey);
            if (total >= pv) {
                Logger.logInfo("[close] pv " + saveKey);
                blockReasons.add("pv:" + saveKey);
                return true;
            }
        }

        // 超出加载次数
        if (pv_load > 0) {
            String loadKey = Tracker.currentDate() + "_load_" + saveKey;
            // The load count is the one recordLoad increments under the same date-prefixed key.
            int loadTotal = Tracker.prefs.getInt(loadKey, 0);
            if (loadTotal >= pv_load) {
                Logger.logInfo("[close] pv_load" + saveKey);
                blockReasons.add("pv_load:" + saveKey);
                return true;
            }
        }
        return false;
    }

    /**
     * 广告源是否被限制
     *
     * @param source    adapter网络
     * @param sourceSub adapter网络子渠道
     * @return boolean
     */
    public static boolean shouldBlock(String source, String sourceSub) {
        // A null sub-source becomes "unknown" and is then lower-cased with its whitespace turned
        // to underscores, so it matches the keys that count shows.
        sourceSub = sanitizeKey(sourceSub == null ? "unknown" : sourceSub);

        // An empty whitelist means no restriction. Otherwise the source passes when the whitelist
        // names it or its sub-source. When the sub-source is unknown, a listed network name from
        // the Max or TopOn adapter is mapped back to "max" or "topon". Example: allowedSources is
        // ["x"], MaxAdapter lists "x", source is "max" and sub is null, so inferSrc is {max} and
        // the source passes. Iron cannot be inferred this way.
        if (allowedSources.size() > 0) {
            boolean sourceOk = false;

            if (!allowedSources.contains(source) && !allowedSources.contains(sourceSub)) {
                if ("unknown".equals(sourceSub) || allowedSources.contains(sourceSub)) {
                    Set<String> inferSrc = new HashSet<>();
                    for (String nw : MaxAdapter.networkNames) {
                        if (allowedSources.contains(nw)) {
                            inferSrc.add("max");
                            break;
                        }
                    }
                    for (String nw : TopOnAdapter.networkNames) {
                        if (allowedSources.contains(nw)) {
                            inferSrc.add("topon");
                            break;
                        }
                    }
                    sourceOk = inferSrc.contains(source);
                }
            } else {
                sourceOk = true;
            }
            if (!sourceOk) {
                blockReasons.add("only:" + source + ":" + sourceSub);
                return true;
            }
        }

        boolean blocked = false;
        // Both the network key and a known sub-source key are checked against the caps. The check
        // stops at the first capped key.
        if (isCapped(source)
                || (!"unknown".equals(sourceSub) && isCapped(sourceSub))) {
            blocked = true;
        }

        // The log shows every reason collected since loadAd last cleared the set, not only those
        // from this call.
        Logger.logInfo(String.join(",", blockReasons));
        return blocked;
    }

    /**
     * 规范化key：空白替换为下划线并转小写
     *
     * @param source 源
     * @return String
     */
    public static String sanitizeKey(String source) {
        // Null or empty input gives "". Each whitespace character becomes one underscore, so "Ad
        // Net" becomes "ad_net".
        if (TextUtils.isEmpty(source)) {
            return "";
        }
        return source.replaceAll("\\s", "_").toLowerCase();
    }

    /**
     * 广告收入记录
     *
     * @param record
     */
    public static void recordRevenue(AdRecord record) {
        if (record == null) {
            return;
        }

        // The arpu total is stored as a long in millionths. Example: revenue 0.0025 adds 2500.
        // before is turned back into a decimal so it can be compared with the trigger thresholds.
        long before = Tracker.prefs.getLong("arpu", 0);
        long arpu = Math.round(record.revenue * 1000000) + before;
        Tracker.putLong("arpu", arpu);

        double beforeRevenue = before / 1000000d;
        double revenue = record.revenue;
        LoginInfo appConfig = OverseaSdk.appConfig;
        if (appConfig != null && revenue != 0) {
            if (appConfig.activeTrigger != null &&
                    appConfig.activeTrigger.startsWith("arpu=")) {
                // activeTrigger drives trackActive and conversionTrigger drives trackConversion,
                // each with a decimal threshold.
                double arpuSetting = Double.parseDouble(appConfig.activeTrigger.replace("arpu=", ""));
                // The trigger fires only on the crossing. Example: before 0.9, revenue 0.2,
                // threshold 1.0: 0.9 < 1.0 and 1.1 >= 1.0, so it fires. The next call starts at
                // 1.1 and does not fire again.
                if (beforeRevenue < arpuSetting && (beforeRevenue + revenue) >= arpuSetting) {
                    Tracker.trackActive(OverseaSdk.appContext);
                }
            }
            if (appConfig.conversionTrigger != null &&
                    appConfig.conversionTrigger.startsWith("arpu=")) {
                double arpuSetting = Double.parseDouble(appConfig.conversionTrigger.replace("arpu=", ""));
                if (beforeRevenue < arpuSetting && (beforeRevenue + revenue) >= arpuSetting) {
                    Tracker.trackConversion(OverseaSdk.appContext);
                }
            }
        }

        // The report carries the current placement, the record's payload and pull id, device info,
        // and the arpu and coin totals.
        RevenueRecord revenueRecord = new RevenueRecord();
        revenueRecord.scene = placement;
        revenueRecord.appId = record.payload;
        revenueRecord.pullId = record.pullId;
        revenueRecord.deviceInfo = OverseaSdk.deviceInfo.toString();
        revenueRecord.arpu = arpu;
        revenueRecord.coin = Tracker.prefs.getLong("coin", 0);

        // 精简的json字符串
        JSONObject hint = new JSONObject();
        // The hint holds the whitelist and the current block reasons. It is passed through
        // Tracker.encrypt before it is sent.
        hint.put("only", allowedSources);
        hint.put("close", String.join(",", blockReasons));
        revenueRecord.hint = Tracker.encrypt(hint.toJSONString());

        // bid uses the same millionth units as the amount added to arpu.
        revenueRecord.bid = Math.round(record.revenue * 1000000);
        // The server's reply goes to applyLoadResult, which writes the message and code onto this
        // record and applies pause and coin.
        AdReporter.report(revenueRecord, (code, jsonObject) -> {
            applyLoadResult(record, code, jsonObject);
        });
    }

    /**
     * 广告展示
     *
     * @param saveKey 广告保存唯一key
     */
    public static void recordShow(String saveKey) {
        String showKey = Tracker.currentDate() + "_show_" + saveKey;
        // This raises today's count that isCapped compares with pv.
        Tracker.putInt(showKey, getShowCount(saveKey) + 1);
    }

    /**
     * 加载并展示激励或插屏广告
     *
     * @param activity Activity
     * @param placement 广告位
     * @param res       结果回调
     */
    public static void loadAndShow(final Activity activity, String placement, final YcResultListener res) {
        // Requires a logged-in user. After five failed attempts in a row, it stops loading and
        // answers AD_FAILS until a success resets failCount. The ad_fails event is sent once,
        // because nothing here clears failNotified.
        if (OverseaSdk.userInfo == null) {
            res.finish(LOGIN_EXPIRED, null);
            return;
        }

        if (failCount >= 5) {
            if (!failNotified) {
                OverseaSdk.recordEvent("ad_fails", 0, null);
                failNotified = true;
            }
            res.finish(AD_FAILS, null);
            return;
        }

        // A rewarded ad is preferred over an interstitial. A ready one goes through the
        // five-argument overload with pollOnce true, which shows it without loading.
        if (isAdReady(REWARD)) {
            AdManager.failCount = 0;
            AdManager.loadAndShow(activity, REWARD, placement, true, res);
        } else if (isAdReady(INTER)) {
            AdManager.failCount = 0;
            AdManager.loadAndShow(activity, INTER, placement, true, res);
        } else {
            // When neither is ready, it loads a rewarded ad with polling and falls back to an
            // interstitial. failCount rises only when both loads fail, and the dialog is dismissed
            // on every path that answers.
            LoadingDialog.show(activity, "");
            loadAd(activity, REWARD, true, (code, jsonObject) -> {
                if (AD_SUCCESS == code) {
                    LoadingDialog.dismiss();
                    AdManager.failCount = 0;
                    AdManager.loadAndShow(activity, REWARD, placement, true, res);
                } else {
                    loadAd(activity, INTER, true, (code1, jsonObject1) -> {
                        LoadingDialog.dismiss();
                        if (AD_SUCCESS == code1) {
                            AdManager.failCount = 0;
                            AdManager.loadAndShow(activity, INTER, placement, true, res);
                        } else {
                            AdManager.failCount++;
                            res.finish(code1, null);
                        }
                    });
                }
            });
        }
    }

    /**
     * 展示广告
     *
     * @param activity Activity
     * @param adType AD_TYPE
     * @param record AdRecord
     */
    public static void showAd(Activity activity, YcSdkOversea.AD_TYPE adType, AdRecord record) {
        // A null record, or a second show within 1000 ms, answers AD_FAIL through the stored
        // listener. Example: shows at t and t+400 ms reject the second. lastShowTime moves only on
        // an accepted show.
        if (record == null) {
            if (resultListener != null) {
                resultListener.finish(YcResultListener.CodeEnum.AD_FAIL, null);
            }
            return;
        }

        long currentTime = System.currentTimeMillis();
        if ((currentTime - lastShowTime) < 1000) {
            if (resultListener != null) {
                resultListener.finish(YcResultListener.CodeEnum.AD_FAIL, null);
            }
            return;
        }
        lastShowTime = currentTime;

        Logger.logInfo(String.format("[show] src = %s, src_sub = %s, ad_type = %s, bid = %s",
                record.source,
                record.sourceSub,
                adType.name(),
                record.revenue));

        // The show goes to the network's current slot for the type. Max and Iron shows are counted
        // under their network key and TopOn shows under the sub-source, the same keys shouldBlock
        // passes to isCapped.
        if ("max".equals(record.source)) {
            String posId = AdManager.placement;
            if (YcSdkOversea.AD_TYPE.INTER.equals(adType)) {
                if (MaxAdapter.interstitialAd != null) {
                    recordShow("max");
                    ((MaxInterstitialAd) MaxAdapter.interstitialAd.adObject).showAd(posId);
                }
            } else if (YcSdkOversea.AD_TYPE.REWARD.equals(adType)) {
                if (MaxAdapter.rewardedAd != null) {
                    recordShow("max");
                    ((MaxRewardedAd) MaxAdapter.rewardedAd.adObject).showAd(posId);
                }
            } else if (YcSdkOversea.AD_TYPE.APPOPEN.equals(adType)) {
                if (MaxAdapter.appOpenAd != null) {
                    recordShow("max");
                    ((MaxAppOpenAd) MaxAdapter.appOpenAd.adObject).showAd(posId);
                }
            }
        } else if ("topon".equals(record.source)) {
            String posId = AdManager.placement;
            if (YcSdkOversea.AD_TYPE.INTER.equals(adType)) {
                if (TopOnAdapter.interstitialAd != null) {
                    recordShow(TopOnAdapter.interstitialAd.sourceSub);
                    ((ATInterstitial) TopOnAdapter.interstitialAd.adObject).show(activity, posId);
                }
            } else if (YcSdkOversea.AD_TYPE.REWARD.equals(adType)) {
                if (TopOnAdapter.rewardedAd != null) {
                    recordShow(TopOnAdapter.rewardedAd.sourceSub);
                    ((ATRewardVideoAd) TopOnAdapter.rewardedAd.adObject).show(activity, posId);
                }
            } else if (YcSdkOversea.AD_TYPE.APPOPEN.equals(adType)) {
                if (TopOnAdapter.appOpenAd != null) {
                    recordShow(TopOnAdapter.appOpenAd.sourceSub);
                    // A TopOn app-open ad needs a container. If the activity already holds one
                    // with the adapter container's id, it is reused. Otherwise the adapter's
                    // container is attached full-screen.
                    RelativeLayout ad = activity.findViewById(TopOnAdapter.adContainer.getId());
                    if (ad != null) {
                        ad.setVisibility(View.VISIBLE);
                        ((ATSplashAd) TopOnAdapter.appOpenAd.adObject).show(activity, ad, posId);
                    } else {
                        activity.addContentView(TopOnAdapter.adContainer, new ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT
                        ));
                        TopOnAdapter.adContainer.setVisibility(View.VISIBLE);
                        ((ATSplashAd) TopOnAdapter.appOpenAd.adObject).show(activity, TopOnAdapter.adContainer, posId);
                    }
                }
            }
        } else if ("iron".equals(record.source)) {
            String posId = AdManager.placement;
            if (YcSdkOversea.AD_TYPE.INTER.equals(adType)) {
                // Iron also asks the SDK for readiness, because its record alone does not prove an
                // ad can be shown.
                if (IronAdManager.interstitialRecord != null && IronSource.isInterstitialReady()) {
                    recordShow("iron");
                    IronSource.showInterstitial(activity, posId);
                }
            } else if (YcSdkOversea.AD_TYPE.REWARD.equals(adType)) {
                if (IronAdManager.rewardedRecord != null && IronSource.isRewardedVideoAvailable()) {
                    recordShow("iron");
                    IronSource.showRewardedVideo(activity, posId);
                }
            } else if (YcSdkOversea.AD_TYPE.APPOPEN.equals(adType)) {
                // appOpen is not supported on ironsource
            }
        }
    }

    /**
     * 预加载激励或插屏广告
     *
     * @param activity Activity
     * @param res      结果回调
     */
    public static void showRewardThenInterstitial(final Activity activity, final YcResultListener res) {
        // Nothing is shown here; it only makes sure a rewarded or interstitial ad is loaded. With
        // pollOnce false no poll timer runs, so each answer comes only when the merged load stream
        // ends.
        if (isAdReady(REWARD) || isAdReady(INTER)) {
            res.finish(AD_SUCCESS, null);
            return;
        }

        loadAd(activity, REWARD, false, (code, list) -> {
            if (AD_SUCCESS == code) {
                res.finish(AD_SUCCESS, null);
            } else {
                loadAd(activity, INTER, false, (code1, list1) -> {
                    if (AD_SUCCESS == code1) {
                        res.finish(AD_SUCCESS, null);
                    } else {
                        res.finish(code1, null);
                    }
                });
            }
        });
    }

    /**
     * 使用网络加载广告
     *
     * @param activity Activity
     * @param adType AD_TYPE
     * @param pollOnce 是否轮询固定次数
     * @param res    结果回调
     */
    public static void loadAd(final Activity activity, final YcSdkOversea.AD_TYPE adType, final boolean pollOnce, final YcResultListener res) {
        // Only one load per type can run at a time. A second caller gets AD_LOADING until a
        // callback removes the entry.
        if (loadingMap.get(adType) != null && loadingMap.get(adType)) {
            res.finish(YcResultListener.CodeEnum.AD_LOADING, null);
            return;
        }

        boolean blocked = false;

        // root 设备限制
        String rooted = OverseaSdk.deviceInfo.isRooted;
        // A rooted device or an active global pause ("pause:ALL") ends the call with AD_LIMIT.
        // Reasons added here stay because the clear below is skipped.
        if ("yes".equals(rooted)) {
            Logger.logInfo("[close], root");
            blocked = true;
            blockReasons.add("root");
        } else {
            long pause = Tracker.prefs.getLong("pause:ALL", 0);
            if (pause > 0 && System.currentTimeMillis() < pause) {
                Logger.logInfo("[close], pause ALL");
                blocked = true;
                blockReasons.add("pause:ALL");
            }
        }

        if (blocked) {
            res.finish(YcResultListener.CodeEnum.AD_LIMIT, null);
            return;
        }

        // These statics are shared, so a later load of another type resets retryCount under this
        // one; finished is this load's own, so each load answers once.
        blockReasons.clear();
        loadingMap.put(adType, true);
        setLoadFinished(false);
        retryCount = 0;
        // finished is a one-element array so the observer and the poll runnable can both write it
        // from inside their inner classes.
        final boolean[] finished = {false};

        // Records emitted by the three streams are ignored. The outcome is read afterwards through
        // isAdReady.
        Observable<AdRecord> maxObs = MaxAdapter.pullAd(adType, activity);
        Observable<AdRecord> topOnObs = TopOnAdapter.pullAd(adType, activity);
        Observable<AdRecord> ironObs = IronAdManager.loadAd(adType);
        // mergeDelayError waits for all three streams and raises an error only after the others
        // finish. Whichever of the stream end or the poll timer answers first sets finished, and
        // the other then stays silent.
        Observable.mergeDelayError(maxObs, topOnObs, ironObs).subscribe(new Observer<AdRecord>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onNext(AdRecord src) {
            }

            @Override
            public void onError(Throwable e) {
                // An error from any stream, raised only after all three end, answers AD_SUCCESS if
                // an ad of this type is ready and AD_FAIL otherwise.
                if (!finished[0]) {
                    loadingMap.remove(adType);
                    finished[0] = setLoadFinished(true);
                    if (isAdReady(adType)) {
                        res.finish(YcResultListener.CodeEnum.AD_SUCCESS, null);
                    } else {
                        res.finish(YcResultListener.CodeEnum.AD_FAIL, null);
                    }
                }
            }

            @Override
            public void onComplete() {
                // A normal end with nothing ready answers AD_NOT_FILL instead of AD_FAIL.
                if (!finished[0]) {
                    loadingMap.remove(adType);
                    finished[0] = setLoadFinished(true);
                    if (isAdReady(adType)) {
                        res.finish(YcResultListener.CodeEnum.AD_SUCCESS, null);
                    } else {
                        res.finish(YcResultListener.CodeEnum.AD_NOT_FILL, null);
                    }
                }
            }
        });

        // When the whitelist contains "iron", no poll timer starts, and only the end of the stream
        // answers.
        if (allowedSources != null && allowedSources.contains("iron")) {
            return;
        }
        // The timer first runs after 1 s and then every second. Runs with retryCount 0 to 14
        // happen at 1 to 15 s, and the run at 16 s gives the final answer. Example: an ad ready at
        // 3.5 s is reported at the 4 s run, and the later end of the stream stays silent.
        if (pollOnce) {
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The stream already answered, so the runnable stops and is not posted again.
                    if (finished[0]) {
                        // 提前结束
                        handler.removeCallbacks(this);
                    } else {
                        if (retryCount < 15) {
                            if (isAdReady(adType)) {
                                loadingMap.remove(adType);
                                finished[0] = setLoadFinished(true);
                                res.finish(YcResultListener.CodeEnum.AD_SUCCESS, null);
                            } else {
                                retryCount++;
                                handler.postDelayed(this, 1000);
                            }
                        } else {
                            handler.removeCallbacks(this);

                            // 广告结束
                            loadingMap.remove(adType);
                            finished[0] = setLoadFinished(true);
                            if (isAdReady(adType)) {
                                res.finish(YcResultListener.CodeEnum.AD_SUCCESS, null);
                            } else {
                                res.finish(YcResultListener.CodeEnum.AD_NOT_FILL, null);
                            }
                        }
                    }
                }
            }, 1000);
        }
    }

    /**
     * 加载并展示广告
     *
     * @param activity Activity
     * @param adType AD_TYPE
     * @param placement String
     * @param pollOnce 为 true 时广告未就绪直接返回 AD_NOT_FILL
     * @param res YcResultListener
     */
    public static void loadAndShow(final Activity activity, final YcSdkOversea.AD_TYPE adType, String placement, final boolean pollOnce, final YcResultListener res) {
        // res is kept in a static so that showAd and later callbacks report to the latest caller.
        resultListener = res;

        // An empty or null placement is stored as "default", and showAd reads it back as the show
        // position.
        if (TextUtils.isEmpty(placement)) {
            AdManager.placement = "default";
        } else {
            AdManager.placement = placement;
        }

        // Only interstitial and rewarded ads need a logged-in user; app-open ads skip this check.
        if (OverseaSdk.userInfo == null && (INTER.equals(adType) || REWARD.equals(adType))) {
            resultListener.finish(LOGIN_EXPIRED, null);
            return;
        }

        // The ad shown is the one selectBestAd picks by revenue among the cached records.
        if (isAdReady(adType)) {
            showAd(activity, adType, selectBestAd(adType));
            return;
        }

        // pollOnce true means no load and an immediate AD_NOT_FILL. false loads with polling
        // behind a dialog and shows on success.
        if (pollOnce) {
            resultListener.finish(AD_NOT_FILL, null);
        } else {
            LoadingDialog.show(activity, "Loading");
            loadAd(activity, adType, true, (code, jsonObject) -> {
                LoadingDialog.dismiss();
                if (AD_SUCCESS == code) {
                    showAd(activity, adType, selectBestAd(adType));
                } else {
                    // The answer goes to the static listener, which a newer call may have
                    // replaced.
                    if (AdManager.resultListener != null) {
                        AdManager.resultListener.finish(AD_NOT_FILL, null);
                    }
                }
            });
        }
    }

    /**
     * 记录广告加载次数
     *
     * @param saveKey 广告保存唯一key
     */
    public static void recordLoad(String saveKey) {
        String loadKey = Tracker.currentDate() + "_load_" + saveKey;
        // This raises today's count that isCapped compares with pv_load.
        Tracker.putInt(loadKey, Tracker.prefs.getInt(loadKey, 0) + 1);
    }

    /**
     * 上报回来的数据的进一步处理
     *
     * @param record 广告
     * @param code   上报结果代码
     * @param json   JSONObject
     */
    public static void applyLoadResult(AdRecord record, YcResultListener.CodeEnum code, JSONObject json) {
        // json must not be null. msg and code are copied whatever the result code is.
        record.msg = json.getString("msg");
        record.code = json.getInteger("code");

        if (SUCCESS.equals(code)) {
            // pause is given in seconds and turned into a deadline. A missing or non-positive
            // value writes 0, which clears earlier pauses. Example: pause 600 with ps "max,iron"
            // blocks "pause:max" and "pause:iron" for ten minutes, and a name of ALL sets the
            // global pause loadAd checks.
            Long pause = json.getLong("pause");
            pause = pause == null || pause <= 0 ? 0 : (System.currentTimeMillis() + pause * 1000);
            String pauses = json.getString("ps");
            if (!TextUtils.isEmpty(pauses)) {
                String[] arr = pauses.split(",");
                for (String nw : arr) {
                    Tracker.putLong("pause:" + nw, pause);
                }
            }

            // On success the reply must carry coin, since the value is unboxed to a long before it
            // is added to the stored total.
            long coin = json.getLong("coin");
            record.coin = coin;
            long before = Tracker.prefs.getLong("coin", 0);
            long total = before + coin;
            Tracker.putLong("coin", total);

            // Coin triggers fire only on a crossing, as the arpu triggers do. Example: before 90,
            // coin 20, threshold 100 fires because 90 < 100 and 110 >= 100.
            if (OverseaSdk.appConfig != null && coin != 0) {
                LoginInfo appConfig = OverseaSdk.appConfig;
                if (appConfig.activeTrigger != null &&
                        appConfig.activeTrigger.startsWith("coin=")) {
                    long coinSetting = Long.parseLong(appConfig.activeTrigger.replace("coin=", ""));
                    if (before < coinSetting && total >= coinSetting) {
                        Tracker.trackActive(OverseaSdk.appContext);
                    }
                }
                if (appConfig.conversionTrigger != null &&
                        appConfig.conversionTrigger.startsWith("coin=")) {
                    long coinSetting = Long.parseLong(appConfig.conversionTrigger.replace("coin=", ""));
                    if (before < coinSetting && total >= coinSetting) {
                        Tracker.trackConversion(OverseaSdk.appContext);
                    }
                }
            }
        }
    }
}
