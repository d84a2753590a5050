package com.alvavex.svenbenny.serviceplus.pojos;

import java.util.List;

/** An issue as the fulfilment server describes it. */
public class ServicePlusIssue extends Product {
    public String type;
    private boolean entitled;
    public int mib_id;
    public int content_id;
    public String content_url;
    public String content_type;
    public String guid;
    private List<String> preview_images;
    public String released_at;
    public boolean interactable_preview_enable;
    public int vertical_preview_to_index;
    public boolean enable_mib_read_backwards;
    public String role;

    public boolean isEntitled() { return entitled; }

    public List<String> getPreviewImages() { return preview_images; }
}
