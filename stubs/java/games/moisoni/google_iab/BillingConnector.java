// Stand-in for the games.moisoni google-iab billing connector (not served). There is no store on this machine: the
// catalogue holds the subscription ids the caller names, nothing is owned, and a purchase flow ends as cancelled by the
// user, so every answer is "unpaid". Only a test's own call (setOwnedForTest) may make a product owned.
package games.moisoni.google_iab;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import games.moisoni.google_iab.enums.ErrorType;
import games.moisoni.google_iab.enums.ProductType;
import games.moisoni.google_iab.models.BillingResponse;
import games.moisoni.google_iab.models.ProductInfo;
import games.moisoni.google_iab.models.PurchaseInfo;

public class BillingConnector {
    private static final String TAG = "BillingConnector";
    private static final long PRICE_MICROS = 1_990_000L;
    private static final String FORMATTED_PRICE = "$1.99";
    private static final Set<String> owned = Collections.synchronizedSet(new LinkedHashSet<>());

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String base64Key;
    private List<String> subscriptionIds = Collections.emptyList();
    private boolean logging;
    private boolean ready;
    private BillingEventListener listener;

    public BillingConnector(Context context, String base64Key) {
        this.base64Key = base64Key;
    }

    /** Test hook: the store holds these products as bought (none unless a test calls this). */
    public static void setOwnedForTest(String... productIds) {
        owned.clear();
        owned.addAll(Arrays.asList(productIds));
    }

    public BillingConnector setSubscriptionIds(List<String> ids) {
        subscriptionIds = new ArrayList<>(ids);
        return this;
    }

    /** Nothing is ever bought here, so there is nothing to acknowledge or consume. */
    public BillingConnector autoAcknowledge() {
        return this;
    }

    public BillingConnector autoConsume() {
        return this;
    }

    public BillingConnector enableLogging() {
        logging = true;
        return this;
    }

    public void setBillingEventListener(BillingEventListener listener) {
        this.listener = listener;
    }

    /** Connects on the main looper, then reports the catalogue and what is owned, as the store would. */
    public BillingConnector connect() {
        handler.post(() -> {
            if (base64Key == null || base64Key.isEmpty()) {
                error(ErrorType.BILLING_UNAVAILABLE, "no license key");
                return;
            }
            ready = true;
            log("connected");
            List<ProductInfo> products = new ArrayList<>();
            for (String id : subscriptionIds) {
                products.add(new ProductInfo(id, ProductType.SUBS, PRICE_MICROS, FORMATTED_PRICE));
            }
            List<PurchaseInfo> purchases = new ArrayList<>();
            for (String id : subscriptionIds) {
                if (owned.contains(id)) purchases.add(new PurchaseInfo(id, System.currentTimeMillis()));
            }
            if (listener == null) return;
            listener.onProductsFetched(products);
            listener.onPurchasedProductsFetched(ProductType.SUBS, purchases);
        });
        return this;
    }

    public boolean isReady() {
        return ready;
    }

    /** Starts the purchase flow; with no store to pay in, it ends as cancelled. */
    public void subscribe(Activity activity, String productId) {
        handler.post(() -> {
            if (!ready) {
                error(ErrorType.BILLING_UNAVAILABLE, "not connected");
            } else if (!subscriptionIds.contains(productId)) {
                error(ErrorType.PRODUCT_NOT_EXIST, productId);
            } else {
                error(ErrorType.USER_CANCELED, productId);
            }
        });
    }

    public void release() {
        ready = false;
        listener = null;
        handler.removeCallbacksAndMessages(null);
        log("released");
    }

    private void error(ErrorType type, String message) {
        log(type + " " + message);
        if (listener != null) listener.onBillingError(this, new BillingResponse(type, message));
    }

    private void log(String message) {
        if (logging) Log.d(TAG, message);
    }
}
