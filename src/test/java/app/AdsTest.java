/*
 * Robolectric tests that drive the ad flow and assert on listener results, posted revenue bodies,
 * prefs and AdManager's public state. Every test calls start first, which stores a revenue answer
 * in server.settings, inits the SDK and waits for IronSource to initialize. The shared listener
 * queues each (code, data) pair, so result takes them in arrival order. Tests set stub.* system
 * properties before loading. play advances the main looper's virtual clock so timed callbacks such
 * as close and revenue reporting run.
 */
package app;

import static com.garrimex.base.oversea.YcResultListener.CodeEnum.AD_FAIL;
import static com.garrimex.base.oversea.YcResultListener.CodeEnum.AD_FAILS;
import static com.garrimex.base.oversea.YcResultListener.CodeEnum.AD_LIMIT;
import static com.garrimex.base.oversea.YcResultListener.CodeEnum.AD_NOT_FILL;
import static com.garrimex.base.oversea.YcResultListener.CodeEnum.AD_SUCCESS;
import static com.garrimex.base.oversea.YcResultListener.CodeEnum.LOGIN_EXPIRED;
import static com.garrimex.base.oversea.YcResultListener.CodeEnum.SUCCESS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.garrimex.base.oversea.YcResultListener;
import com.garrimex.base.oversea.YcSdkOversea.AD_TYPE;

import app.ads.AdManager;
import app.ads.AdRecord;
import app.ads.IronAdManager;
import app.ads.IronInterstitialListener;
import app.ads.MaxAdapter;
import app.ads.MaxInterstitialListener;
import app.ads.TopOnAdapter;
import app.ads.TopOnInterstitialListener;
import app.attribution.LoadingDialog;
import app.attribution.OverseaSdk;
import app.attribution.Tracker;
import app.config2.LoginInfo;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.AdError;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo;

