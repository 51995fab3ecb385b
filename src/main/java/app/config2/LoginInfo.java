/*
 * Holds the logged-in account's data and converts it to and from JSON. Most keys are not literal
 * strings; NetworkIds.toAlphabetString builds them from int arrays. toJson and fromJson build each
 * key from the same array, so changing an array on only one side breaks the round trip. Only
 * login_type and source are literal keys.
 */
package app.config2;

import app.attribution.NetworkIds;

import com.alibaba.fastjson.JSONObject;

public class LoginInfo {
    public int uid;
    public String accountName;
    public String sessionToken;
    public String trackerKey;
    public String activeTrigger;
    public String conversionTrigger;
    public String loginType;
    public String source;
    public JSONObject adConfig;

    public String toJson() {
        JSONObject json = new JSONObject();
        json.put("source", source);
        json.put("login_type", loginType);
        // uid is an int, so it is written as a JSON number. fromJson reads it back with
        // getIntValue.
        json.put(NetworkIds.toAlphabetString(new int[]{23, 6, 19, 20, 10, 16, 15}), uid);
        json.put(NetworkIds.toAlphabetString(new int[]{10, 17}), accountName);
        json.put(NetworkIds.toAlphabetString(new int[]{4, 16, 22, 15, 21, 19, 26}), sessionToken);
        json.put(NetworkIds.toAlphabetString(new int[]{2, 17, 17, 0, 12, 6, 26}), trackerKey);
        json.put(NetworkIds.toAlphabetString(new int[]{2, 4, 21, 10, 23, 6}), activeTrigger);
        json.put(NetworkIds.toAlphabetString(new int[]{4, 16, 15, 23, 6, 19, 20, 10, 16, 15}), conversionTrigger);
        // adConfig is put as a JSONObject, so it nests as an object rather than as a quoted
        // string. fromJson reads it back with getJSONObject.
        json.put(NetworkIds.toAlphabetString(new int[]{2, 5, 0, 4, 16, 15, 7, 10, 8}), adConfig);
        return json.toJSONString();
    }

    /**
     * Null input leaves every field unchanged. Keys missing from the input set string and object
     * fields to null, and uid to 0.
     */
    public void fromJson(JSONObject json) {
        if (json == null) {
            return;
        }
        uid = json.getIntValue(NetworkIds.toAlphabetString(new int[]{23, 6, 19, 20, 10, 16, 15}));
        accountName = json.getString(NetworkIds.toAlphabetString(new int[]{10, 17}));
        sessionToken = json.getString(NetworkIds.toAlphabetString(new int[]{4, 16, 22, 15, 21, 19, 26}));
        trackerKey = json.getString(NetworkIds.toAlphabetString(new int[]{2, 17, 17, 0, 12, 6, 26}));
        activeTrigger = json.getString(NetworkIds.toAlphabetString(new int[]{2, 4, 21, 10, 23, 6}));
        conversionTrigger = json.getString(NetworkIds.toAlphabetString(new int[]{4, 16, 15, 23, 6, 19, 20, 10, 16, 15}));
        loginType = json.getString("login_type");
        source = json.getString("source");
        adConfig = json.getJSONObject(NetworkIds.toAlphabetString(new int[]{2, 5, 0, 4, 16, 15, 7, 10, 8}));
    }
}
