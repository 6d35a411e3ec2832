// Stand-in for Play Billing (see BillingClient): a paid purchase of one product.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

/**
 * getPurchaseState() is fixed at PURCHASED here; real purchases can also be pending.
 */
public final class Purchase {
    public static final class PurchaseState {
        public static final int PURCHASED = 1;
        private PurchaseState() {}
    }

    private final String productId;
    final String productType;
    private final String purchaseToken;
    boolean acknowledged = false;

    Purchase(String productId, String productType, String purchaseToken) {
        this.productId = productId;
        this.productType = productType;
        this.purchaseToken = purchaseToken;
    }

    public List<String> getProducts() { return Collections.singletonList(productId); }
    public int getPurchaseState() { return PurchaseState.PURCHASED; }
    public String getPurchaseToken() { return purchaseToken; }
    public boolean isAcknowledged() { return acknowledged; }
}
