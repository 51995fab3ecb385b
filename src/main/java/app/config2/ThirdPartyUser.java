/*
 * Holds a third-party login's identity data and turns it into a JSON string with snake_case keys
 * such as open_id and header_url. thirdParty is written under "third".
 */
package app.config2;

import com.alibaba.fastjson.JSONObject;

public class ThirdPartyUser {
    public String thirdParty;
    public String code;
    public String device;

    public String openId;
    public String unionId;
    public String nickname;
    public String email;
    public String headerUrl;

    public String toJson() {
        JSONObject json = new JSONObject();
        json.put("third", this.thirdParty);
        json.put("code", this.code);
        json.put("device", this.device);
        json.put("open_id", this.openId);
        json.put("union_id", this.unionId);
        json.put("nickname", this.nickname);
        json.put("email", this.email);
        json.put("header_url", this.headerUrl);
        return json.toJSONString();
    }
}
