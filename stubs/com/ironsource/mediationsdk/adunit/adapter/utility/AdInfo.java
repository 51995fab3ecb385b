// Stand-in for the ironSource SDK (not the vendor's code): only what this project calls.
package com.ironsource.mediationsdk.adunit.adapter.utility;

public class AdInfo {
    private final String adUnit;
    private final Double revenue;
    private final String adNetwork;
    private final String country;

    public AdInfo(String adUnit, Double revenue, String adNetwork, String country) {
        this.adUnit = adUnit;
        this.revenue = revenue;
        this.adNetwork = adNetwork;
        this.country = country;
    }

    // No mediation instances in the stand-in.
    public String getInstanceId() {
        return "";
    }

    public String getPrecision() {
        return "exact";
    }

    public Double getRevenue() {
        return revenue;
    }

    public String getAdNetwork() {
        return adNetwork;
    }

    public String getAdUnit() {
        return adUnit;
    }

    public String getCountry() {
        return country;
    }
}
