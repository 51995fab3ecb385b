// Stand-in for the TopOn SDK (not the vendor's code): only what this project calls.
// Not part of the vendor API: the load, fill and show state shared by the three TopOn ad types.
package com.anythink.core.api;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.function.Consumer;

public abstract class StandInAd {
    protected final String adUnitId;
    // Set by a fill, cleared when a show starts.
    private volatile ATAdInfo loaded;

    protected StandInAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /**
     * Fills when System property stub.topon.ecpm is set, with firm id stub.topon.firm (0 if
     * unset), unless ATSDK.setFilterNetworkFirmIdList filtered that firm for this ad unit.
     */
    protected void load(Runnable onFill, Consumer<AdError> onNoFill) {
        String ecpm = System.getProperty("stub.topon.ecpm");
        String firm = System.getProperty("stub.topon.firm");
        int firmId = firm == null ? 0 : Integer.parseInt(firm.trim());
        List<String> filtered = ATSDK.filterFirmIds.get(adUnitId);
        ATAdInfo info = ecpm == null || (filtered != null && filtered.contains(String.valueOf(firmId)))
                ? null : new ATAdInfo(adUnitId, Double.parseDouble(ecpm.trim()), firmId, "");
        post(() -> {
            if (info != null) {
                loaded = info;
                onFill.run();
            } else {
                onNoFill.accept(new AdError("1", "No fill for ad unit " + adUnitId));
            }
        });
    }

    public ATAdStatusInfo checkAdStatus() {
        return new ATAdStatusInfo(loaded);
    }

    public boolean isAdReady() {
        return loaded != null;
    }

    /** Takes the loaded ad for a show in that scenario; null when none is ready. */
    protected ATAdInfo take(String scenario) {
        ATAdInfo ad = loaded;
        loaded = null;
        return ad == null ? null : new ATAdInfo(adUnitId, ad.getEcpm(), ad.getNetworkFirmId(), scenario);
    }

    protected static AdError notReadyError() {
        return new AdError("2", "Ad is not ready");
    }

    protected static boolean click() {
        return "true".equals(System.getProperty("stub.topon.click"));
    }

    protected static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /** An ad plays for 5 s of the main Looper's clock before it closes. */
    protected static void afterPlay(Runnable r) {
        new Handler(Looper.getMainLooper()).postDelayed(r, 5000);
    }
}
