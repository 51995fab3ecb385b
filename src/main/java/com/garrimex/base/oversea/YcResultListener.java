/*
 * A single-method result callback plus its enum of result codes, each carrying a number and a
 * short message. Codes 0 to 3 are general outcomes; 100 to 105 are ad outcomes.
 */
package com.garrimex.base.oversea;

import com.alibaba.fastjson.JSONObject;

/**
 * Result callback handed to every public call of the SDK.
 */
public interface YcResultListener {

    /**
     * For calls routed through ReportClient.post, data is the server answer or a code/msg object
     * built for the failure, never null.
     */
    void finish(CodeEnum code, JSONObject data);

    enum CodeEnum {
        SUCCESS(0, "success"),
        NO_DATA(1, "no data"),
        OTHER_ERROR(2, "request failed"),
        LOGIN_EXPIRED(3, "login expired"),
        AD_SUCCESS(100, "ad success"),
        AD_FAIL(101, "ad failed"),
        AD_FAILS(102, "ad failed too many times"),
        AD_NOT_FILL(103, "no ad filled"),
        AD_LOADING(104, "ad is loading"),
        AD_LIMIT(105, "ad limited");

        private final int code;
        private final String message;

        CodeEnum(int code, String message) {
            this.code = code;
            this.message = message;
        }

        public int getCode() {
            return code;
        }

        public String getMessage() {
            return message;
        }
    }
}
