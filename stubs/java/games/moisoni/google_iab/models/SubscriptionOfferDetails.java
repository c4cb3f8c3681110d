// Stand-in for the games.moisoni google-iab billing connector (not served): an offer of a subscription and its
// pricing phases.
package games.moisoni.google_iab.models;

import java.util.Collections;
import java.util.List;

public class SubscriptionOfferDetails {
    private final List<PricingPhases> pricingPhases;

    public SubscriptionOfferDetails(List<PricingPhases> pricingPhases) {
        this.pricingPhases = Collections.unmodifiableList(pricingPhases);
    }

    public List<PricingPhases> getPricingPhases() {
        return pricingPhases;
    }

    public static class PricingPhases {
        private final String formattedPrice;

        public PricingPhases(String formattedPrice) {
            this.formattedPrice = formattedPrice;
        }

        public String getFormattedPrice() {
            return formattedPrice;
        }
    }
}
