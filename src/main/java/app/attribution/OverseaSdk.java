/*
 * Collects a device and app profile, keeps it in static fields, and queues SDK events in a local
 * SQLite table that is sent in batches of up to 20. init must run first: it sets appContext, the
 * Tracker prefs, deviceInfo and the restored config and user, which the other methods read.
 * recordEvent inserts a row, can add one-time yc_active and yc_conversion rows when the remote
 * config's triggers match, writes a daily heartbeat and then calls flushEvents. flushEvents marks
 * the batch as in flight and sends it. reportIfDue requests the remote config at most once an
 * hour, and handleConfigResult stores it; the remaining methods show update and error dialogs and
 * forward login and update requests.
 */
package app.attribution;

import app.ads.AdManager;
import app.ads.IronAdManager;
import app.ads.MaxAdapter;
import app.ads.TopOnAdapter;
import app.callback.TipDialog;
import app.config.ServerConfig;
import app.config2.EventRecord;
import app.config2.LoginInfo;
import app.config2.ReportInfo;
import app.config2.ReportPayload;
import app.config2.ThirdPartyUser;
import app.config2.UserInfo;
import app.db.EventDatabase;
import app.report.AdReporter;
import app.report.ReportClient;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.accessibility.AccessibilityManager;

import androidx.fragment.app.FragmentActivity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.android.installreferrer.api.InstallReferrerClient;
import com.garrimex.base.oversea.YcResultListener;
import com.garrimex.base.oversea.web.WebActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

public class OverseaSdk {
    /**
     * Application context saved by init. recordEvent, flushEvents, getMetaData and the update
     * dialog use it, so they depend on init having run.
     */
    public static Context appContext;
    /**
     * Shared device profile built once by init and partly refreshed by flushEvents before key
     * reports. Its contents go into every report payload.
     */
    public static ReportInfo deviceInfo;
    /**
     * Current user, restored from the "user" pref by init and replaced through setUserInfo.
     */
    public static UserInfo userInfo;
    /**
     * Remote config decoded from the encrypted "config" pref or from a server reply. While it is
     * null, event triggers and the tracker start are skipped.
     */
    public static LoginInfo appConfig;
    public static YcResultListener resultListener;
    /**
     * Wall-clock time of the last config request, in ms. It starts at 0, so the first reportIfDue
     * call sends.
     */
    public static long lastReportTime = 0L;
    /**
     * Returns null until init restores a saved user or setUserInfo sets one.
     */
    public static String getUserId() {
        if (userInfo == null) {
            return null;
        } else return userInfo.userId;
    }

