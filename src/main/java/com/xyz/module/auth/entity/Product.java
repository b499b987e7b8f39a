package com.xyz.module.auth.entity;

/**
 * A product row of the info page; productType holds the days left.
 */
public class Product {
    private String productId;
    private int productType;

    public String getProductId() { return productId; }

    public void setProductId(String productId) { this.productId = productId; }

    public int getProductType() { return productType; }

    public void setProductType(int productType) { this.productType = productType; }
}
