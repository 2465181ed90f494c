/*
 * Carries two strings, a bill summary and a category summary.
 */
package com.alrirel.billpaymentreminder.data;

public class Summary {
    public String billSummary;
    public String categorySummary;
}
