/*
 * Holds one SKU id, set by package code and read through getSku.
 */
package com.jt.ticker.newsfeeder.inappbilling.util;

/**
 * One purchase of a SKU (Inventory keeps these in its purchase map).
 */
public class Purchase2 {
    String sku;

    public String getSku() {
        return sku;
    }
}
