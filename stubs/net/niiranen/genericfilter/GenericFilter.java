// Small replacement for GenericFilter (net.niiranen.genericfilter, not served by any registry): an
// android.widget.Filter over a constraint of any type. filter(constraint) runs through the
// platform Filter: performFiltering on its worker thread, publishResults on the thread that made
// the filter; a newer request replaces one still pending.
package net.niiranen.genericfilter;

import android.widget.Filter;

public abstract class GenericFilter<T> extends Filter {
    private volatile T mConstraint;

    protected abstract FilterResults performFiltering(T constraint);

    protected abstract void publishResults(T constraint, FilterResults results);

    public final void filter(T constraint) {
        mConstraint = constraint;
        filter("");
    }

    @Override
    protected final FilterResults performFiltering(CharSequence ignored) {
        return performFiltering(mConstraint);
    }

    @Override
    protected final void publishResults(CharSequence ignored, FilterResults results) {
        publishResults(mConstraint, results);
    }
}
