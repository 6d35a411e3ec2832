// Stand-in for Unity LevelPlay mediation: what an ad event tells about the ad, its revenue in USD.
package com.unity3d.mediation;

public class LevelPlayAdInfo {
    private final String adUnitId;
    private final Double revenue;

    public LevelPlayAdInfo(String adUnitId, Double revenue) {
        this.adUnitId = adUnitId;
        this.revenue = revenue;
    }

    public String getAdUnitId() { return adUnitId; }
    public Double getRevenue() { return revenue; }
}
