/*
 * Stand-in for the Google Play Billing Library, written for this app. The real billing
 * service cannot be had here; this client always answers as for a user who has not paid.
 */
package com.android.billingclient.api;

import java.util.List;

/**
 * Parameters of {@link BillingClient#launchBillingFlow}. The stand-in client launches no flow,
 * so the values set are not kept.
 */
public final class BillingFlowParams {

    private BillingFlowParams() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {

        private Builder() {
        }

        public Builder setProductDetailsParamsList(List<ProductDetailsParams> productDetailsParamsList) {
            return this;
        }

        public BillingFlowParams build() {
            return new BillingFlowParams();
        }
    }

    /**
     * One product to buy.
     */
    public static final class ProductDetailsParams {

        private ProductDetailsParams() {
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder {

            private Builder() {
            }

            public Builder setProductDetails(ProductDetails productDetails) {
                return this;
            }

            public ProductDetailsParams build() {
                return new ProductDetailsParams();
            }
        }
    }
}
