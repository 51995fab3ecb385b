// Stand-in for the AppLovin MAX SDK (not the vendor's code): only what this project calls.
package com.applovin.mediation;

public class MaxAd {
    private final String adUnitId;
    private final MaxAdFormat format;
    private final String networkName;
    private final String networkPlacement;
    private final double revenue;
    private final String revenuePrecision;
    private final String placement;

    public MaxAd(String adUnitId, MaxAdFormat format, String networkName, String networkPlacement,
                 double revenue, String revenuePrecision, String placement) {
        this.adUnitId = adUnitId;
        this.format = format;
        this.networkName = networkName;
        this.networkPlacement = networkPlacement;
        this.revenue = revenue;
        this.revenuePrecision = revenuePrecision;
        this.placement = placement;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public MaxAdFormat getFormat() {
        return format;
    }

    public String getNetworkName() {
        return networkName;
    }

    public String getNetworkPlacement() {
        return networkPlacement;
    }

    public double getRevenue() {
        return revenue;
    }

    public String getRevenuePrecision() {
        return revenuePrecision;
    }

    /** The placement passed to showAd, or null before the ad is shown. */
    public String getPlacement() {
        return placement;
    }
}
