package com.alvavex.svenbenny.serviceplus.pojos;

import java.util.List;

/** A subscription product as the fulfilment server describes it. */
public class ServicePlusSubscription extends Product {
    public boolean available;
    private boolean display_in_issues_grid;
    public String image_width;
    public String image_height;
    private List<String> secondary_images;

    public boolean displayInIssuesGrid() { return display_in_issues_grid; }

    public List<String> getSecondaryImages() { return secondary_images; }
}
