// Stand-in for the AppLovin MAX SDK (not the vendor's code): only what this project calls.
// Not part of the vendor API: shared load/show logic for the three MAX ad kinds.
package com.applovin.mediation.ads;

import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;

abstract class StandInMaxAd {
    private final String adUnitId;
    private final MaxAdFormat format;
    MaxAdListener listener;
    // Set by a fill, cleared when a show starts or on destroy.
    private volatile MaxAd loaded;

    StandInMaxAd(String adUnitId, MaxAdFormat format) {
        this.adUnitId = adUnitId;
        this.format = format;
    }

    /** Fills when System property stub.max.revenue is set, else reports no fill. */
    public void loadAd() {
        MaxAdListener l = listener;
        String revenue = System.getProperty("stub.max.revenue");
        if (revenue == null) {
            if (l != null) post(() -> l.onAdLoadFailed(adUnitId, new MaxError(204, "No Fill")));
            return;
        }
        String network = System.getProperty("stub.max.network", "");
        MaxAd ad = new MaxAd(adUnitId, format, network, "", Double.parseDouble(revenue.trim()), "exact", null);
        post(() -> {
            loaded = ad;
            if (l != null) l.onAdLoaded(ad);
        });
    }

    public boolean isReady() {
        return loaded != null;
    }

    public void showAd(String placement) {
        MaxAdListener l = listener;
        MaxAd ad = loaded;
        loaded = null;
        if (l == null) return;
        if (ad == null) {
            // No ad was loaded, so there is no ad object to report.
            post(() -> l.onAdDisplayFailed(null, new MaxError(-1, "Ad not ready")));
            return;
        }
        MaxAd shown = new MaxAd(ad.getAdUnitId(), ad.getFormat(), ad.getNetworkName(), ad.getNetworkPlacement(),
                ad.getRevenue(), ad.getRevenuePrecision(), placement);
        postShow(l, shown, "true".equals(System.getProperty("stub.max.click")));
    }

    /** Posts the display callbacks in order; the rewarded ad adds its own. */
    void postShow(MaxAdListener l, MaxAd ad, boolean click) {
        post(() -> l.onAdDisplayed(ad));
        if (click) post(() -> l.onAdClicked(ad));
        afterPlay(() -> l.onAdHidden(ad));
    }

    public void destroy() {
        loaded = null;
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /** An ad plays for 5 s of the main Looper's clock before it closes. */
    static void afterPlay(Runnable r) {
        new Handler(Looper.getMainLooper()).postDelayed(r, 5000);
    }
}
