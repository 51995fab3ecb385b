/*
 * Holds device, app and install data and serializes it in two forms. toJson returns a small,
 * unencrypted JSONObject with a subset of the fields. toString writes a much larger set, adds a
 * constant platform entry, and passes the JSON text through Tracker.encrypt, so its result is not
 * plain JSON. Keys in both come from NetworkIds.toAlphabetString. Most fields that both methods
 * write use the same int array in each, but imei does not. Many fields, from reservedText onward,
 * are written by neither method.
 */
package app.config2;

import app.attribution.NetworkIds;
import app.attribution.Tracker;

import com.alibaba.fastjson.JSONObject;

public class ReportInfo {

    /**
     * Boxed types let an unset value stay null. The three long counters below are primitives, so
     * they default to 0 and always carry a number.
     */
    public Integer screenWidth;
    public Integer channelId;
    public Integer gameId;
    public Integer sceneId;
    public String userId;
    public Long startTime;
    public String deviceId;
    public String imei;
    public String androidId;
    public String oaid;
    public String packageName;
    public String appName;
    public String appKey;
    public Integer appIdentifier;
    public String networkType;
    public String ipAddress;
    public String mac;
    public String osVersion;
    public String brand;
    public String model;
    public String resolution;
    public String carrier;
    public String language;
    public String timezone;
    public String country;
    public String province;
    public String city;
    public String region;
    public String sessionId;

    public Long startOffset;
    public Long endOffset;
    public String primaryTag;
    public String secondaryTag;
    public String groupTag;
    public String scopeTag;
    public String extraParams;
    // declared but not written to either payload
    public String reservedText;
    public String markText;
    public String ownerTag;
    public String originTag;
    public Integer sequenceNumber;
    /**
     * Written only by toString. When never set they are sent as 0, which is indistinguishable from
     * a real count of zero.
     */
    public long primaryCount;
    public long secondaryCount;
    public long tertiaryCount;
    // filled by OverseaSdk.init and read by the web portal and the ad rules
    public Integer screenHeight;
    public Integer densityDpi;
    public Integer versionCode;
    public String versionName;
    public Long firstInstallTime;
    public String installerPackage;
    public String manufacturer;
    public Integer sdkInt;
    public String simOperator;
    public String userAgent;
    public String wifiSsid;
    public String isEmulator;
    public String isRooted;
    public String proxyStatus;
    public String devSettingsEnabled;
    public String adbEnabled;
    public Long elapsedRealtime;
    public Long uptimeMillis;
    public String ycVersion;
    public String vmType;
    public String vmId;
    public String accessibilityServices;
    public String accessibilityEnabled;
    public String advertiserId;
    public Integer advNum;
    public String store;
    public String loginChannel;
    public String ycId;
    public String isReset;
    public Long initEvent;
    public Long activeEvent;
    public Long conversionEvent;

