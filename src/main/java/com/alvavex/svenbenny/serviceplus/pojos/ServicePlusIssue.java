/*
 * An issue that FulfillmentHelper.map fills from a fulfillmentkit Issue, read through getters over
 * the inherited fields.
 */
package com.alvavex.svenbenny.serviceplus.pojos;

import com.alvavex.fulfillmentkit.model.Issue;

import java.util.List;

/** An issue of the fulfilment server, with the accessors the app reads it through. */
public class ServicePlusIssue extends Issue implements Product {
    public boolean isEntitled() { return entitled; }

    public List<String> getPreviewImages() { return preview_images; }

    /** @return the product identifier (SKU) in the given store, or null when it has none there. */
    public String getProductIdentifier(String store) {
        // Also null when the issue has no identifier map at all, not only when the store key is
        // missing.
        return product_identifiers == null ? null : product_identifiers.get(store);
    }
}
