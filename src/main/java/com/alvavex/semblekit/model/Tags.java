/*
 * Holds a page's tags as an owned list of strings.
 */
package com.alvavex.semblekit.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The tags of a grid page; internal links find pages by tag.
 */
public class Tags {
    private final List<String> tags = new ArrayList<>();

    public Tags(List<String> tags) {
        // Copies the list, so later changes to the caller's list do not affect these tags.
        this.tags.addAll(tags);
    }

    /**
     * Exact, case-sensitive match. TagsDeserializer trims tags, so a query needs no surrounding
     * spaces either.
     */
    public boolean contains(String tag) {
        return tags.contains(tag);
    }
}
