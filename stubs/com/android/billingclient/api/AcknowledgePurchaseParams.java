/*
 * Stand-in for the Google Play Billing Library, written for this app. The real billing
 * service cannot be had here; this client always answers as for a user who has not paid.
 */
package com.android.billingclient.api;

/**
 * Parameters of {@link BillingClient#acknowledgePurchase}. The stand-in client acknowledges
 * nothing, so the token set is not kept.
 */
public final class AcknowledgePurchaseParams {

    private AcknowledgePurchaseParams() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {

        private Builder() {
        }

        public Builder setPurchaseToken(String purchaseToken) {
            return this;
        }

        public AcknowledgePurchaseParams build() {
            return new AcknowledgePurchaseParams();
        }
    }
}