import org.junit.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class AdsTest extends SdkTest {
    /**
     * Each entry is {code, data}. result consumes from the front, so tests must take results in
     * the order they arrive.
     */
    private final List<Object[]> results = new ArrayList<>();
    private final YcResultListener listener = (code, data) -> results.add(new Object[]{code, data});

    private void start() {
        // Coin 10 with pause 0. Tests then wait for the coin pref to reach 10 and expect this msg
        // and code back in the AD_SUCCESS data, as in 10/ok/0.
        server.settings.put("revenue", JSON.parseObject("{\"code\":0,\"msg\":\"ok\",\"pause\":0,\"ps\":\"\",\"coin\":10}"));
        init();
        waitFor(() -> IronAdManager.initialized);
    }

    /**
     * Waits until a result is queued, then removes the oldest one. Tests that expect nothing
     * further check results.isEmpty directly.
     */
    private Object[] result() {
        waitFor(() -> !results.isEmpty());
        return results.remove(0);
    }

    private static void play(long seconds) {
        // Robolectric's idleFor moves the paused main looper's clock forward and runs tasks due
        // within that span, so play(3) runs callbacks posted up to three seconds ahead.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void loadAndShowPlaysTheBestSourceAndHandsBackTheRevenueAnswerOnClose() {
        start();
        OverseaSdk.setUserInfo(user("u1"));
        System.setProperty("stub.max.revenue", "0.002");
        System.setProperty("stub.topon.ecpm", "5");
        System.setProperty("stub.topon.firm", "59");
        AdManager.loadAndShow(activity, "level_end", listener);
        // The loading dialog is up as soon as loadAndShow is called and gone once a show has set
        // lastShowTime.
        assertTrue(LoadingDialog.dialog.isShowing());
        waitFor(() -> AdManager.lastShowTime > 0);
        assertFalse(LoadingDialog.dialog.isShowing());
        assertNotNull(MaxAdapter.rewardedAd);

        // Three seconds into the show, the revenue post has gone out and its coin 10 reaches the
        // pref. The close result arrives only after two more seconds.
        play(3);
        waitFor(() -> Tracker.prefs.getLong("coin", 0) == 10);
        JSONObject revenue = bodies("/revenue").get(0);
        assertEquals("level_end", revenue.getString("scene"));
        // 5000 matches the TopOn ecpm of 5 per thousand, which is 0.005 at the million-per-unit
        // scale the interstitial test's bids show. Max's 0.002 would be 2000.
        assertEquals(5000, revenue.getLongValue("bid"));
        play(2);
        Object[] closed = result();
        assertEquals(AD_SUCCESS, closed[0]);
        JSONObject data = (JSONObject) closed[1];
        assertEquals("10/ok/0", data.getLong("coin") + "/" + data.getString("msg") + "/" + data.getInteger("code"));
        assertNull(TopOnAdapter.rewardedAd);
        assertEquals(1, AdManager.getShowCount("bigo"));
    }

    @Test
    public void aReadyIronSourceAdWinsWhenItPaysMost() {
        start();
        OverseaSdk.setUserInfo(user("u1"));
        // IronSource now offers 0.01 against Max's 0.002, so a ready IronSource rewarded ad is
        // expected to be the one shown.
        System.setProperty("stub.iron.revenue", "0.01");
        System.setProperty("stub.max.revenue", "0.002");
        // This call only preloads, as the preload test shows, so IronSource has a ready rewarded
        // ad before loadAndShow.
        AdManager.showRewardThenInterstitial(activity, listener);
        assertEquals(AD_SUCCESS, result()[0]);
        waitFor(() -> IronAdManager.isReady(AD_TYPE.REWARD));

        AdManager.loadAndShow(activity, "bonus", listener);
        play(3);
        waitFor(() -> Tracker.prefs.getLong("coin", 0) == 10);
        play(2);
        assertEquals(AD_SUCCESS, result()[0]);
        assertEquals(1, AdManager.getShowCount("iron"));
        // The shown IronSource record is cleared, while the unshown Max ad stays loaded.
        assertNull(IronAdManager.rewardedRecord);
        assertNotNull(MaxAdapter.rewardedAd);
    }

    @Test
    public void typedLoadShowsATopOnAppOpenInItsContainer() {
        start();
        System.setProperty("stub.topon.ecpm", "3");
        // Typed overload with an empty scene. The app-open ad is expected to be attached as the
        // single child of TopOnAdapter's container.
        AdManager.loadAndShow(activity, AD_TYPE.APPOPEN, "", false, listener);
        waitFor(() -> TopOnAdapter.adContainer.getChildCount() == 1);
        assertEquals(View.VISIBLE, TopOnAdapter.adContainer.getVisibility());
        assertNotNull(TopOnAdapter.adContainer.getParent());

        // After five virtual seconds AD_SUCCESS arrives. The container is hidden with INVISIBLE
        // rather than removed, and the app-open ad is released.
        play(5);
        assertEquals(AD_SUCCESS, result()[0]);
        assertEquals(View.INVISIBLE, TopOnAdapter.adContainer.getVisibility());
        assertNull(TopOnAdapter.appOpenAd);
    }

    @Test
    public void preloadReportsSuccessOnceAnAdIsReadyAndShowsNothing() {
        start();
        System.setProperty("stub.max.revenue", "0.001");
        AdManager.showRewardThenInterstitial(activity, listener);
        assertEquals(AD_SUCCESS, result()[0]);
        // The preload leaves a rewarded ad ready but lastShowTime at 0, so nothing was shown. A
        // second preload with an ad already ready also answers AD_SUCCESS.
        assertTrue(AdManager.isAdReady(AD_TYPE.REWARD));
        assertEquals(0, AdManager.lastShowTime);
        AdManager.showRewardThenInterstitial(activity, listener);
        assertEquals(AD_SUCCESS, result()[0]);
    }

    @Test
    public void noUserIsLoginExpiredAndFiveFailedRoundsStopLoading() {
        start();
        AdManager.loadAndShow(activity, "p", listener);
        // With no user set, loadAndShow answers LOGIN_EXPIRED.
        assertEquals(LOGIN_EXPIRED, result()[0]);
        OverseaSdk.setUserInfo(user("u1"));
        // Five rounds each answer AD_NOT_FILL. The sixth call gets AD_FAILS, and an ad_fails event
        // is sent.
        for (int i = 0; i < 5; i++) {
            AdManager.loadAndShow(activity, "p", listener);
            assertEquals(AD_NOT_FILL, result()[0]);
        }
        AdManager.loadAndShow(activity, "p", listener);
        assertEquals(AD_FAILS, result()[0]);
        waitFor(() -> sentEvents().contains("ad_fails"));
    }

    @Test
    public void allowListStatusAndDailyCapsBlockASource() {
        start();
        AdManager.allowedSources.add("bigo");
        // With a non-empty allow list, a named second source must be on it. topon passes alone or
        // with bigo but is blocked with mintegral, while max is blocked even alone.
        assertTrue(AdManager.shouldBlock("max", null));
        assertFalse(AdManager.shouldBlock("topon", null));
        assertFalse(AdManager.shouldBlock("topon", "bigo"));
        assertTrue(AdManager.shouldBlock("topon", "mintegral"));
        // Cleared so the allow list does not affect the cap checks below.
        AdManager.allowedSources.clear();

        // status 0 caps max at once, pv 2 caps iron after two recorded shows, and pv_load 1 caps
        // topon after one recorded load. Each cap adds a kind:source entry to blockReasons.
        AdManager.remoteConfig = JSON.parseObject("{\"max\":{\"status\":0},\"iron\":{\"pv\":2},\"topon\":{\"pv_load\":1}}");
        assertTrue(AdManager.isCapped("max"));
        AdManager.recordShow("iron");
        assertFalse(AdManager.isCapped("iron"));
        AdManager.recordShow("iron");
        assertTrue(AdManager.isCapped("iron"));
        assertFalse(AdManager.isCapped("topon"));
        AdManager.recordLoad("topon");
        assertTrue(AdManager.isCapped("topon"));
        assertTrue(AdManager.blockReasons.containsAll(java.util.Arrays.asList("status:max", "pv:iron", "pv_load:topon")));
    }

    @Test
    public void revenueAnswerPausesSourcesAndRootedDevicesGetNoAds() {
        start();
        AdRecord record = new AdRecord(null, "max", "", "inter", 0.001, "pull", "payload");
        // A revenue answer with pause 600 and ps listing max and ALL caps max and makes an
        // interstitial load answer AD_LIMIT. The same answer with pause 0 lifts the max cap.
        AdManager.applyLoadResult(record, SUCCESS, JSON.parseObject("{\"code\":0,\"msg\":\"ok\",\"pause\":600,\"ps\":\"max,ALL\",\"coin\":0}"));
        assertTrue(AdManager.isCapped("max"));
        AdManager.loadAd(activity, AD_TYPE.INTER, false, listener);
        assertEquals(AD_LIMIT, result()[0]);
        AdManager.applyLoadResult(record, SUCCESS, JSON.parseObject("{\"code\":0,\"msg\":\"ok\",\"pause\":0,\"ps\":\"max,ALL\",\"coin\":0}"));
        assertFalse(AdManager.isCapped("max"));

        // A rooted-device flag alone gives AD_LIMIT and records the root reason.
        OverseaSdk.deviceInfo.isRooted = "yes";
        AdManager.loadAd(activity, AD_TYPE.INTER, false, listener);
        assertEquals(AD_LIMIT, result()[0]);
        assertTrue(AdManager.blockReasons.contains("root"));
    }

    @Test
    public void showsLessThanOneSecondApartAreRefused() {
        start();
        // showAd reports through AdManager.resultListener rather than through a passed listener,
        // so the test points that field at its queue.
        AdManager.resultListener = listener;
        AdRecord record = new AdRecord(null, "none", "", "inter", 0.001, "pull", "payload");
        AdManager.showAd(activity, AD_TYPE.INTER, record);
        assertTrue(results.isEmpty());
        // The first show of the record yields no result. An immediate second show is refused with
        // AD_FAIL.
        AdManager.showAd(activity, AD_TYPE.INTER, record);
        assertEquals(AD_FAIL, result()[0]);
    }

    @Test
    public void arpuAndCoinThresholdsFireTheTrackerOnceWhenCrossed() {
        start();
        LoginInfo config = new LoginInfo();
        config.trackerKey = "tenjin_ads";
        config.activeTrigger = "coin=100";
        config.conversionTrigger = "arpu=0.5";
        OverseaSdk.appConfig = config;
        // Thresholds are coin=100 and arpu=0.5. arpu starts at 480000, and a 0.03 record adds
        // 30000 in the millionths the bids use. The first recordRevenue reaches 510000, past
        // 500000, and the second, already past, fires nothing.
        Tracker.putLong("arpu", 480000);
        AdRecord record = new AdRecord(null, "max", "", "inter", 0.03, "pull", "payload");
        AdManager.recordRevenue(record);
        AdManager.recordRevenue(record);
        assertEquals(Collections.singletonList("yc_conversion"), Tracker.tracker.events);

        Tracker.putLong("coin", 95);
        // Coin goes 95 + 10 = 105, crossing 100, so one yc_active row is written and the pref
        // holds 105.
        AdManager.applyLoadResult(record, SUCCESS, JSON.parseObject("{\"code\":0,\"msg\":\"ok\",\"coin\":10}"));
        assertEquals(1, rows("yc_active").size());
        assertEquals(105, Tracker.prefs.getLong("coin", 0));
    }

    @Test
    public void twoAdTypesLoadingAtOnceEachGetTheirAnswer() {
        start();
        List<Object> appOpen = new ArrayList<>();
        AdManager.loadAd(activity, AD_TYPE.REWARD, false, listener);
        // Two types load at the same time with separate listeners. Each gets its own AD_NOT_FILL,
        // and loadingMap ends empty.
        AdManager.loadAd(activity, AD_TYPE.APPOPEN, false, (code, data) -> appOpen.add(code));
        assertEquals(AD_NOT_FILL, result()[0]);
        waitFor(() -> !appOpen.isEmpty());
        assertEquals(AD_NOT_FILL, appOpen.get(0));
        assertTrue(AdManager.loadingMap.isEmpty());
    }

    @Test
    public void interstitialsClosedWithinThreeSecondsStillReportRevenueAndAVideoErrorEndsTheShow() {
        start();
        AdManager.resultListener = listener;
        MaxAd max = new MaxAd("unit", MaxAdFormat.INTERSTITIAL, "", "", 0.001, "exact", "p");
        MaxAdapter.interstitialAd = new AdRecord(null, "max", "", "inter", 0.001, "pull", "payload");
        MaxInterstitialListener maxListener = new MaxInterstitialListener(null, null, "pull");
        // Each network's listener gets show then close with no virtual time passing. Revenue must
        // still be posted for all three once play(3) runs the due tasks.
        maxListener.onAdDisplayed(max);
        maxListener.onAdHidden(max);
        AdInfo iron = new AdInfo("unit", 0.002, "", "US");
        IronAdManager.interstitialRecord = new AdRecord(iron, "iron", "", "inter", 0.002, "pull", "payload");
        new IronInterstitialListener().onAdOpened(iron);
        new IronInterstitialListener().onAdClosed(iron);
        ATAdInfo topOn = new ATAdInfo("unit", 3, 0, "p");
        TopOnAdapter.interstitialAd = new AdRecord(null, "topon", "", "inter", 0.003, "pull", "payload");
        TopOnInterstitialListener topOnListener = new TopOnInterstitialListener(null, "pull", null);
        topOnListener.onInterstitialAdShow(topOn);
        topOnListener.onInterstitialAdClose(topOn);
        play(3);
        waitFor(() -> bodies("/revenue").size() == 3);
        // Bids are the record revenues in millionths: 0.001, 0.002 and 0.003 become 1000, 2000 and
        // 3000. Sorting removes any dependence on post order.
        assertEquals(java.util.Arrays.asList(1000L, 2000L, 3000L), bodies("/revenue").stream()
                .map(b -> b.getLong("bid")).sorted().collect(Collectors.toList()));

        results.clear();
        TopOnAdapter.interstitialAd = new AdRecord(null, "topon", "", "inter", 0.003, "pull", "payload");
        // A video error followed by close yields one AD_FAIL and nothing for the close.
        topOnListener.onInterstitialAdVideoError(new AdError("2", "Ad is not ready"));
        topOnListener.onInterstitialAdClose(topOn);
        assertEquals(AD_FAIL, result()[0]);
        assertTrue(results.isEmpty());
    }
}
