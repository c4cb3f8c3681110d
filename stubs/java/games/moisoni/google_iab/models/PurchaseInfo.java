// Stand-in for the games.moisoni google-iab billing connector (not served): a purchase the store holds.
package games.moisoni.google_iab.models;

public class PurchaseInfo {
    private final String product;
    private final long purchaseTime;

    public PurchaseInfo(String product, long purchaseTime) {
        this.product = product;
        this.purchaseTime = purchaseTime;
    }

    public String getProduct() {
        return product;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }
}
