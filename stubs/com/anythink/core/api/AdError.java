// Stand-in for the TopOn SDK (not the vendor's code): only what this project calls.
package com.anythink.core.api;

public class AdError {
    private final String code;
    private final String desc;

    public AdError(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }

    // No underlying network in the stand-in, so there is no platform code or message.
    public String getPlatformCode() {
        return "";
    }

    public String getPlatformMSG() {
        return "";
    }
}
