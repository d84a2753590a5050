/*
 * Holds two TreeSets ordered by ProductInfoComparator: mData with every product, and mFilteredData
 * with the search result. Writers change mData under mLock. Filtering builds a new set and swaps
 * it in whole, so readers of the filtered set never see it half built. getFilter runs through
 * android.widget.Filter, which filters on a worker thread and publishes on the UI thread;
 * updateFilter reruns the last search synchronously. Both end by notifying the registered
 * DataSetObservers, always on the main thread.
 */
package com.alvavex.svenbenny.whitelabelapplication;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Filter;

import com.alvavex.svenbenny.whitelabelapplication.events.SearchEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Locale;
import java.util.TreeSet;

import de.greenrobot.event.EventBus;

/**
 * The products of the library (issues and subscriptions, from the server and from disk), kept in
 * library order, with a view filtered by the search text. Observers are told of changes on the
 * main thread. One product per id and type: put replaces an earlier one.
 */
public class ProductList extends DataSetObservable implements Iterable<ProductInfo> {
    /**
     * Guards mData and every scan of it; mFilteredData is not guarded because it is replaced,
     * never modified.
     */
    private final Object mLock = new Object();
    /**
     * The comparator returns 0 for the same id and type, and TreeSet.add then keeps the old
     * element, which is why every add is preceded by removeSame.
     */
    private final TreeSet<ProductInfo> mData = new TreeSet<>(new ProductInfoComparator());
    private volatile TreeSet<ProductInfo> mFilteredData = new TreeSet<>(new ProductInfoComparator());
    /**
     * The last published search text, reused by updateFilter; it is null until a filter result is
     * published, which keeps all products.
     */
    private CharSequence mConstraint;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Filter mFilter;

    public void put(ProductInfo product) {
        synchronized (mLock) {
            // Without this removal, a product with fresh data but the same id and type would be
            // dropped by the TreeSet and the stale one kept.
            removeSame(product);
            mData.add(product);
        }
    }

    public void addAll(Collection<ProductInfo> products) {
        synchronized (mLock) {
            for (ProductInfo product : products) {
                removeSame(product);
                mData.add(product);
            }
        }
    }

    /**
     * A linear scan, called with mLock held. Products with id -1 match only when their issue
     * directories are equal (two nulls count as equal), e.g. id -1 issues in /a and /b are both
     * kept.
     */
    private void removeSame(ProductInfo product) {
        Iterator<ProductInfo> it = mData.iterator();
        while (it.hasNext()) {
            ProductInfo p = it.next();
            if (p == product || (p.getId() == product.getId() && p.getType() == product.getType()
                    && (p.getId() != -1 || TextUtils.equals(p.getIssueDirectory(), product.getIssueDirectory())))) {
                it.remove();
            }
        }
    }

    public void remove(ProductInfo product) {
        synchronized (mLock) {
            removeSame(product);
        }
    }

    public void clear() {
        synchronized (mLock) {
            mData.clear();
        }
    }

    public int size() {
        synchronized (mLock) {
            return mData.size();
        }
    }

    /** The product with this id and type (0 issue, 1 subscription), or null. */
    public ProductInfo getProductItem(Long id, int type) {
        synchronized (mLock) {
            return find(mData, id, type);
        }
    }

    /** The product whose issue directory is this path, or null. */
    public ProductInfo getProductItem(String issueDirectory) {
        synchronized (mLock) {
            for (ProductInfo p : mData) {
                // A null path never matches, so it always returns null.
                if (issueDirectory != null && issueDirectory.equals(p.getIssueDirectory())) {
                    return p;
                }
            }
        }
        return null;
    }

    public ProductInfo getProductItemFromFilteredData(Long id, int type) {
        // No lock is taken: it reads whichever filtered set was last swapped in.
        return find(mFilteredData, id, type);
    }

    private static ProductInfo find(Collection<ProductInfo> products, Long id, int type) {
        // A null id matches nothing.
        if (id == null) {
            return null;
        }
        for (ProductInfo p : products) {
            if (p.getId() == id && p.getType() == type) {
                return p;
            }
        }
        return null;
    }

    /** All products (the live set: iterate it only while nothing changes the list). */
    public TreeSet<ProductInfo> getData() {
        // The set itself is returned, with no copy and no lock.
        return mData;
    }

    /** The products matching the last search text; a new set after each filtering. */
    public TreeSet<ProductInfo> getFilteredData() {
        return mFilteredData;
    }

    /** Iterates a copy of all products, so the list may change meanwhile. */
    @Override
    public Iterator<ProductInfo> iterator() {
        synchronized (mLock) {
            return new ArrayList<>(mData).iterator();
        }
    }

    /** Filters by title or description containing the text (ignoring case); empty text keeps all. */
    public Filter getFilter() {
        // Created lazily on the first call and reused afterwards.
        if (mFilter == null) {
            mFilter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults results = new FilterResults();
                    TreeSet<ProductInfo> set = filtered(constraint);
                    results.values = set;
                    results.count = set.size();
                    return results;
                }

                @Override
                @SuppressWarnings("unchecked")
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // The search text is saved only when its results are published, so
                    // updateFilter repeats the last search that was shown.
                    mConstraint = constraint;
                    mFilteredData = (TreeSet<ProductInfo>) results.values;
                    // notifyChanged is called directly because Filter publishes on the UI thread.
                    notifyChanged();
                    // A search that matches nothing says so on the grids, as the folder libraries' filters do.
                    if (!TextUtils.isEmpty(constraint) && mFilteredData.isEmpty()) {
                        EventBus.getDefault().post(new SearchEvent(true));
                    }
                }
            };
        }
        return mFilter;
    }

    private TreeSet<ProductInfo> filtered(CharSequence constraint) {
        TreeSet<ProductInfo> set = new TreeSet<>(new ProductInfoComparator());
        // Trimmed and lowercased, e.g. "  Sport " becomes "sport" and matches the title "Sports
        // Weekly".
        String text = constraint == null ? "" : constraint.toString().trim().toLowerCase(Locale.getDefault());
        synchronized (mLock) {
            for (ProductInfo p : mData) {
                if (text.isEmpty() || contains(p.getTitle(), text) || contains(p.getDescription(), text)) {
                    set.add(p);
                }
            }
        }
        return set;
    }

    private static boolean contains(String value, String text) {
        return value != null && value.toLowerCase(Locale.getDefault()).contains(text);
    }

    /** Filters again with the last search text and tells the observers. */
    public void updateFilter() {
        // Runs on the caller's thread; the observers are still told on the main thread.
        mFilteredData = filtered(mConstraint);
        notifyDataSetChanged();
    }

    public void registerDataSetObserver(DataSetObserver observer) {
        registerObserver(observer);
    }

    public void unregisterDataSetObserver(DataSetObserver observer) {
        unregisterObserver(observer);
    }

    /** Tells the observers on the main thread. */
    public void notifyDataSetChanged() {
        // Off the main thread the notification is posted to the main looper and runs later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            notifyChanged();
        } else {
            mHandler.post(this::notifyChanged);
        }
    }
}
