/*
 * Runs IronSource interstitial and rewarded ads through shared static state. init registers the
 * two listeners and starts the SDK. loadAd marks a pull as pending by setting a pull-id field and
 * asks the SDK to load. The listeners then turn a ready ad into interstitialRecord or
 * rewardedRecord and reset the pull id to an empty string. isReady needs both the stored record
 * and the SDK's own readiness. The two builders turn the SDK's AdInfo into analytics params and
 * into an encoded payload.
 */
package app.ads;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo;
import com.garrimex.base.oversea.YcSdkOversea.AD_TYPE;

import io.reactivex.Emitter;
import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

import app.attribution.Logger;
import app.attribution.OverseaSdk;
import app.attribution.Tracker;

public class IronAdManager {

  /**
   * Becomes true only in the SDK's init completion callback, so loadAd returns empty streams until
   * then.
   */
  public static boolean initialized = false;

  /**
   * Holds the country of the most recent ready ad of either format.
   */
  public static String country = "";

  public static AdRecord interstitialRecord;
  public static AdRecord rewardedRecord;
  /**
   * A non-empty pull id means a load is in flight. The listeners reset it to "" on ready or on
   * failure, and loadAd will not pull again while it is set.
   */
  public static String interstitialPullId;
  public static String rewardedPullId;
  /**
   * Stays 0 until the first open callback, and buildEventParams reports 0 for fs while it is
   * unset.
   */
  public static long lastShowTime;

  public static void init(Context context) {
    if (initialized) return;
    // The listeners are registered before the SDK starts, so they are in place for any callbacks
    // that follow.
    IronSource.setLevelPlayInterstitialListener(new IronInterstitialListener());
    IronSource.setLevelPlayRewardedVideoManualListener(new IronRewardedListener());
    // The app key comes from the "iron" placement config.
    JSONObject config = AdManager.buildPlacementConfig("iron");
    IronSource.init(context, config.getString("app_key"), () -> initialized = true);
    IronSource.setUserId(OverseaSdk.deviceInfo.ycId);
  }

  public static Observable<AdRecord> loadAd(AD_TYPE adType) {
    // shouldBlock gets a null sub-network because no fill exists yet to name one.
    if (!initialized || AdManager.shouldBlock("iron", null)) {
      return Observable.create(Emitter::onComplete);
    }
    // The UUID is made when loadAd is called, not when the stream is subscribed.
    String pullId = UUID.randomUUID().toString();
    return Observable.<AdRecord>create(emitter -> {
      if (AD_TYPE.INTER.equals(adType)) {
        // A pull happens only when no ad is stored and none is pending, so repeated calls do not
        // stack loads; the stream still completes either way.
        if (interstitialRecord == null && TextUtils.isEmpty(interstitialPullId)) {
          AdManager.recordLoad("iron");
          Logger.logInfo(String.format("[pull] src=%s, ad_type=%s", "iron", adType));
          interstitialPullId = pullId;
          IronSource.loadInterstitial();
        }
      } else if (AD_TYPE.REWARD.equals(adType)) {
        if (rewardedRecord == null && TextUtils.isEmpty(rewardedPullId)) {
          AdManager.recordLoad("iron");
          Logger.logInfo(String.format("[pull] src=%s, ad_type=%s", "iron", adType));
          rewardedPullId = pullId;
          IronSource.loadRewardedVideo();
        }
      }
      // The stream completes right after the load request, without waiting for the listener. The
      // ready ad shows up later in interstitialRecord or rewardedRecord.
      emitter.onComplete();
    })
    .timeout(30000L, TimeUnit.MILLISECONDS)
    .subscribeOn(Schedulers.io());
  }

  public static boolean isReady(AD_TYPE adType) {
    // App-open ads are never served through IronSource here.
    if (AD_TYPE.APPOPEN.equals(adType)) return false;
    if (AD_TYPE.INTER.equals(adType)) {
      return interstitialRecord != null && IronSource.isInterstitialReady();
    } else if (AD_TYPE.REWARD.equals(adType)) {
      return rewardedRecord != null && IronSource.isRewardedVideoAvailable();
    }
    return false;
  }

  /** Builds an event params JSONObject for analytics tracking. */
  public static JSONObject buildEventParams(AdInfo info, AD_TYPE adType,
      String placementId, String pullId) {
    JSONObject obj = new JSONObject();
    obj.put("pull_id", pullId);
    obj.put("src", "iron");
    obj.put("ad_type", adType.name());
    obj.put("placement_id", placementId);
    obj.put("bid_type", info.getPrecision());
    obj.put("bid", info.getRevenue());
    // Example: a show at time 1000 and params built at 4500 give fs = 3500.
    long duration = lastShowTime != 0 ? (System.currentTimeMillis() - lastShowTime) : 0;
    obj.put("fs", duration);
    obj.put("src_sub", AdManager.sanitizeKey(info.getAdNetwork()));
    obj.put("placement_id_sub", info.getAdUnit());
    return obj;
  }

  /** Builds the encoded tracking payload stored with a loaded ad. */
  public static String buildEncryptedPayload(AdInfo info, AD_TYPE adType, String pullId) {
    // The payload stamps ts with the build time and adds both user ids. It is serialized to a JSON
    // string before Tracker.encrypt.
    JSONObject req = new JSONObject();
    req.put("src", "iron");
    req.put("src_sub", AdManager.sanitizeKey(info.getAdNetwork()));
    req.put("ad_type", adType.name());
    req.put("pull_id", pullId);
    req.put("ts", System.currentTimeMillis());
    req.put("bid", info.getRevenue());
    req.put("user_id", OverseaSdk.getUserId());
    req.put("yc_id", OverseaSdk.deviceInfo.ycId);
    return Tracker.encrypt(req.toJSONString());
  }
}
