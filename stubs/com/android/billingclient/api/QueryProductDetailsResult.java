// Stand-in for Play Billing (see BillingClient): the product details found for a query.
package com.android.billingclient.api;

import java.util.List;

public final class QueryProductDetailsResult {
    private final List<ProductDetails> productDetailsList;

    QueryProductDetailsResult(List<ProductDetails> list) { productDetailsList = list; }

    public List<ProductDetails> getProductDetailsList() { return productDetailsList; }
}