    public static void init(Context context,ServerConfig serverConfig) {
        appContext = context;
        // Copies the server settings into static fields of the reporting, web and logging classes,
        // so later requests use these hosts and this scheme.
        AdReporter.dispatchHost = serverConfig.dispatchHost;
        ReportClient.reportHost = serverConfig.reportHost;
        AdReporter.scheme = serverConfig.scheme;
        ReportClient.scheme = serverConfig.scheme;
        WebActivity.protocol = serverConfig.scheme;
        Logger.debugEnabled = serverConfig.enabled;
        // The prefs are created only on the first init; later calls reuse the same instance.
        if (Tracker.prefs == null) {
            Tracker.prefs = context.getSharedPreferences("wz_oversea_sdk", Context.MODE_PRIVATE);}
        // This local shadows the static field and is published only after most fields are filled.
        // Until then, other methods still see the previous profile or null.
        ReportInfo deviceInfo = new ReportInfo();

        deviceInfo.packageName = DeviceInfo.getPackageName(context);
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        deviceInfo.screenWidth = dm.widthPixels;
        deviceInfo.screenHeight = dm.heightPixels;
        deviceInfo.densityDpi = dm.densityDpi;
        PackageInfo packageInfo = null;
        try {
            // If the own package can't be found, versionCode and firstInstallTime fall back to 0
            // and versionName to null.
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        deviceInfo.versionCode = packageInfo == null ? 0 : packageInfo.versionCode;
        deviceInfo.versionName = packageInfo == null ? null : packageInfo.versionName;

        deviceInfo.firstInstallTime = packageInfo == null ? 0 : packageInfo.firstInstallTime;
        String macAddress = "";
        try {
            // Only the wlan0 interface is used. Its address becomes uppercase hex pairs, each
            // followed by a colon, and the trailing colon is cut after the loop. If there is no
            // wlan0, the value stays empty.
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!nif.getName().equalsIgnoreCase("wlan0")) continue;
                StringBuilder result = new StringBuilder();
                for (int i = 0; i < nif.getHardwareAddress().length; i++) {
                    // The & 0xFF mask maps the signed byte to 0..255, so byte -1 gives "ff"
                    // instead of a negative number. Single digits get a leading zero, so 0x0A
                    // becomes "0A".
                    String s = Integer.toHexString(nif.getHardwareAddress()[i] & 0xFF);
                    if (s.length() == 1) {
                        s = "0" + s;
                    }
                    result.append(s.toUpperCase()).append(":");
                }
                macAddress = result.toString();
                break;
            }
            if (macAddress.endsWith(":")) {
                macAddress = macAddress.substring(0, macAddress.lastIndexOf(":"));
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        deviceInfo.mac = macAddress;

        String androidId = "";
        try {
            // Any error is swallowed and leaves the ID empty.
            androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception ignored) {
        }
        deviceInfo.androidId = androidId;
        deviceInfo.installerPackage = context.getPackageManager()
                .getInstallerPackageName(context.getPackageName());
        deviceInfo.manufacturer = android.os.Build.MANUFACTURER;
        deviceInfo.brand = android.os.Build.BRAND;
        deviceInfo.model = android.os.Build.MODEL;
        deviceInfo.sdkInt = android.os.Build.VERSION.SDK_INT;
        deviceInfo.osVersion = android.os.Build.VERSION.RELEASE;
        String simCode = "";
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Any failure, including a missing telephony service, leaves the SIM operator empty.
            simCode = tm.getSimOperator();
        } catch (Throwable ignored) {}
        deviceInfo.simOperator = simCode;
        deviceInfo.country = Locale.getDefault().getCountry();
        deviceInfo.language = Locale.getDefault().getLanguage();
        deviceInfo.userAgent = System.getProperty("http.agent");
        deviceInfo.networkType = DeviceInfo.getNetworkType(context);
        deviceInfo.wifiSsid = DeviceInfo.getWifiSsid(context);
        // emulator detection by hardware name
        String env = DeviceInfo.getSystemProperty("ro.hardware");
        // The result is "unknown" when the property can't be read, "yes" for one of the listed
        // hardware names compared in lower case, and "no" otherwise.
        if (env == null) {
            deviceInfo.isEmulator = "unknown";
        } else {
            switch (env.toLowerCase()) {
                case "cancro":
                case "vbox86":
                case "nox":
                case "ttvm":
                case "vbox":
                case "intel":
                case "android_x86":
                    deviceInfo.isEmulator = "yes";
                    break;
                default:
                    deviceInfo.isEmulator = "no";
                    break;
            }
        }
        // root detection: insecure build or a su binary present
        if ("0".equals(DeviceInfo.getSystemProperty("ro.secure"))) {
            deviceInfo.isRooted = "yes";
        } else {
            // Each known su location is checked, and a single existing path is enough for "yes".
            String[] files = {
                    "/sbin/su",
                    "/system/bin/su",
                    "/system/xbin/su",
                    "/data/local/xbin/su",
                    "/data/local/bin/su",
                    "/system/sd/xbin/su",
                    "/system/bin/failsafe/su",
                    "/data/local/su"
            };
            boolean rooted = false;
            for (String file : files) {
                if (new File(file).exists()) {
                    rooted = true;
                }}
            deviceInfo.isRooted = rooted ? "yes" : "no";
        }
        deviceInfo.proxyStatus = DeviceInfo.getProxyStatus(context);
        // Both switches are read with a default of 0, so a missing value yields "no".
        deviceInfo.devSettingsEnabled = Settings.Secure.getInt(context.getContentResolver(),
                Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) != 0? "yes" : "no";
        deviceInfo.adbEnabled = Settings.Secure.getInt(context.getContentResolver(),
                Settings.Global.ADB_ENABLED, 0) != 0? "yes" : "no";
        deviceInfo.elapsedRealtime = SystemClock.elapsedRealtime();
        deviceInfo.uptimeMillis = SystemClock.uptimeMillis();
        // getMetaData reads appContext, which is set at the top of init, so this call must stay
        // after that assignment.
        deviceInfo.ycVersion = getMetaData("yc.version");
        // A non-empty ro.pscloud.vm.name marks vmType "hema" with that name as vmId. Otherwise a
        // shell command whose output starts with "{" is parsed as JSON, and its "id" becomes vmId
        // with type "xjl". If neither gives output, both fields stay unset.
        String vm =DeviceInfo.execShell("getprop ro.pscloud.vm.name");
        if(!TextUtils.isEmpty(vm)){
            deviceInfo.vmType="hema";
            deviceInfo.vmId=vm;
        }else{
            String s = DeviceInfo.execShell("api sdk/UTIL/GET_ID");
            if(!TextUtils.isEmpty(s) && s.startsWith("{")){
                JSONObject jsonObject =JSON.parseObject(s);
                deviceInfo.vmType="xjl";
                deviceInfo.vmId=jsonObject.getString("id");
            }
        }

        List<String> accessibilityServiceList = new ArrayList<>();
        try {
            // getInt without a default throws when the setting is absent. The catch then leaves
            // the service list empty.
            int enabled = Settings.Secure.getInt(context.getApplicationContext().getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED);

            TextUtils.SimpleStringSplitter colonSplitter = new TextUtils.SimpleStringSplitter(':');
            if (enabled == 1) {
                String settingValue = Settings.Secure.getString(context.getApplicationContext().getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
                if (settingValue != null) {
                    // The setting holds component names separated by colons, so "a/.S1:b/.S2"
                    // yields two entries.
                    colonSplitter.setString(settingValue);
                    while (colonSplitter.hasNext()) {
                        String componentName = colonSplitter.next();
                        accessibilityServiceList.add(componentName);
                    }
                }
            }
        } catch (Exception ignored) {
        }
        // An empty list becomes "". accessibilityEnabled is derived from that string, so "yes"
        // means at least one service is listed.
        deviceInfo.accessibilityServices =
                accessibilityServiceList.size() == 0 ? "" : accessibilityServiceList.toString();
        deviceInfo.accessibilityEnabled =
                TextUtils.isEmpty(deviceInfo.accessibilityServices) ? "no" : "yes";
        deviceInfo.timezone = TimeZone.getDefault().getID();
        // The install referrer is queried only while no "refer" value is stored. The connection
        // result arrives asynchronously in ReferrerListener.
        String refer = Tracker.getPref("refer");
        if (TextUtils.isEmpty(refer)) {
            InstallReferrerClient mInstallReferrerClient = InstallReferrerClient.newBuilder(context).build();
            mInstallReferrerClient.startConnection(new ReferrerListener(mInstallReferrerClient));
        }

        // A fetched advertising ID is set here, but a non-empty saved "advertiser_id" pref
        // replaces it a few lines below.
        String adid = DeviceInfo.fetchAdvertisingId(context);
        if (!TextUtils.isEmpty(adid)) {
            deviceInfo.advertiserId = adid;
        }
        // adv_num is the number of advertiser ID changes counted by setAdvertiserId.
        deviceInfo.advNum = Tracker.prefs.getInt("adv_num", 0);
        // From here on, the new profile is visible to every other method.
        OverseaSdk.deviceInfo = deviceInfo;

        OverseaSdk.deviceInfo.store = serverConfig.store;//上报store
        OverseaSdk.deviceInfo.ycVersion =getMetaData("yc.version") ;
        OverseaSdk.deviceInfo.loginChannel=serverConfig.storeName;
        String adId = Tracker.prefs.getString("advertiser_id", "");
        if (!TextUtils.isEmpty(adId)) {
            OverseaSdk.deviceInfo.advertiserId = adId;}
        // Restores the last remote config from prefs, so triggers and ad settings work before the
        // next server reply. A value that fails to decrypt or parse is ignored, and appConfig
        // keeps its previous value.
        String conf = Tracker.prefs.getString("config", "");
        if (!TextUtils.isEmpty(conf)) {
            try {
                LoginInfo newConfig = new LoginInfo();
                newConfig.fromJson(JSON.parseObject(Tracker.decryptAes(conf)));
                OverseaSdk.appConfig = newConfig;
                AdManager.remoteConfig = newConfig.adConfig;
            } catch (Exception e2) { }
        }

        // The user pref is plain JSON, as written by setUserInfo.
        String user = Tracker.prefs.getString("user", "");
        if (!TextUtils.isEmpty(user)) {
            UserInfo info = new UserInfo();
            info.fromJson(JSON.parseObject(user));
            OverseaSdk.userInfo = info;
            OverseaSdk.deviceInfo.userId = info.userId;}
        // yc_id is created once and then kept in prefs. It is the md5 of ANDROID_ID plus the
        // package name, or of a random UUID plus the package name when there is no ANDROID_ID. The
        // reported ycId hashes that value again with a fixed suffix, so the stored and reported
        // IDs differ.
        String ycId = Tracker.prefs.getString("yc_id", "");
        if (TextUtils.isEmpty(ycId)) {
            String seed = deviceInfo.androidId;
            if (TextUtils.isEmpty(seed)) {
                seed = "" + UUID.randomUUID();
            }
            ycId = Tracker.md5(seed + deviceInfo.packageName);
            Tracker.putPref("yc_id", ycId);
        }
        OverseaSdk.deviceInfo.ycId = Tracker.md5(ycId + "666");
        // is_reset holds the md5 of the device model from the first run. A later run whose model
        // hash differs reports "yes", and the stored hash is not updated.
        String savedModel = Tracker.prefs.getString("is_reset", "");

        if (TextUtils.isEmpty(savedModel)) {
            OverseaSdk.deviceInfo.isReset = "no";
            Tracker.putPref("is_reset", Tracker.md5(OverseaSdk.deviceInfo.model));
        } else {
            if (Tracker.md5(OverseaSdk.deviceInfo.model).equals(savedModel)) {
                OverseaSdk.deviceInfo.isReset = "no";
            } else {
                OverseaSdk.deviceInfo.isReset = "yes";}
        }

        SQLiteOpenHelper eventDatabase = EventDatabase.getInstance(context);

        // Rows left at status 2 were taken by flushEvents but never answered. They go back to 0 so
        // the next flush sends them again.
        ContentValues values = new ContentValues();
        values.put("event_status", 0);
        eventDatabase.getWritableDatabase().update("yc_event", values, "event_status = 2", null);
        // Seeds yc_static with one "arpu" row and one "coin" row starting at 0, only when the key
        // is missing, so repeated inits keep existing totals.
        Cursor cursor = eventDatabase.getReadableDatabase().query("yc_static", null, "static_key = ?", new String[]{"arpu"}, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        if (count == 0) {
            ContentValues values2 = new ContentValues();
            values2.put("static_key", "arpu");
            values2.put("static_ts", System.currentTimeMillis());
            values2.put("static_bid", 0);
            eventDatabase.getWritableDatabase().insert("yc_static", null, values2);
        }
        Cursor cursor2 = eventDatabase.getReadableDatabase().query("yc_static", null, "static_key = ?", new String[]{"coin"}, null, null, null);
        int count2 = cursor2.getCount();
        cursor2.close();
        if (count2 == 0) {
            ContentValues values2 = new ContentValues();
            values2.put("static_key", "coin");
            values2.put("static_ts", System.currentTimeMillis());
            values2.put("static_coin", 0);
            eventDatabase.getWritableDatabase().insert("yc_static", null, values2);
        }

            MaxAdapter.init(context);
        TopOnAdapter.init(context);
            IronAdManager.init(context);
        // Flag 1 makes yc_init unique, so only the first launch stores it. The call still writes
        // the daily heartbeat and flushes pending rows.
        recordEvent("yc_init", 1, null);


        // This runs last, so the config request carries the complete profile.
        reportIfDue();
    }

    public static void reportIfDue() {

        // Throttles config requests to one per hour of wall clock; a call 30 minutes after the
        // last send returns at once. lastReportTime is set before the reply arrives, so a failed
        // request also waits an hour.
        if (System.currentTimeMillis() - lastReportTime < 60 * 60 * 1000) {
            return;}
        lastReportTime = System.currentTimeMillis();
        // handleConfigResult runs for any result code; on failure it still checks whether the
        // tracker should start.
        AdReporter.report(deviceInfo, appConfig, (code, data) -> {
            handleConfigResult(code,data);
        });
    }

    public static void setAdvertiserId(String adId) {

        // The profile field takes the new value even when it is null or empty; the prefs change
        // only for a non-empty ID.
        if (deviceInfo != null) {
            deviceInfo.advertiserId = adId;}
        // adv_num counts changes of the saved ID. Saving "A", then "B", then "A" gives 2, while
        // the first save and repeats of the same ID add nothing.
        if (adId != null && adId.length() != 0) {
            String saved = Tracker.prefs.getString("advertiser_id", "");
            if (TextUtils.isEmpty(saved)) {
                Tracker.putPref("advertiser_id", adId);
            } else {
                if (!adId.equals(saved)) {
                    Tracker.putPref("advertiser_id", adId);
                    int num = Tracker.prefs.getInt("adv_num", 0);
                    Tracker.putInt("adv_num", num + 1);
                }
            }
        }
    }

    public static void showUpdateDialog(Activity activity, String url, String version, String message, boolean forced) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("New Version");
        builder.setMessage(message);
        // A forced update gets no Cancel button, and the dialog is not cancelable, so Update is
        // the only way out.
        if (!forced) {
            builder.setNegativeButton("Cancel", (dialogInterface, i) -> {
                // Remembering this version lets handleUpdateResponse skip it on later type 1
                // checks that aren't forced.
                Tracker.putPref("ignore_version", version);
                try {
                    // Sets the private mShowing flag of the Dialog superclass back to true before
                    // cancel, so the dialog really closes even after Update cleared the flag.
                    Field declaredField = dialogInterface.getClass().getSuperclass().getDeclaredField("mShowing");
                    declaredField.setAccessible(true);
                    declaredField.set(dialogInterface, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                dialogInterface.cancel();
            });
        }
        builder.setPositiveButton("Update", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                try {
                    // Clearing mShowing makes the automatic dismiss after a button click treat the
                    // dialog as already hidden, so the prompt stays on screen after Update is
                    // tapped.
                    Field declaredField = dialogInterface.getClass().getSuperclass().getDeclaredField("mShowing");
                    declaredField.setAccessible(true);
                    declaredField.set(dialogInterface, false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (url.startsWith("market://details?id=")) {
                    openMarket(appContext, url.replace("market://details?id=", ""));
                } else if (url.endsWith(".apk")) {

                } else {
                    Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
                    appContext.startActivity(intent);
                }
            }
        });
        AlertDialog create = builder.create();
        create.setCancelable(false);
        create.show();
    }

    /**
     * Writes deviceInfo.userId, so it needs the profile created by init. Passing null clears both
     * the userId and the saved "user" pref.
     */
    public static void setUserInfo(UserInfo userInfo) {
        OverseaSdk.userInfo = userInfo;
        if (userInfo == null) {
            deviceInfo.userId = null;
        } else {
            deviceInfo.userId = userInfo.userId;
        }
        if (userInfo == null) {
            Tracker.removePref("user");
        } else {
            Tracker.putPref("user", userInfo.toJson());
        }
    }

    public static void handleConfigResult(YcResultListener.CodeEnum code, JSONObject result) {
        if (YcResultListener.CodeEnum.SUCCESS == code) {
            // The encrypted "result" string is saved before it is decoded. A bad value is
            // therefore stored as-is, and init will silently skip it on the next start.
            String remoteConfig = result.getString("result");
            Tracker.putPref("config", remoteConfig);
            try {
                LoginInfo newConfig = new LoginInfo();
                newConfig.fromJson(JSON.parseObject(Tracker.decryptAes(remoteConfig)));
                appConfig = newConfig;
                // loginType and source from the config replace the profile's loginChannel and
                // store only when they are non-empty.
                if (!TextUtils.isEmpty(OverseaSdk.appConfig.loginType)) {
                    deviceInfo.loginChannel = newConfig.loginType;
                }
                if (!TextUtils.isEmpty(OverseaSdk.appConfig.source)) {
                    deviceInfo.store = newConfig.source;
                }
                AdManager.remoteConfig = newConfig.adConfig;

            } catch (Exception e) {
                Logger.logException(e);
            }
        }

        Context context = OverseaSdk.appContext;
        // The tracker starts only when it isn't running, a positive mmp_init time is stored, that
        // time falls on a different calendar day than now in the default time zone, and a config
        // exists. For example, mmp_init from 23:50 yesterday checked at 00:10 today passes, while
        // a value from earlier today does not.
        if (null == Tracker.tracker) {
            long mmpInit = Tracker.prefs.getLong("mmp_init", 0L);
            if (mmpInit > 0) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(mmpInit);
                int savedYear = calendar.get(Calendar.YEAR);
                int savedMonth = calendar.get(Calendar.MONTH);
                int savedDate = calendar.get(Calendar.DATE);
                Calendar calendar2 = Calendar.getInstance();
                int year = calendar2.get(Calendar.YEAR);
                int month = calendar2.get(Calendar.MONTH);
                int date = calendar2.get(Calendar.DATE);
                boolean sameDay = savedYear == year && savedMonth == month && savedDate == date;
                if (!sameDay && OverseaSdk.appConfig != null) {
                    Tracker.initTracker(context, OverseaSdk.appConfig.trackerKey);
                }
            }
        }
    }

    public static void recordEvent(String name, int flag, JSONObject ext) {
        // Flag 1 stores the event only if no row with that key exists; any other flag stores it
        // unconditionally. Flag -1 returns right after the insert, which skips triggers, heartbeat
        // and flush, so such rows wait for a later flush.
        int isUnique = flag == 1 ? 1 : 0;
        SQLiteOpenHelper edb = EventDatabase.getInstance(OverseaSdk.appContext);
        boolean isOk;
        if (isUnique == 1) {
            Cursor cursor = edb.getReadableDatabase().query(
                    "yc_event", null, "event_key = ?", new String[]{name}, null
                    , null, null);
            // The uniqueness check counts rows of every status, so events that were already sent
            // still block duplicates.
            isOk = cursor.getCount() <= 0;
            cursor.close();
        } else isOk = true;
        // An empty name is never stored and counts as a failure.
        if (!isOk || TextUtils.isEmpty(name)) {
            isOk = false;
        } else {
            long v = System.currentTimeMillis();
            try {
                ContentValues values = new ContentValues();
                values.put("event_key", name);
                if (null != ext) {
                    // A null ext leaves the event_ext column empty. flushEvents turns that back
                    // into null.
                    values.put("event_ext", ext.toJSONString());
                }
                values.put("event_ts", v);
                values.put("event_status", 0);
                values.put("event_unique", isUnique);
                edb.getWritableDatabase().insert("yc_event", null, values);
                isOk = true;
            } catch (Exception err) {
                err.printStackTrace();
                isOk = false;
            }
        }
        if (flag == -1) return;
        // Triggers are checked only when this call inserted a row and a config is loaded, so a
        // rejected duplicate unique event fires nothing.
        boolean isMMpEvent = isOk && null != OverseaSdk.appConfig;
        if (isMMpEvent) {
            LoginInfo appConfig = OverseaSdk.appConfig;
            String activeTrigger = appConfig.activeTrigger;
            // The config names the trigger as "key=<event name>". For example, activeTrigger
            // "key=level_5" fires only when name is "level_5". Tracker.trackActive runs on every
            // matching insert, and the yc_active row is added only once.
            if (!TextUtils.isEmpty(activeTrigger) && (("key=" + name).equals(activeTrigger))) {
                Tracker.trackActive(OverseaSdk.appContext);

                SQLiteOpenHelper edb2 = EventDatabase.getInstance(OverseaSdk.appContext);
                Cursor cursor = edb2.getReadableDatabase().query("yc_event", null, "event_key = ?", new String[]{"yc_active"}, null, null, null);
                boolean isOk2 = cursor.getCount() <= 0;
                cursor.close();
                if (isOk2) {
                    long v = System.currentTimeMillis();
                    try {
                        ContentValues values = new ContentValues();
                        values.put("event_key", "yc_active");
                        values.put("event_ts", v);
                        values.put("event_status", 0);
                        values.put("event_unique", 1);
                        edb2.getWritableDatabase().insert("yc_event", null, values);
                    } catch (Exception err) {
                        err.printStackTrace();
                    }
                }
            }
            String conversionTrigger = OverseaSdk.appConfig.conversionTrigger;
            // Same "key=<event name>" rule as above, driven by conversionTrigger, for the one-time
            // yc_conversion row.
            if (!TextUtils.isEmpty(conversionTrigger) && (("key=" + name).equals(conversionTrigger))) {
                Tracker.trackConversion(OverseaSdk.appContext);
                SQLiteOpenHelper edb2 = EventDatabase.getInstance(OverseaSdk.appContext);
                Cursor cursor = edb2.getReadableDatabase().query("yc_event", null, "event_key = ?", new String[]{"yc_conversion"}, null, null, null);
                boolean isOk2 = cursor.getCount() <= 0;
                cursor.close();
                if (isOk2) {
                    long v = System.currentTimeMillis();
                    try {
                        ContentValues values = new ContentValues();
                        values.put("event_key", "yc_conversion");
                        values.put("event_ts", v);
                        values.put("event_status", 0);
                        values.put("event_unique", 1);
                        edb2.getWritableDatabase().insert("yc_event", null, values);
                    } catch (Exception err) {
                        err.printStackTrace();
                    }
                }
            }
        }

        // Adds one yc_heartbeat row per date returned by Tracker.currentDate. The date is saved
        // even if the insert failed, so a failed insert is not retried that day.
        String date = Tracker.currentDate();
        String heartDate = Tracker.prefs.getString("heartbeat", null);
        if (heartDate == null || !heartDate.equals(date)) {
            SQLiteOpenHelper edb2 = EventDatabase.getInstance(OverseaSdk.appContext);
            long v = System.currentTimeMillis();
            try {
                ContentValues values = new ContentValues();
                values.put("event_key", "yc_heartbeat");
                values.put("event_ts", v);
                values.put("event_status", 0);
                values.put("event_unique", 0);
                edb2.getWritableDatabase().insert("yc_event", null, values);
            } catch (Exception err) {
                err.printStackTrace();
            }
            Tracker.putPref("heartbeat", date);
        }

        // Every recording call except flag -1 tries to send pending rows right away.
        flushEvents();
    }

    /**
     * synchronized so that two callers can't select the same pending rows before they are marked
     * with status 2.
     */
    public static synchronized void flushEvents() {
        EventDatabase edb = EventDatabase.getInstance(appContext);
        List<EventRecord> list = new ArrayList<>();
        // Picks rows with status 0 (new) or -1 (failed), capped by the limit "20". Rows beyond
        // that wait for later calls.
        try (Cursor cursor = edb.getReadableDatabase().query(
                "yc_event", null, "event_status <= 0", null
                , null, null, null, "20")) {
            if (null != cursor) {
                if (cursor.moveToFirst()) {
                    do {
                        long id = cursor.getLong(cursor.getColumnIndex("_id"));
                        String eventKey = cursor.getString(cursor.getColumnIndex("event_key"));
                        long eventTs = cursor.getLong(cursor.getColumnIndex("event_ts"));
                        String eventExt = cursor.getString(cursor.getColumnIndex("event_ext"));
                        int eventUnique = cursor.getInt(cursor.getColumnIndex("event_unique"));
                        int eventStatus = cursor.getInt(cursor.getColumnIndex("event_status"));
                        EventRecord e = new EventRecord();
                        e.id = id;
                        e.key = eventKey;
                        e.timestamp = eventTs;
                        e.uniqueFlag = eventUnique;
                        e.status = eventStatus;
                        // An empty ext column becomes null rather than an empty object.
                        e.ext = TextUtils.isEmpty(eventExt) ? null : JSON.parseObject(eventExt);
                        list.add(e);
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // With nothing pending, there is no request and no profile refresh.
        if (list.size() == 0) {
            return;
        }
        // Marks the batch as in flight (2) before sending, so later flushes skip it. The callback
        // below sets 1 on success or -1 on failure, and -1 rows are selected again.
        edb.updateEventStatus(list, 2);
        JSONArray eventArr = new JSONArray();
        boolean statReport = false;
        boolean keyReport = false;
        for (EventRecord event : list) {
            JSONObject e = new JSONObject();
            e.put("key", event.key);
            e.put("ext", event.ext);
            e.put("ts", event.timestamp);
            // fastjson leaves out null values by default, so an event without ext carries no "ext"
            // key in the array.
            eventArr.add(JSON.parseObject(e.toJSONString()));

            // yc_init in a batch adds the property dump and referrer. ad_show, yc_active or
            // yc_conversion trigger the profile refresh below.
            if ("yc_init".equals(event.key)) {
                statReport = true;
            } else if ("ad_show".equals(event.key)) {
                keyReport = true;
            } else if ("yc_active".equals(event.key)) {
                keyReport = true;
            } else if ("yc_conversion".equals(event.key)) {
                keyReport = true;
            }
        }
        if (keyReport) {
            // refresh the volatile device state before a key report
            Context context = appContext;
            ReportInfo info = deviceInfo;
            if (info != null) {
                String accessibility = "unknown";
                try {
                    // Accessibility here comes from the system manager's isEnabled, unlike init,
                    // which derives it from the enabled-services list. Any failure reports
                    // "unknown".
                    accessibility = ((AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE)).isEnabled() ? "yes" : "no";
                } catch (Exception ignored) {
                }
                info.accessibilityEnabled = accessibility;
                info.proxyStatus = DeviceInfo.getProxyStatus(context);
                info.devSettingsEnabled = Settings.Secure.getInt(context.getContentResolver(),
                        Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) != 0 ? "yes" : "no";
                info.adbEnabled = Settings.Secure.getInt(context.getContentResolver(),
                        Settings.Global.ADB_ENABLED, 0) != 0 ? "yes" : "no";
                info.elapsedRealtime = SystemClock.elapsedRealtime();
                info.uptimeMillis = SystemClock.uptimeMillis();
                String androidId = "";
                try {
                    androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                } catch (Exception ignored) {
                }
                info.androidId = androidId;
                info.networkType = DeviceInfo.getNetworkType(context);
                info.wifiSsid = DeviceInfo.getWifiSsid(context);
                String adid = DeviceInfo.fetchAdvertisingId(context);
                if (!TextUtils.isEmpty(adid)) {
                    info.advertiserId = adid;
                }
                info.advNum = Tracker.prefs.getInt("adv_num", 0);
                EventDatabase eventDatabase = EventDatabase.getInstance(context);
                // Attaches what queryEventTimestamp returns for the three milestone keys to the
                // profile.
                info.initEvent = eventDatabase.queryEventTimestamp("yc_init");
                info.activeEvent = eventDatabase.queryEventTimestamp("yc_active");
                info.conversionEvent = eventDatabase.queryEventTimestamp("yc_conversion");
            }
        }

        ReportPayload payload = new ReportPayload();
        payload.timestamp = System.currentTimeMillis();
        // deviceInfo is read without a null check, so flushEvents relies on init having set it.
        payload.ycId = deviceInfo.ycId;
        payload.reportInfo = deviceInfo.toString();
        payload.userId = deviceInfo.userId;
        payload.store = deviceInfo.store;
        payload.packageName = deviceInfo.packageName;
        payload.platform = "android";
        payload.events = eventArr;

        // The mmp_data pref is attached only when it is non-empty.
        String mmpStr = Tracker.getPref("mmp_data");
        if (!TextUtils.isEmpty(mmpStr)) {
            payload.mmpData = mmpStr;}
        if (statReport) {
            JSONObject props = new JSONObject();
            // Each name in PROPERTY_KEYS is read through getprop, with dots turned into
            // underscores, so ro.product.model becomes ro_product_model. Failed reads are skipped,
            // and the whole map is encrypted as one string.
            for (String s : DeviceInfo.PROPERTY_KEYS) {
                try {
                    props.put(s.replaceAll("\\.", "_"), DeviceInfo.execShell("getprop " + s));
                } catch (Exception e2) { }
            }
            payload.encryptedProps = Tracker.encrypt(props.toJSONString());
            payload.refer = Tracker.prefs.getString("refer", null);
        }
        // The callback updates the same list that was marked 2 above, so exactly these rows end at
        // 1 or -1.
        ReportClient.send(payload, (code, data) -> {
            if (YcResultListener.CodeEnum.SUCCESS == code) {
                edb.updateEventStatus(list, 1);
            } else {
                edb.updateEventStatus(list, -1);
            }
        });
    }

    /**
     * Returns null when the own package can't be found. It needs appContext to be set.
     */
    public static String getMetaData(String name) {
        try {
            ApplicationInfo ai = appContext.getPackageManager()
                    .getApplicationInfo(appContext.getPackageName(), PackageManager.GET_META_DATA);
            return ai.metaData.getString(name);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Launches the market URI directly in an activity of the com.android.vending package when one
     * resolves it, and otherwise opens the web store page. Returns true only when the store app
     * was launched.
     */
    public static boolean openMarket(Context context, String packageName) {
        boolean marketFound = false;
        final Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + packageName));
        final List<ResolveInfo> otherApps = context.getPackageManager().queryIntentActivities(intent, 0);
        for (ResolveInfo otherApp : otherApps) {
            if (otherApp.activityInfo.applicationInfo.packageName
                    .equals("com.android.vending")) {
                final ActivityInfo otherAppActivity = otherApp.activityInfo;
                final ComponentName componentName = new ComponentName(
                        otherAppActivity.applicationInfo.packageName,
                        otherAppActivity.name
                );
                // NEW_TASK allows starting from a non-activity context such as appContext.
                // CLEAR_TOP and RESET_TASK_IF_NEEDED reuse an existing store task.
                intent.addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK |
                                Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED |
                                Intent.FLAG_ACTIVITY_CLEAR_TOP
                );
                intent.setComponent(componentName);
                context.startActivity(intent);
                marketFound = true;
                break;
            }
        }

        if (!marketFound) {
            final Intent webIntent = new Intent("android.intent.action.VIEW",
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
            webIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(webIntent);
            return false;
        }

        return true;
    }

    /**
     * Sends the code in every identity field of the third-party user, with the profile's store as
     * the party name and the profile string as the device. The loading dialog is dismissed before
     * the listener gets the result.
     */
    public static void sendRequest(String code, YcResultListener listener) {
        ThirdPartyUser u = new ThirdPartyUser();
        u.thirdParty = OverseaSdk.deviceInfo.store;
        u.code = code;
        u.openId = code;
        u.unionId = code;
        u.nickname = code;
        u.device = OverseaSdk.deviceInfo.toString();
        u.email = "";
        AdReporter.sendUser(u, (code1, data) -> {
            LoadingDialog.dismiss();
            listener.finish(code1,data);
        });
    }

    public static void checkUpdate(
            Activity activity, int type
            , YcResultListener listener
    ) {
        // type picks the behaviour in handleUpdateResponse: 0 only returns the data, 1 respects an
        // ignored version, and any other value always prompts.
        AdReporter.fetchUpdate((code,data)->{
                handleUpdateResponse(listener, type, activity, code, data);
        });
    }

    public static void handleUpdateResponse(
            YcResultListener listener, int type
            , Activity activity
            , YcResultListener.CodeEnum code, JSONObject data
    ) {
        // Any non-success result is passed on as NO_DATA with an empty object, and no dialog is
        // shown.
        if (!YcResultListener.CodeEnum.SUCCESS.equals(code)) {
            listener.finish(YcResultListener.CodeEnum.NO_DATA, new JSONObject());
            return;
        }
        String jumpUrl = data.getString("url");
        String version = data.getString("version");
        String content = data.getString("content");
        if (TextUtils.isEmpty(content)) {
            content = "Fix Bug";
        }
        boolean forceFlag;
        if (data.containsKey("force")) {
            // The update is forced only when "force" is the integer 1. An absent or null value
            // means optional.
            forceFlag = data.getInteger("force") != null && data.getInteger("force") == 1;
        } else {
            forceFlag = false;
        }

        // Appends the version change; versionName 1.2 and version 1.3 give "v1.2 -> v1.3" on a new
        // line.
        content = content + "\nv" + OverseaSdk.deviceInfo.versionName + " -> v" + version;
        if(type==0){
            listener.finish(YcResultListener.CodeEnum.SUCCESS, data);
            return;
        }

        // A version saved by Cancel is skipped only for type 1 and only when the update isn't
        // forced; a forced update prompts again.
        if (type==1 && !forceFlag) {
            String ignoreVersion = Tracker.prefs.getString("ignore_version", "");
            if (ignoreVersion.equals(version)) {
                listener.finish(YcResultListener.CodeEnum.SUCCESS, data);
                return;
            }
        }
        // The dialog must be built on the main thread. From another thread it is posted with
        // runOnUiThread, and the listener gets SUCCESS without waiting for it.
        if (Looper.getMainLooper().isCurrentThread()) {
            showUpdateDialog(activity, jumpUrl, version, content, forceFlag);

        } else {
            final String message = content;
            activity.runOnUiThread(() -> showUpdateDialog(activity, jumpUrl, version, message, forceFlag));
        }
        listener.finish(YcResultListener.CodeEnum.SUCCESS, data);
    }

    public static boolean showErrorIfFailed(FragmentActivity activity
            , YcResultListener.CodeEnum code
            , JSONObject data
    ) {
        boolean shown;
        // Success shows nothing and returns false; any other code shows a TipDialog titled with
        // the numeric code and returns true.
        if (YcResultListener.CodeEnum.SUCCESS.equals(code)) {
            shown = false;
        } else {
            JSONObject msg = new JSONObject();
            msg.put("client_error_code", code.getCode());
            msg.put("client_error_msg", code.getMessage());
            String message;
            // Only OTHER_ERROR with a "msg" field uses the server text. In that case all server
            // fields are merged into msg and can overwrite the client_error keys. Other failures
            // show the code's own message.
            if (YcResultListener.CodeEnum.OTHER_ERROR.equals(code)
                    && null != data && data.containsKey("msg")) {
                for (String key : data.keySet()) {
                    msg.put(key, data.get(key));}
                message = data.getString("msg");
            } else {
                message = code.getMessage();
            }
            String title = "ERROR[" + code.getCode() + "]";
            TipDialog dialog = new TipDialog(title, message, true, "OK", "Copy It");
            // The merged error object is wrapped in EventPayload and handed to the dialog's
            // callback.
            dialog.callback = new EventPayload(msg);
            // The app's package name is used as the fragment tag.
            dialog.show(activity.getSupportFragmentManager()
                    , DeviceInfo.getPackageName(activity.getApplicationContext()));
            shown = true;
        }
        return shown;
    }
}
