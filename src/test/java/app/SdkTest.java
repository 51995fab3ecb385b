package app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.alibaba.fastjson.JSONObject;

import app.ads.AdManager;
import app.ads.IronAdManager;
import app.ads.MaxAdapter;
import app.ads.TopOnAdapter;
import app.attribution.LoadingDialog;
import app.attribution.OverseaSdk;
import app.attribution.Tracker;
import app.config.ServerConfig;
import app.config2.UserInfo;
import app.db.EventDatabase;
import backend.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/**
 * Starts the stand-in back end on a free port and a host Activity; the SDK's statics outlive a
 * Robolectric test, so they are put back to a fresh process's values first.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTest {
    protected BackendServer server;
    protected FragmentActivity activity;

    @Before
    public void startHostAndBackEnd() throws Exception {
        newProcess();
        AdManager.loadingMap.clear();
        AdManager.allowedSources.clear();
        AdManager.blockReasons.clear();
        AdManager.remoteConfig = null;
        AdManager.resultListener = null;
        AdManager.lastShowTime = 0;
        AdManager.failCount = 0;
        AdManager.failNotified = false;
        MaxAdapter.initialized = TopOnAdapter.initialized = IronAdManager.initialized = false;
        MaxAdapter.appOpenAd = MaxAdapter.interstitialAd = MaxAdapter.rewardedAd = null;
        TopOnAdapter.appOpenAd = TopOnAdapter.interstitialAd = TopOnAdapter.rewardedAd = null;
        IronAdManager.interstitialRecord = IronAdManager.rewardedRecord = null;
        IronAdManager.interstitialPullId = IronAdManager.rewardedPullId = null;
        LoadingDialog.dialog = null;
        Tracker.tracker = null;
        server = new BackendServer(0, new JSONObject());
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    /** Lets answers still in flight land in this test, not in the next one. */
    @After
    public void stopBackEnd() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        server.stop();
        System.getProperties().stringPropertyNames().stream()
                .filter(k -> k.startsWith("stub.")).forEach(System::clearProperty);
    }

    /** What a new process of the same app starts with: prefs and the database stay. */
    protected static void newProcess() {
        OverseaSdk.deviceInfo = null;
        OverseaSdk.userInfo = null;
        OverseaSdk.appConfig = null;
        OverseaSdk.lastReportTime = 0;
        Tracker.prefs = null;
        EventDatabase.instance = null;
    }

    protected ServerConfig config() {
        ServerConfig.Builder builder = new ServerConfig.Builder();
        builder.scheme = "http";
        builder.dispatchHost = "127.0.0.1:" + server.port();
        builder.reportHost = builder.dispatchHost;
        return new ServerConfig(builder);
    }

    protected void init() {
        OverseaSdk.init(activity, config());
    }

    protected static UserInfo user(String id) {
        UserInfo user = new UserInfo();
        user.userId = id;
        return user;
    }

    /** Runs the main Looper (not its clock) until the condition holds; the HTTP calls run for real. */
    protected static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out");
    }

    protected List<JSONObject> bodies(String path) {
        return server.requests.stream().filter(r -> path.equals(r.getString("path")))
                .map(r -> r.getJSONObject("body")).collect(Collectors.toList());
    }

    /** Keys of every event the report host received, in order. */
    protected List<String> sentEvents() {
        return bodies("/events").stream().flatMap(b -> b.getJSONArray("events").stream())
                .map(e -> ((JSONObject) e).getString("key")).collect(Collectors.toList());
    }

    /** event_status of each yc_event row with that key. */
    protected static List<Integer> rows(String key) {
        try (Cursor c = EventDatabase.instance.getReadableDatabase().query("yc_event",
                new String[]{"event_status"}, "event_key = ?", new String[]{key}, null, null, "_id")) {
            List<Integer> list = new java.util.ArrayList<>();
            while (c.moveToNext()) {
                list.add(c.getInt(0));
            }
            return list;
        }
    }
}
