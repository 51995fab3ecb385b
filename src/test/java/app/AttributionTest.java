/*
 * Robolectric tests of when the attribution tracker starts, the referrer and advertiser-id prefs,
 * and the restart after a day. Results are checked through Tracker's prefs and tracker, event rows
 * and posted bodies. initWithConfig serves a LoginInfo as the config answer before init and waits
 * until the SDK holds it, so triggers are in place before any event is recorded.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.tenjin.android.TenjinSDK;

import app.attribution.OverseaSdk;
import app.attribution.Tracker;
import app.config2.LoginInfo;

import org.junit.Test;

import java.util.Arrays;

public class AttributionTest extends SdkTest {

    private void initWithConfig(String activeTrigger, String conversionTrigger) {
        LoginInfo config = new LoginInfo();
        config.trackerKey = "tenjin_attribution";
        config.activeTrigger = activeTrigger;
        config.conversionTrigger = conversionTrigger;
        server.settings.put("config", config.toJson());
        init();
        waitFor(() -> OverseaSdk.appConfig != null);
    }

    @Test
    public void keyTriggersStartTheTrackerWithTheConfigKeyAndSaveTheAttribution() {
        initWithConfig("key=level_5", "key=first_buy");
        OverseaSdk.recordEvent("level_4", 0, null);
        // level_4 does not match key=level_5, so no tracker starts yet.
        assertNull(Tracker.tracker);

        // The matching event starts the tracker with the config key and stamps mmp_init. The saved
        // mmp_data then carries that key, and one yc_attribution row and one yc_active row follow.
        OverseaSdk.recordEvent("level_5", 0, null);
        TenjinSDK tracker = Tracker.tracker;
        assertEquals("tenjin_attribution", tracker.apiKey);
        assertTrue(tracker.connected);
        assertTrue(Tracker.prefs.getLong("mmp_init", 0) > 0);
        waitFor(() -> !Tracker.getPref("mmp_data").isEmpty());
        assertEquals("tenjin_attribution", JSON.parseObject(Tracker.getPref("mmp_data")).getString("api_key"));
        assertEquals(1, rows("yc_attribution").size());
        assertEquals(1, rows("yc_active").size());

        OverseaSdk.recordEvent("first_buy", 0, null);
        OverseaSdk.recordEvent("first_buy", 0, null);
        // Each first_buy reaches the tracker as yc_conversion, but only one yc_conversion row is
        // written.
        assertEquals(Arrays.asList("yc_conversion", "yc_conversion"), tracker.events);
        assertEquals(1, rows("yc_conversion").size());
    }

    @Test
    public void referrerAndAdvertiserIdAreSavedAndIdChangesCounted() {
        init();
        // In this environment the referrer pref reads FEATURE_NOT_SUPPORTED, and the first events
        // body carries the same value.
        assertEquals("FEATURE_NOT_SUPPORTED", Tracker.getPref("refer"));
        waitFor(() -> rows("yc_init").equals(Arrays.asList(1)));
        assertEquals("FEATURE_NOT_SUPPORTED", bodies("/events").get(0).getString("refer"));

        OverseaSdk.setAdvertiserId("ad-1");
        OverseaSdk.setAdvertiserId("ad-1");
        // Repeating the same id leaves adv_num at 0. A different id counts one change and is
        // saved, while an empty id is ignored.
        assertEquals(0, Tracker.prefs.getInt("adv_num", 0));
        OverseaSdk.setAdvertiserId("ad-2");
        assertEquals(1, Tracker.prefs.getInt("adv_num", 0));
        assertEquals("ad-2", Tracker.getPref("advertiser_id"));
        OverseaSdk.setAdvertiserId("");
        assertEquals("ad-2", Tracker.getPref("advertiser_id"));
    }

    @Test
    public void aServedConfigRestartsTheTrackerOnlyOnADayAfterItsFirstStart() {
        // Prefs are opened directly so mmp_init is in place before init reads it.
        Tracker.prefs = activity.getSharedPreferences("wz_oversea_sdk", android.content.Context.MODE_PRIVATE);
        // A first start moments ago means the served config must not start the tracker.
        Tracker.putLong("mmp_init", System.currentTimeMillis());
        initWithConfig(null, null);
        assertNull(Tracker.tracker);

        newProcess();
        Tracker.prefs = activity.getSharedPreferences("wz_oversea_sdk", android.content.Context.MODE_PRIVATE);
        // Two days ago is 2 × 24 × 3600 × 1000 = 172,800,000 ms, past one day, so in a new process
        // the served config starts the tracker with its key.
        Tracker.putLong("mmp_init", System.currentTimeMillis() - 2 * 24 * 3600 * 1000L);
        initWithConfig(null, null);
        waitFor(() -> Tracker.tracker != null);
        assertEquals("tenjin_attribution", Tracker.tracker.apiKey);
    }
}
