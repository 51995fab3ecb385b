/*
 * Wraps a fastjson JSONObject so it can be passed where TipDialog expects a DialogCallback.
 */
package app.attribution;

import com.alibaba.fastjson.JSONObject;

import app.callback.TipDialog;

public final class EventPayload implements TipDialog.DialogCallback {
    public EventPayload(JSONObject data) {
        super();
        this.data = data;
    }

    public final JSONObject data;
}
