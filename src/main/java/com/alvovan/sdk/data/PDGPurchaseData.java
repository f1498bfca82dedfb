/*
 * Holds one Purchases row built by DBContract.TABLE_PURCHASES.createItem: its _ID, sku, product id
 * and server text, fixed at construction with no setters.
 */
package com.alvovan.sdk.data;

public class PDGPurchaseData {

    private long id;
    private String sku;
    private String productId;
    private String server;

    public PDGPurchaseData(long id, String sku, String productId, String server) {
        this.id = id;
        this.sku = sku;
        this.productId = productId;
        this.server = server;
    }

    public long getId() {
        return id;
    }

    public String getSku() {
        return sku;
    }

    public String getProductId() {
        return productId;
    }

    public String getServer() {
        return server;
    }
}
