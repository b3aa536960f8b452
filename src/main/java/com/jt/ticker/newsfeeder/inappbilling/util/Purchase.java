/*
 * Plain holder of one SKU id and its type; package code fills the fields and the getters read
 * them.
 */
package com.jt.ticker.newsfeeder.inappbilling.util;

/**
 * The details of one SKU (Inventory keeps these in its skuDetails map).
 */
public class Purchase {
    String sku;
    String type;

    public String getSku() {
        return sku;
    }

    public String getType() {
        return type;
    }
}
