// Stand-in for the velvovik ads SDK internals (the CAS implementation, not served): a plain stand-in that lets the code run.
// What is known of a shown ad, with the revenue it earned.
package com.velvovik.internal.content;

import com.cleversolutions.ads.AdStatusHandler;
import com.cleversolutions.ads.AdType;

public class AdRevenueInfo implements AdStatusHandler {
    private final AdType adType;
    private final String network;
    private final String identifier;
    private final String creativeIdentifier;
    private final int priceAccuracy;
    private final double revenue;

    public AdRevenueInfo(AdType adType, String network, String identifier, String creativeIdentifier,
                         int priceAccuracy, double revenue) {
        this.adType = adType;
        this.network = network;
        this.identifier = identifier;
        this.creativeIdentifier = creativeIdentifier;
        this.priceAccuracy = priceAccuracy;
        this.revenue = revenue;
    }

    @Override public AdType getAdType() { return adType; }

    @Override public String getNetwork() { return network; }

    @Override public String getIdentifier() { return identifier; }

    @Override public String getCreativeIdentifier() { return creativeIdentifier; }

    @Override public int getPriceAccuracy() { return priceAccuracy; }

    /** Revenue per thousand impressions. */
    @Override public double getCpm() { return revenue * 1000.0; }

    public double getRevenue() { return revenue; }
}
