/*
 * Public fields of one event batch, converted as a whole by JSON.toJSON into the body that
 * ReportClient.send posts to /events.
 */
package app.config2;

import com.alibaba.fastjson.JSONArray;

/**
 * One batch of events sent by ReportClient.send.
 */
public class ReportPayload {
    public long timestamp;
    public String ycId;
    public String reportInfo;
    public String userId;
    public String store;
    public String packageName;
    public String platform;
    public JSONArray events;
    public String mmpData;
    public String encryptedProps;
    public String refer;
}
