// Stand-in for Google Play Billing (not served here): the called members only; the store answers unpaid.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
