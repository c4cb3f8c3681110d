// Stand-in for the games.moisoni google-iab billing connector (not served): a product of the store catalogue.
package games.moisoni.google_iab.models;

import java.util.Collections;
import java.util.List;

import games.moisoni.google_iab.enums.ProductType;

public class ProductInfo {
    private final String product;
    private final ProductType type;
    private final long priceAmountMicros;
    private final List<SubscriptionOfferDetails> offers;

    public ProductInfo(String product, ProductType type, long priceAmountMicros, String formattedPrice) {
        this.product = product;
        this.type = type;
        this.priceAmountMicros = priceAmountMicros;
        // Each subscription here gets exactly one offer with one pricing phase, while the store
        // can list several offers and phases.
        this.offers = type == ProductType.SUBS
                ? Collections.singletonList(new SubscriptionOfferDetails(
                        Collections.singletonList(new SubscriptionOfferDetails.PricingPhases(formattedPrice))))
                : Collections.emptyList();
    }

    public String getProduct() {
        return product;
    }

    public ProductType getType() {
        return type;
    }

    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return offers;
    }

    public long getOneTimePurchaseOfferPriceAmountMicros() {
        return priceAmountMicros;
    }
}
