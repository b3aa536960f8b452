package com.jt.ticker.newsfeeder.inappbilling.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Represents the results of an inventory refresh operation.
 */
public class Inventory {
    /**
     * Both maps are keyed by SKU, so adding a second entry with the same SKU replaces the first.
     */
    Map<String, Purchase2> purchaseMap = new HashMap<String, Purchase2>();
    Map<String, Purchase> skuDetailsMap = new HashMap<String, Purchase>();
    Inventory() {
    }

    /**
     * Retrieve the skuDetails for a given SKU.
     * @param sku The sku of the item. Must not be null.
     * @return The SkuDetails or null if there was none stored.
     */
    public Purchase getSkuDetails(String sku) {
        return skuDetailsMap.get(sku);
    }

    /**
     * Add SkuDetails to the inventory object.
     *
     * Must not be null.
     */
    void addSkuDetails(Purchase skuDetails) {
        skuDetailsMap.put(skuDetails.getSku(), skuDetails);
    }

    /**
     * Adds a purchase to the current inventory.
     *
     *  Must not be null.
     */
    void addPurchase(Purchase2 p) {
        purchaseMap.put(p.getSku(), p);
    }

    /** Returns the SKUs of all stored details of a given type */
    List<String> getSkusOfType(String itemType) {
        List<String> result = new ArrayList<String>();
        for (Purchase d : skuDetailsMap.values())
            if (d.getType().equals(itemType)) result.add(d.getSku());
        return result;
    }
}
