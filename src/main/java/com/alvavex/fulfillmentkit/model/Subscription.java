/*
 * Holds a subscription product's metadata as Gson-filled public fields.
 */
package com.alvavex.fulfillmentkit.model;

import java.util.List;
import java.util.Map;

/** A subscription product as the fulfilment server describes it. */
public class Subscription {
    public long id;
    public String title;
    public String description;
    public int position;
    /** Store ("google", "amazon") -> product identifier (SKU) in that store. */
    public Map<String, String> product_identifiers;
    public boolean available;
    public boolean display_in_issues_grid;
    /**
     * Width and height arrive as text, not numbers; any parsing is left to the caller.
     */
    public String image_width;
    public String image_height;
    public List<String> secondary_images;
}
