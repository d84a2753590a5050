/*
 * All state is static. init must run first: until it does, sPrefs is null, setCategories and
 * clearCategories skip the write, and categories is an empty instance. The getter returns the
 * shared object itself, and because categories is a public field it can be replaced without being
 * saved.
 */
package com.alvavex.svenbenny.whitelabelapplication.tabLayouts;

import android.content.Context;
import android.content.SharedPreferences;

import com.alvavex.fulfillmentkit.model.Categories;
import com.google.gson.Gson;

/**
 * The categories of the tabbed library, as last received from the server; kept in preferences so
 * the rows can be built before (or without) a new answer.
 */
public class CategoriesManager {
    private static final String PREFS_NAME = "CategoriesManager";
    private static final String CATEGORIES_KEY = "categories";
    private static final Gson GSON = new Gson();
    private static SharedPreferences sPrefs;

    public static Categories categories = new Categories();

    /** Loads the stored categories once. */
    public static synchronized void init(Context context) {
        // A repeat call returns at once, so a later init never overwrites categories set in memory
        // since the first one.
        if (sPrefs != null) return;
        sPrefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String json = sPrefs.getString(CATEGORIES_KEY, null);
        if (json != null) {
            Categories stored = GSON.fromJson(json, Categories.class);
            // Gson yields null for JSON such as the literal null, and in that case the empty
            // default stays.
            if (stored != null) categories = stored;
        }
    }

    public static Categories getCategories() {
        return categories;
    }

    public static synchronized void setCategories(Categories newCategories) {
        // A null argument is stored and saved as an empty Categories, so getCategories never
        // returns null through this path.
        categories = newCategories != null ? newCategories : new Categories();
        if (sPrefs != null) sPrefs.edit().putString(CATEGORIES_KEY, GSON.toJson(categories)).apply();
    }

    public static synchronized void clearCategories() {
        categories = new Categories();
        if (sPrefs != null) sPrefs.edit().remove(CATEGORIES_KEY).apply();
    }
}
