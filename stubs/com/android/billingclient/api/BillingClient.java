/*
 * Stand-in for the Google Play Billing Library, written for this app. The real billing
 * service cannot be had here; this client always answers as for a user who has not paid.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.Collections;

/**
 * A billing client with no service behind it. Connecting always succeeds, the purchase query
 * always finds no purchases, and everything that would lead to a purchase answers
 * {@link BillingResponseCode#BILLING_UNAVAILABLE}. Listeners are called synchronously, before
 * the method returns. Nothing in it can report a purchase, so the app stays unpaid.
 */
public final class BillingClient {

    private static final String UNAVAILABLE_MESSAGE = "Billing is not available on this device";

    private boolean ready;

    private BillingClient() {
    }

    /**
     * The context is not needed, since no service is bound.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Makes the client ready and reports {@link BillingResponseCode#OK}. The client never
     * disconnects.
     */
    public void startConnection(BillingClientStateListener listener) {
        ready = true;
        listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
    }

    /**
     * Answers {@link BillingResponseCode#OK} with an empty list: there are never any purchases.
     */
    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        listener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK, ""), Collections.emptyList());
    }

    /**
     * Answers {@link BillingResponseCode#BILLING_UNAVAILABLE} with an empty list.
     */
    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        listener.onProductDetailsResponse(unavailable(), Collections.emptyList());
    }

    /**
     * Shows nothing and answers {@link BillingResponseCode#BILLING_UNAVAILABLE}.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        return unavailable();
    }

    /**
     * Answers {@link BillingResponseCode#BILLING_UNAVAILABLE}.
     */
    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        listener.onAcknowledgePurchaseResponse(unavailable());
    }

    private static BillingResult unavailable() {
        return new BillingResult(BillingResponseCode.BILLING_UNAVAILABLE, UNAVAILABLE_MESSAGE);
    }

    /**
     * Builds the client. The purchase listener is not kept: no purchase flow ever runs, so it
     * would never be called.
     */
    public static final class Builder {

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient();
        }
    }

    /**
     * Response codes found in {@link BillingResult#getResponseCode()}.
     */
    public static final class BillingResponseCode {

        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int BILLING_UNAVAILABLE = 3;

        private BillingResponseCode() {
        }
    }

    public static final class ProductType {

        public static final String INAPP = "inapp";

        private ProductType() {
        }
    }
}
