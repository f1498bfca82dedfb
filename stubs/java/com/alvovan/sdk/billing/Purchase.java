package com.alvovan.sdk.billing;

/**
 * Stand-in for the Play billing helper's purchase (see IabHelper): the product, the store's
 * purchase record as JSON, and its signature.
 */
public class Purchase {
    private final String sku;
    private final String originalJson;
    private final String signature;

    public Purchase(String sku, String originalJson, String signature) {
        this.sku = sku;
        this.originalJson = originalJson;
        this.signature = signature;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    public String getSku() {
        return sku;
    }
}
