package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

/** Test-side switch of the Play Billing stand-in: only tests can make a purchase paid. */
public final class PlayStoreForTests {
    private PlayStoreForTests() {}

    public static void setPaid(boolean paid) { BillingClient.paid = paid; }

    public static List<Purchase> owned() {
        synchronized (BillingClient.owned) { return new ArrayList<>(BillingClient.owned); }
    }

    /** Back to the start: unpaid, nothing owned. */
    public static void reset() {
        BillingClient.paid = false;
        BillingClient.owned.clear();
    }
}
