/*
 * Groups issue ids by language name; the nested class is read by Gson from each array element.
 */
package com.alvavex.fulfillmentkit.model;

import java.util.List;

/** The languages issues are published in, each with the ids of its issues. */
public class Languages {
    public List<Language> languages;

    public static class Language {
        public String name;
        public List<Long> issue_ids;
    }
}
