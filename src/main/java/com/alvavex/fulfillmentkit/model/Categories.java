/*
 * Wraps the server's category list; Gson fills the private field directly.
 */
package com.alvavex.fulfillmentkit.model;

import java.util.List;

/** The issue categories of the brand. */
public class Categories {
    /**
     * Null when the answer carries no "categories" key.
     */
    private List<Category> categories;

    public List<Category> getCategories() { return categories; }
}
