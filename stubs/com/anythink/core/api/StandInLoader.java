// Stand-in for the TopOn SDK (not the vendor's code): only what this project calls.
// Not part of the vendor API: shared load logic for the three TopOn ad types.
package com.anythink.core.api;

import android.os.Handler;
import android.os.Looper;

import java.util.List;

public final class StandInLoader {
    private StandInLoader() {
    }

    /** Reads stub.topon.ecpm / stub.topon.firm; returns the filled ad, or null for no fill. */
    public static ATAdInfo fill(String adUnitId) {
        String ecpm = System.getProperty("stub.topon.ecpm");
        if (ecpm == null) return null;
        String firm = System.getProperty("stub.topon.firm");
        int firmId = firm == null ? 0 : Integer.parseInt(firm.trim());
        List<String> filtered = ATSDK.filterFirmIds.get(adUnitId);
        if (filtered != null && filtered.contains(String.valueOf(firmId))) return null;
        return new ATAdInfo(adUnitId, Double.parseDouble(ecpm.trim()), firmId, "");
    }

    public static AdError noFillError(String adUnitId) {
        return new AdError("1", "No fill for ad unit " + adUnitId);
    }

    public static AdError notReadyError() {
        return new AdError("2", "Ad is not ready");
    }

    public static boolean click() {
        return "true".equals(System.getProperty("stub.topon.click"));
    }

    public static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /** An ad plays for 5 s of the main Looper's clock before it closes. */
    public static void afterPlay(Runnable r) {
        new Handler(Looper.getMainLooper()).postDelayed(r, 5000);
    }
}
