/*
 * Gson-filled library data: the public id lists may be null when the answer lacks them, while the
 * private fields are read through getters that handle absence in different ways.
 */
package com.alvavex.svenbenny.serviceplus.pojos;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The user's (or, without a session, the public) library: which issue and subscription ids are
 * available and entitled, banners, the featured product and products that expire.
 */
public class Library {
    public List<Long> available_issues;
    public List<Long> available_unreleased_issues;
    public List<Long> entitlements;
    public List<Long> deleted_issue_ids;
    public List<Long> unmapped_issue_ids;
    public List<Long> available_subscription_products;
    private List<Long> active_subscription_products;
    public List<Banner> banners;
    public int banner_display_time;
    private long featured_content_id;
    private String featured_content_type;
    /** Product id -> expiry date (yyyy-MM-dd'T'HH:mm:ss'Z', UTC). */
    private Map<Long, String> expired_products;

    public List<Long> getActiveSubscriptionProducts() {
        // An absent list becomes an empty one, so callers can iterate without a null check.
        return active_subscription_products == null ? Collections.<Long>emptyList() : active_subscription_products;
    }

    /**
     * Presence follows the type alone; when it is absent the id stays at its default of 0.
     */
    public boolean hasFeaturedContent() { return featured_content_type != null; }

    public long getFeaturedContentId() { return featured_content_id; }

    /** "issue" or "subscription". */
    public String getFeaturedContentType() { return featured_content_type; }

    public List<Long> getExpiredProducts() {
        // Returns a new list of the map's keys, so changing it leaves the map alone; unlike
        // getActiveSubscriptionProducts, an absent map gives null.
        return expired_products == null ? null : new ArrayList<>(expired_products.keySet());
    }

    /**
     * Needs expired_products to be present; an id that is not a key gives null.
     */
    public String getExpiredProductExpiryDate(long productId) { return expired_products.get(productId); }
}
