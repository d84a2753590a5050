/*
 * Holds an issue's metadata as Gson-filled public fields. Missing keys leave primitives at 0 or
 * false.
 */
package com.alvavex.fulfillmentkit.model;

import java.util.List;
import java.util.Map;

/** An issue as the fulfilment server describes it. */
public class Issue {
    public long id;
    public String title;
    public String description;
    public int position;
    /** Store ("google", "amazon") -> product identifier (SKU) in that store. */
    public Map<String, String> product_identifiers;
    public String type;
    public boolean entitled;
    public int mib_id;
    public int content_id;
    public String content_url;
    public String content_type;
    public String guid;
    public List<String> preview_images;
    /**
     * Kept as the server's text; nothing here parses it into a date.
     */
    public String released_at;
    public boolean interactable_preview_enable;
    public int vertical_preview_to_index;
    public boolean enable_mib_read_backwards;
    public String role;
}
