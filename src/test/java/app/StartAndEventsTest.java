/*
 * Robolectric tests that drive OverseaSdk against the local BackendServer from SdkTest. They cover
 * first start and the config the server hands out, restoring saved config and user in a simulated
 * new process, queuing, batching and retrying events, login, and debug logging. A test usually
 * seeds server.settings, calls init, and then uses waitFor to run the main Looper until the real
 * HTTP answers have landed. Results are read from SDK statics, from prefs through Tracker.getPref,
 * from yc_event rows through rows(), and from the request bodies the server recorded. Because
 * newProcess keeps prefs and the database, a test can call it between two inits to check what
 * survives a restart.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;

import app.ads.AdManager;
import app.ads.IronAdManager;
import app.ads.MaxAdapter;
import app.ads.TopOnAdapter;
import app.attribution.OverseaSdk;
import app.attribution.Tracker;
import app.attribution.LoadingDialog;
import app.config.ServerConfig;
import app.config2.LoginInfo;
import app.report.ReportClient;

import com.alibaba.fastjson.JSONObject;
import com.garrimex.base.oversea.YcResultListener.CodeEnum;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class StartAndEventsTest extends SdkTest {

    /**
     * Stores the config JSON in server.settings so that /device answers with it encrypted instead
     * of with an error; it must run before init, which is what fetches it.
     */
    private LoginInfo servedConfig() {
        LoginInfo config = new LoginInfo();
        config.loginType = "facebook";
        config.source = "huawei";
        config.adConfig = JSON.parseObject("{\"max\":{\"inter\":\"served_unit\"}}");
        server.settings.put("config", config.toJson());
        return config;
    }

    @Test
    public void initFillsDeviceStartsAdSdksReportsAndAppliesServedConfig() {
        servedConfig();
        init();
        // Config and the ironSource start arrive separately and asynchronously, so the test waits
        // for both before asserting.
        waitFor(() -> OverseaSdk.appConfig != null && IronAdManager.initialized);

        assertEquals(activity.getPackageName(), OverseaSdk.deviceInfo.packageName);
        assertEquals(16, Tracker.getPref("yc_id").length());
        assertEquals(1, rows("yc_init").size());
        assertTrue(MaxAdapter.initialized && TopOnAdapter.initialized);
        try (android.database.Cursor seeded = app.db.EventDatabase.instance.getReadableDatabase()
                .query("yc_static", null, null, null, null, null, null)) {
            assertEquals(2, seeded.getCount());
        }
        assertEquals(1, bodies("/device").size());
        assertEquals("served_unit", AdManager.remoteConfig.getJSONObject("max").getString("inter"));
        assertEquals("facebook", OverseaSdk.deviceInfo.loginChannel);
        assertEquals("huawei", OverseaSdk.deviceInfo.store);
        // The served config is also saved to prefs, and the restore test depends on that copy.
        assertFalse(Tracker.getPref("config").isEmpty());
        // The yc_init row is kept with status 1 once it is sent, instead of being deleted.
        waitFor(() -> rows("yc_init").equals(Arrays.asList(1)));
        assertEquals(Arrays.asList("yc_init", "yc_heartbeat"), sentEvents());
        assertNotNull(bodies("/events").get(0).getString("encryptedProps"));
    }

    @Test
    public void aServedConfigWithoutAUidIsStillApplied() {
        // There is no uid field here, yet login_type must still reach deviceInfo.loginChannel.
        server.settings.put("config", "{\"login_type\":\"facebook\"}");
        init();
        waitFor(() -> OverseaSdk.appConfig != null);
        assertEquals("facebook", OverseaSdk.deviceInfo.loginChannel);
    }

    @Test
    public void nextInitRestoresSavedConfigAndUserAndANullUserIsForgotten() {
        servedConfig();
        init();
        waitFor(() -> OverseaSdk.appConfig != null);
        OverseaSdk.setUserInfo(user("u1"));
        String ycId = OverseaSdk.deviceInfo.ycId;

        // Statics are reset but prefs and the database stay; with config removed from the server,
        // the values asserted next can only come from what was saved. They are checked right after
        // init without waitFor, so the restore happens inside init.
        newProcess();
        server.settings.remove("config");
        init();
        assertEquals("facebook", OverseaSdk.appConfig.loginType);
        assertEquals("served_unit", AdManager.remoteConfig.getJSONObject("max").getString("inter"));
        assertEquals("u1", OverseaSdk.userInfo.userId);
        assertEquals("u1", OverseaSdk.deviceInfo.userId);
        assertEquals(ycId, OverseaSdk.deviceInfo.ycId);
        // isReset is "no" because the stored yc_id was reused.
        assertEquals("no", OverseaSdk.deviceInfo.isReset);

        // Clearing the user must also drop the saved copy, or the next process would restore u1.
        OverseaSdk.setUserInfo(null);
        newProcess();
        init();
        assertNull(OverseaSdk.userInfo);
        assertNull(OverseaSdk.deviceInfo.userId);
    }

    @Test
    public void eventsAreSentAndDeletedWhileUniqueOnesStayMarkedSent() {
        init();
        waitFor(() -> rows("yc_init").equals(Arrays.asList(1)));
        // Flag 0 marks an ordinary event, which is deleted after sending; flag 1 marks a unique
        // one, recorded twice on purpose.
        OverseaSdk.recordEvent("level_up", 0, JSON.parseObject("{\"lv\":3}"));
        OverseaSdk.recordEvent("tutorial_done", 1, null);
        OverseaSdk.recordEvent("tutorial_done", 1, null);
        // The duplicate unique record leaves a single row, kept with status 1 after it is sent.
        waitFor(() -> rows("level_up").isEmpty() && rows("tutorial_done").equals(Arrays.asList(1)));

        List<String> sent = sentEvents();
        assertEquals(1, Collections.frequency(sent, "tutorial_done"));
        assertEquals(1, Collections.frequency(sent, "yc_heartbeat"));
        JSONObject levelUp = bodies("/events").stream().flatMap(b -> b.getJSONArray("events").stream())
                .map(e -> (JSONObject) e).filter(e -> "level_up".equals(e.getString("key"))).findFirst().get();
        assertEquals(3, levelUp.getJSONObject("ext").getIntValue("lv"));
    }

    @Test
    public void aFailedBatchIsRetriedAndABatchHoldsAtMostTwenty() {
        init();
        waitFor(() -> rows("yc_init").equals(Arrays.asList(1)));
        // Reports now go to a port the BackendServer does not listen on, so the send fails.
        ReportClient.reportHost = "127.0.0.1:1";
        for (int i = 0; i < 25; i++) {
            OverseaSdk.recordEvent("tap", -1, null);
        }
        OverseaSdk.flushEvents();
        // Of the 25 rows, only one batch of 20 is tried and marked -1; the other 5 keep their
        // first status.
        waitFor(() -> Collections.frequency(rows("tap"), -1) == 20);

        ReportClient.reportHost = "127.0.0.1:" + server.port();
        OverseaSdk.flushEvents();
        // With the host restored, a flush sends and deletes 20 rows, which leaves 5, and the last
        // /events body holds exactly 20 events; a third flush clears the rest.
        waitFor(() -> rows("tap").size() == 5);
        List<JSONObject> batches = bodies("/events");
        assertEquals(20, batches.get(batches.size() - 1).getJSONArray("events").size());
        OverseaSdk.flushEvents();
        waitFor(() -> rows("tap").isEmpty());
    }

    @Test
    public void loginSendsTheUserAndHandsTheAnswerBackWithTheDialogClosed() {
        init();
        LoadingDialog.show(activity, "Login");
        android.app.ProgressDialog first = LoadingDialog.dialog;
        LoadingDialog.show(activity, "Login");
        // A one-slot array lets the lambda hand the answer out to the test.
        JSONObject[] answer = new JSONObject[1];
        OverseaSdk.sendRequest("code42", (code, data) -> {
            assertEquals(CodeEnum.SUCCESS, code);
            answer[0] = data;
        });
        waitFor(() -> answer[0] != null);
        assertFalse(LoadingDialog.dialog.isShowing());
        assertFalse(first.isShowing());
        assertEquals("code42", bodies("/login").get(0).getString("open_id"));
        // The server builds user_id as third + "_" + open_id, so "gp_code42" shows the SDK sent
        // third = "gp".
        assertEquals("gp_code42", answer[0].getString("user_id"));
        assertEquals(answer[0].getString("session"), Tracker.getPref("session"));
    }

    @Test
    public void debugLogOnlyWhenEnabled() {
        init();
        // While the first config leaves enabled false, nothing is logged under the yc_sdk_oversea
        // tag.
        AdManager.shouldBlock("max", null);
        assertTrue(ShadowLog.getLogsForTag("yc_sdk_oversea").isEmpty());
        ServerConfig.Builder builder = new ServerConfig.Builder();
        builder.enabled = true;
        builder.scheme = "http";
        builder.dispatchHost = builder.reportHost = "127.0.0.1:" + server.port();
        // Calling init again with enabled true turns logging on for the same hosts.
        OverseaSdk.init(activity, new ServerConfig(builder));
        AdManager.shouldBlock("max", null);
        assertFalse(ShadowLog.getLogsForTag("yc_sdk_oversea").isEmpty());
    }
}
