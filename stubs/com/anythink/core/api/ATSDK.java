// Stand-in for the TopOn SDK (not the vendor's code): only what this project calls.
package com.anythink.core.api;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ATSDK {
    static final Map<String, List<String>> filterFirmIds = new ConcurrentHashMap<>();

    public static void init(Context context, String appId, String appKey) {
        // Nothing to set up in the stand-in.
    }

    public static void testModeDeviceInfo(Context context, DeviceInfoCallback callback) {
        String info = "manufacturer=" + Build.MANUFACTURER + ", model=" + Build.MODEL
                + ", sdk=" + Build.VERSION.SDK_INT;
        new Handler(Looper.getMainLooper()).post(() -> callback.deviceInfo(info));
    }

    public static void getArea(ATAreaCallback callback) {
        // This stub uses the default Locale's country and never calls onErrorCallback, whereas
        // TopOn looks up the area itself.
        String country = Locale.getDefault().getCountry();
        new Handler(Looper.getMainLooper()).post(() -> callback.onResultCallback(country));
    }

    public static void setFilterNetworkFirmIdList(String adUnitId, List<String> firmIds) {
        filterFirmIds.put(adUnitId, new ArrayList<>(firmIds));
    }
}
