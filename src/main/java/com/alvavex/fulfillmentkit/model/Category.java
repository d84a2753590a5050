/*
 * Describes one category. Being Serializable lets it travel in Bundles or Intents.
 */
package com.alvavex.fulfillmentkit.model;

import java.io.Serializable;
import java.util.List;

/** An issue category: its name and the ids of its issues. */
public class Category implements Serializable {
    public Long id;
    public String name;
    public List<Long> issue_ids;
}
