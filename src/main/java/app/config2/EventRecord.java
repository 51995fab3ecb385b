/*
 * Holds one stored tracking event. toString emits only key, ext and timestamp (as "ts") as JSON,
 * leaving id, uniqueFlag and status out.
 */
package app.config2;

import com.alibaba.fastjson.JSONObject;

public class EventRecord {
    public long id;
    public String key;
    public JSONObject ext;
    public long timestamp;
    public int uniqueFlag;
    public int status;

    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        json.put("key", key);
        json.put("ext", ext);
        json.put("ts", timestamp);
        return json.toJSONString();
    }
}
