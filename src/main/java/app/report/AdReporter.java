/*
 * Builds a JSON body for each dispatch-host endpoint and passes it to ReportClient.post with
 * scheme and dispatchHost, so each listener is called on the main thread. Login and logout wrap
 * the caller's listener. On SUCCESS they first update the stored session, and logout also clears
 * the SDK user, before forwarding. The caller therefore already sees the new state. Other codes
 * are forwarded unchanged.
 */
package app.report;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.garrimex.base.oversea.YcResultListener;

import app.attribution.OverseaSdk;
import app.attribution.Tracker;
import app.config2.LoginInfo;
import app.config2.ReportInfo;
import app.config2.RevenueRecord;
import app.config2.ThirdPartyUser;

/**
 * Calls to the dispatch host: device report, ad revenue, login, logout and the update offer.
 */
public class AdReporter {
    /**
     * Both are read on every call rather than captured, so they must be set before the first
     * request.
     */
    public static String dispatchHost;
    public static String scheme;

    public static void report(RevenueRecord record, YcResultListener l) {
        ReportClient.post(scheme, dispatchHost, "/revenue", (JSONObject) JSON.toJSON(record), l);
    }

    public static void report(ReportInfo info, LoginInfo config, YcResultListener l) {
        JSONObject body = new JSONObject();
        body.put("info", info.toString());
        // A missing config is put as null, which fastjson leaves out of the serialized body by
        // default.
        body.put("config", config == null ? null : config.toJson());
        ReportClient.post(scheme, dispatchHost, "/device", body, l);
    }

    /**
     * A successful login answer's session is kept under the pref "session" for the web portal
     * and logout.
     */
    public static void sendUser(ThirdPartyUser user, YcResultListener l) {
        ReportClient.post(scheme, dispatchHost, "/login", JSON.parseObject(user.toJson()), (code, data) -> {
            if (YcResultListener.CodeEnum.SUCCESS == code) {
                // The pref is written before the caller's listener runs, so code reacting to a
                // successful login can already read the session.
                Tracker.putPref("session", data.getString("session"));
            }
            l.finish(code, data);
        });
    }

    public static void fetchUpdate(YcResultListener l) {
        JSONObject body = new JSONObject();
        body.put("pkg", OverseaSdk.deviceInfo.packageName);
        body.put("version", OverseaSdk.deviceInfo.versionName);
        ReportClient.post(scheme, dispatchHost, "/update", body, l);
    }

    /**
     * On success the session is dropped and the user cleared.
     */
    public static void registerLogout(YcResultListener l) {
        JSONObject body = new JSONObject();
        body.put("session", Tracker.getPref("session"));
        ReportClient.post(scheme, dispatchHost, "/logout", body, (code, data) -> {
            if (YcResultListener.CodeEnum.SUCCESS == code) {
                // The session and user are cleared before forwarding, so a listener that finishes
                // a page sees the logged-out state.
                Tracker.removePref("session");
                OverseaSdk.setUserInfo(null);
            }
            l.finish(code, data);
        });
    }
}
