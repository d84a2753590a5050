/*
 * Lists the ids of a library as Gson-filled fields. Each list is null when its key is absent.
 */
package com.alvavex.fulfillmentkit.model;

import java.util.List;
import java.util.Map;

/**
 * The user's (or, without a session, the public) library: which issue and subscription ids are
 * available and entitled, banners, the featured product and the expiry date (yyyy-MM-dd'T'HH:mm:ss'Z',
 * UTC) of products that expire.
 */
public class Library {
    public List<Long> available_issues;
    public List<Long> available_unreleased_issues;
    public List<Long> entitlements;
    public List<Long> deleted_issue_ids;
    public List<Long> unmapped_issue_ids;
    public List<Long> available_subscription_products;
    public List<Long> active_subscription_products;
    public List<Banner> banners;
    public int banner_display_time;
    public long featured_content_id;
    public String featured_content_type;
    /**
     * Gson converts the JSON object's string keys to Long ids. The expiry values stay as unparsed
     * text.
     */
    public Map<Long, String> expired_products;
}
