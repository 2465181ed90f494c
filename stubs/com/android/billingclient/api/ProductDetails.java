/*
 * Stand-in for the Google Play Billing Library, written for this app. The real billing
 * service cannot be had here; this client always answers as for a user who has not paid.
 */
package com.android.billingclient.api;

/**
 * Details of a product on sale. The stand-in client never finds any, so there is no way to make
 * one; the type exists for the lists the app passes along.
 */
public final class ProductDetails {

    private ProductDetails() {
    }
}
