package com.alvavex.svenbenny.serviceplus.pojos;

import java.util.Map;

/**
 * What issues and subscriptions of the fulfilment server share: id, texts, grid position and the
 * store product identifiers keyed by store ("google", "amazon").
 */
public abstract class Product {
    private long id;
    private String title;
    private String description;
    private int position;
    private Map<String, String> product_identifiers;

    public long getId() { return id; }

    public String getTitle() { return title; }

    public String getDescription() { return description; }

    public int getPosition() { return position; }

    /** @return the product identifier (SKU) in the given store, or null when it has none there. */
    public String getProductIdentifier(String store) {
        return product_identifiers == null ? null : product_identifiers.get(store);
    }
}
