/*
 * A row of the issue_events table: the catalogue event id plus the analytics type, product id,
 * price and currency of an issue event. toValues maps each field to the column of the same name,
 * and null strings are stored as SQL NULL. The row gets its _id and created_at only when
 * PushEventInDB inserts it.
 */
package com.alvavex.svenbenny.mibkit.db.tables;

import android.content.ContentValues;

/**
 * An issue-level analytics row (downloads, purchases, search, ...).
 */
public class IssueEvents {
    public static final String TABLE = "issue_events";
    private int analytics_event_id;
    private String analytics_type;
    private String product_id;
    /**
     * Kept as text, matching the TEXT column.
     */
    private String price;
    private String currency;

    public int getAnalytics_event_id() { return analytics_event_id; }
    public void setAnalytics_event_id(int id) { analytics_event_id = id; }
    public String getAnalytics_type() { return analytics_type; }
    public void setAnalytics_type(String type) { analytics_type = type; }
    public String getProduct_id() { return product_id; }
    public void setProduct_id(String id) { product_id = id; }
    public String getPrice() { return price; }
    public void setPrice(String p) { price = p; }
    public String getCurrency() { return currency; }
    public void setCurrency(String c) { currency = c; }

    public ContentValues toValues() {
        ContentValues v = new ContentValues();
        v.put("analytics_event_id", analytics_event_id);
        v.put("analytics_type", analytics_type);
        v.put("product_id", product_id);
        v.put("price", price);
        v.put("currency", currency);
        return v;
    }
}
