// Stand-in for the TopOn SDK (not the vendor's code): only what this project calls.
package com.anythink.core.api;

public class ATAdInfo {
    private final String topOnPlacementId;
    private final double ecpm;
    private final int networkFirmId;
    private final String scenarioId;

    public ATAdInfo(String topOnPlacementId, double ecpm, int networkFirmId, String scenarioId) {
        this.topOnPlacementId = topOnPlacementId;
        this.ecpm = ecpm;
        this.networkFirmId = networkFirmId;
        this.scenarioId = scenarioId;
    }

    public String getEcpmPrecision() {
        return "exact";
    }

    public double getEcpm() {
        return ecpm;
    }

    public String getScenarioId() {
        return scenarioId;
    }

    public int getNetworkFirmId() {
        return networkFirmId;
    }

    /**
     * This stub always returns an empty string, whereas TopOn returns the ad network's own
     * placement id.
     */
    public String getNetworkPlacementId() {
        return "";
    }

    public String getTopOnPlacementId() {
        return topOnPlacementId;
    }
}
