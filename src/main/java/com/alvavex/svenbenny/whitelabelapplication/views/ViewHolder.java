package com.alvavex.svenbenny.whitelabelapplication.views;

import android.util.SparseArray;
import android.view.View;

/**
 * Caches a view's child look-ups in its tag, so recycled grid cells find their children once.
 */
public final class ViewHolder {
    private ViewHolder() {
    }

    @SuppressWarnings("unchecked")
    public static View get(View view, int id) {
        SparseArray<View> holder = (SparseArray<View>) view.getTag(com.alvavex.svenbenny.whitelabelapplication.R.id.view_holder);
        if (holder == null) {
            holder = new SparseArray<>();
            view.setTag(com.alvavex.svenbenny.whitelabelapplication.R.id.view_holder, holder);
        }
        View child = holder.get(id);
        if (child == null) {
            child = view.findViewById(id);
            holder.put(id, child);
        }
        return child;
    }
}
