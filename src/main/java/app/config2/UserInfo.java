package app.config2;

import com.alibaba.fastjson.JSONObject;

/**
 * The logged-in user. toJson is what OverseaSdk saves and fromJson reads back at the next init.
 */
public class UserInfo {
    public String userId;

    public void fromJson(JSONObject json) {
        if (json == null) {
            return;
        }
        userId = json.getString("user_id");
    }

    public String toJson() {
        JSONObject json = new JSONObject();
        json.put("user_id", userId);
        return json.toJSONString();
    }
}
