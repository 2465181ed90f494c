/*
 * Stand-in for the Google Play Billing Library, written for this app. The real billing
 * service cannot be had here; this client always answers as for a user who has not paid.
 */
package com.android.billingclient.api;

/**
 * A purchase as the app reads it. The stand-in client never reports one, so nothing here
 * implements it.
 */
public interface Purchase {

    /**
     * One of the {@link PurchaseState} values.
     */
    int getPurchaseState();

    boolean isAcknowledged();

    String getPurchaseToken();

    final class PurchaseState {

        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;

        private PurchaseState() {
        }
    }
}
