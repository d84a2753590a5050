/*
 * Stores the product opened in preview mode in a private SharedPreferences file: a long id, flags
 * for preview, entitled and preview enabled, and a vertical index. Unset values read as 0 or
 * false. clearProductPrefs removes every key, so all getters return those defaults again. Each
 * setter applies its own edit.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The product opened as a preview: its id, whether it is a preview and entitled, and up to which
 * vertical index it may be read.
 */
public class PreviewProductSharedPreferences {
    private final SharedPreferences mPrefs;

    public PreviewProductSharedPreferences(Context context) {
        mPrefs = context.getSharedPreferences("PreviewProduct", Context.MODE_PRIVATE);
    }

    public long getProductId() { return mPrefs.getLong("product_id", 0); }
    public void setProductId(long id) { mPrefs.edit().putLong("product_id", id).apply(); }
    public boolean getProductPreview() { return mPrefs.getBoolean("preview", false); }
    public void setProductPreview(boolean preview) { mPrefs.edit().putBoolean("preview", preview).apply(); }
    public boolean getProductEntitled() { return mPrefs.getBoolean("entitled", false); }
    public void setProductEntitled(boolean entitled) { mPrefs.edit().putBoolean("entitled", entitled).apply(); }
    public boolean getPreviewEnabled() { return mPrefs.getBoolean("preview_enabled", false); }
    public void setPreviewEnabled(boolean enabled) { mPrefs.edit().putBoolean("preview_enabled", enabled).apply(); }
    /**
     * 0 is returned both for an unset index and for a stored 0, so the two cases cannot be told
     * apart.
     */
    public int getProductVerticalIndex() { return mPrefs.getInt("vertical_index", 0); }
    public void setProductVerticalIndex(int index) { mPrefs.edit().putInt("vertical_index", index).apply(); }
    public void clearProductPrefs() { mPrefs.edit().clear().apply(); }
}
