/*
 * Holds the enum of ad formats passed to ad loads and readiness checks.
 */
package com.garrimex.base.oversea;

public class YcSdkOversea {

    /**
     * 广告类型
     */
    public enum AD_TYPE {
        APPOPEN, INTER, REWARD
    }
}