    /**
     * Returns the JSONObject itself rather than text, so callers can add entries before sending.
     * It includes none of the network address, location, session or counter fields.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        json.put(NetworkIds.toAlphabetString(new int[]{2, 17, 17, 0, 23, 15}), userId);
        // This imei key uses a different int array from the one in toString, so the two payloads
        // name this value differently.
        json.put(NetworkIds.toAlphabetString(new int[]{2, 15, 5, 19, 16, 10, 5, 0, 10, 5}), imei);
        json.put(NetworkIds.toAlphabetString(new int[]{2, 5, 23, 6, 19, 21, 10, 20, 6, 19, 0, 10, 5}), androidId);
        json.put(NetworkIds.toAlphabetString(new int[]{23, 6, 15, 5, 16, 19}), packageName);
        json.put(NetworkIds.toAlphabetString(new int[]{3, 19, 2, 15, 5}), appName);
        json.put(NetworkIds.toAlphabetString(new int[]{14, 16, 5, 6, 13}), appKey);
        json.put(NetworkIds.toAlphabetString(new int[]{2, 17, 10, 0, 13, 6, 23, 6, 13}), appIdentifier);
        json.put(NetworkIds.toAlphabetString(new int[]{16, 20, 0, 23, 15}), networkType);
        json.put(NetworkIds.toAlphabetString(new int[]{13, 2, 15, 8, 22, 2, 8, 6}), osVersion);
        json.put(NetworkIds.toAlphabetString(new int[]{26, 4, 0, 20, 5, 12, 0, 23, 15}), primaryTag);
        json.put(NetworkIds.toAlphabetString(new int[]{26, 4, 0, 10, 5}), secondaryTag);
        json.put(NetworkIds.toAlphabetString(new int[]{21, 10, 14, 6, 27, 16, 15, 6}), extraParams);
        json.put(NetworkIds.toAlphabetString(new int[]{17, 12, 8}), markText);
        json.put(NetworkIds.toAlphabetString(new int[]{22, 20, 6, 19, 0, 10, 5}), ownerTag);
        json.put(NetworkIds.toAlphabetString(new int[]{20, 16, 22, 19, 4, 6}), originTag);
        return json;
    }

    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        // The first entry is a constant platform string, not a field, so it is present even when
        // every field is unset.
        json.put(NetworkIds.toAlphabetString(new int[]{17, 13, 2, 21}), "android");
        json.put(NetworkIds.toAlphabetString(new int[]{24}), screenWidth);
        json.put(NetworkIds.toAlphabetString(new int[]{9}), channelId);
        json.put(NetworkIds.toAlphabetString(new int[]{5, 17, 10}), gameId);
        json.put(NetworkIds.toAlphabetString(new int[]{2, 17, 17, 0, 23, 4}), sceneId);
        json.put(NetworkIds.toAlphabetString(new int[]{2, 17, 17, 0, 23, 15}), userId);
        json.put(NetworkIds.toAlphabetString(new int[]{7, 10, 20}), startTime);
        json.put(NetworkIds.toAlphabetString(new int[]{14, 2, 4}), deviceId);
        json.put(NetworkIds.toAlphabetString(new int[]{2, 15, 10, 5}), imei);
        json.put(NetworkIds.toAlphabetString(new int[]{2, 5, 23, 6, 19, 21, 10, 20, 6, 19, 0, 10, 5}), androidId);
        json.put(NetworkIds.toAlphabetString(new int[]{10, 15, 20, 21, 2, 13, 13, 6, 19}), oaid);
        json.put(NetworkIds.toAlphabetString(new int[]{23, 6, 15, 5, 16, 19}), packageName);
        json.put(NetworkIds.toAlphabetString(new int[]{3, 19, 2, 15, 5}), appName);
        json.put(NetworkIds.toAlphabetString(new int[]{14, 16, 5, 6, 13}), appKey);
        json.put(NetworkIds.toAlphabetString(new int[]{2, 17, 10, 0, 13, 6, 23, 6, 13}), appIdentifier);
        json.put(NetworkIds.toAlphabetString(new int[]{16, 20, 0, 23, 15}), networkType);
        json.put(NetworkIds.toAlphabetString(new int[]{16, 17, 4, 16, 5, 6}), ipAddress);
        json.put(NetworkIds.toAlphabetString(new int[]{13, 16, 4, 2, 13}), mac);
        json.put(NetworkIds.toAlphabetString(new int[]{13, 2, 15, 8, 22, 2, 8, 6}), osVersion);
        json.put(NetworkIds.toAlphabetString(new int[]{22, 2, 0, 20, 26, 20, 21, 6, 14}), brand);
        json.put(NetworkIds.toAlphabetString(new int[]{22, 2, 0, 24, 6, 3}), null);
        json.put(NetworkIds.toAlphabetString(new int[]{15, 6, 21}), model);
        json.put(NetworkIds.toAlphabetString(new int[]{24, 10, 7, 10, 0, 20, 20, 10, 5}), resolution);
        json.put(NetworkIds.toAlphabetString(new int[]{20, 10, 14, 22, 13, 2, 21, 16, 19}), carrier);
        json.put(NetworkIds.toAlphabetString(new int[]{19, 16, 16, 21}), language);
        json.put(NetworkIds.toAlphabetString(new int[]{2, 20, 20, 10, 20, 21}), timezone);
        json.put(NetworkIds.toAlphabetString(new int[]{23, 17, 15}), country);
        json.put(NetworkIds.toAlphabetString(new int[]{5, 6, 23}), province);
        json.put(NetworkIds.toAlphabetString(new int[]{22, 20, 3}), city);
        json.put(NetworkIds.toAlphabetString(new int[]{19, 6, 20, 6, 21}), region);
        json.put(NetworkIds.toAlphabetString(new int[]{26, 22, 15}), sessionId);
        json.put(NetworkIds.toAlphabetString(new int[]{6, 19, 21}), startOffset);
        json.put(NetworkIds.toAlphabetString(new int[]{22, 14}), endOffset);
        json.put(NetworkIds.toAlphabetString(new int[]{26, 4, 0, 20, 5, 12, 0, 23, 15}), primaryTag);
        json.put(NetworkIds.toAlphabetString(new int[]{26, 4, 0, 10, 5}), secondaryTag);
        json.put(NetworkIds.toAlphabetString(new int[]{26, 22, 15, 0, 10, 5}), groupTag);
        json.put(NetworkIds.toAlphabetString(new int[]{2, 20, 20, 10, 20, 21, 0, 20, 6, 19, 23, 10, 4, 6}), scopeTag);
        json.put(NetworkIds.toAlphabetString(new int[]{21, 10, 14, 6, 27, 16, 15, 6}), extraParams);
        json.put(NetworkIds.toAlphabetString(new int[]{17, 12, 8}), markText);
        json.put(NetworkIds.toAlphabetString(new int[]{22, 20, 6, 19, 0, 10, 5}), ownerTag);
        json.put(NetworkIds.toAlphabetString(new int[]{20, 16, 22, 19, 4, 6}), originTag);
        // sequenceNumber is boxed and may be null, whereas the three counts that follow are
        // primitive longs and always have a value.
        json.put(NetworkIds.toAlphabetString(new int[]{2, 5, 23, 0, 15, 22, 14}), sequenceNumber);
        json.put(NetworkIds.toAlphabetString(new int[]{26, 4, 0, 10, 15, 10, 21}), primaryCount);
        json.put(NetworkIds.toAlphabetString(new int[]{26, 4, 0, 2, 4, 21, 10, 23, 6}), secondaryCount);
        json.put(NetworkIds.toAlphabetString(new int[]{26, 4, 0, 4, 16, 15, 23, 6, 19, 20, 10, 16, 15}), tertiaryCount);
        // The whole JSON text is encrypted, so callers get the encrypted string rather than JSON.
        // String concatenation with a ReportInfo also yields this encrypted form, because it calls
        // toString.
        return Tracker.encrypt(json.toJSONString());
    }
}
