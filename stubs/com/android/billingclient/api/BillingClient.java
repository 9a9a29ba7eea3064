// Stand-in for Google Play Billing (not served here): the called members only; the store answers unpaid.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class SkuType {
        public static final String SUBS = "subs";
    }

    // What the store holds: nothing, unless a test's own call to setStoreForTest puts something there.
    private static final List<Purchase> owned = new ArrayList<>();
    private static final List<SkuDetails> products = new ArrayList<>();

    public static void setStoreForTest(List<Purchase> purchases, List<SkuDetails> skuDetails) {
        owned.clear();
        owned.addAll(purchases);
        products.clear();
        products.addAll(skuDetails);
    }

    private static final BillingResult RESULT_OK = new BillingResult(BillingResponseCode.OK, "");

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * The listener is dropped, so onPurchasesUpdated never fires, whereas Play Billing reports
         * every purchase flow to it.
         */
        public Builder setListener(PurchasesUpdatedListener listener) {
            return this;
        }

        public BillingClient build() {
            return new BillingClient();
        }
    }

    /**
     * Answers OK at once, before returning; Play Billing calls back later, once its service is
     * bound.
     */
    public void startConnection(BillingClientStateListener listener) {
        listener.onBillingSetupFinished(RESULT_OK);
    }

    /**
     * skuType is ignored; Play Billing filters by it.
     */
    public void queryPurchasesAsync(String skuType, PurchasesResponseListener listener) {
        listener.onQueryPurchasesResponse(RESULT_OK, new ArrayList<>(owned));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        List<SkuDetails> found = new ArrayList<>();
        for (SkuDetails details : products) {
            if (params.skus.contains(details.getSku())) {
                found.add(details);
            }
        }
        listener.onSkuDetailsResponse(RESULT_OK, found);
    }

    // Nothing can be bought here.
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        return new BillingResult(BillingResponseCode.BILLING_UNAVAILABLE, "Billing is not available");
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        listener.onAcknowledgePurchaseResponse(RESULT_OK);
    }
}
