/*
 * A subscription that FulfillmentHelper.map fills from a fulfillmentkit Subscription, read through
 * getters over the inherited fields.
 */
package com.alvavex.svenbenny.serviceplus.pojos;

import com.alvavex.fulfillmentkit.model.Subscription;

import java.util.List;

/** A subscription of the fulfilment server, with the accessors the app reads it through. */
public class ServicePlusSubscription extends Subscription implements Product {
    /**
     * Returns the inherited flag as it came from the server answer.
     */
    public boolean displayInIssuesGrid() { return display_in_issues_grid; }

    public List<String> getSecondaryImages() { return secondary_images; }

    /** @return the product identifier (SKU) in the given store, or null when it has none there. */
    public String getProductIdentifier(String store) {
        // Also null when the subscription has no identifier map at all, not only when the store
        // key is missing.
        return product_identifiers == null ? null : product_identifiers.get(store);
    }
}
