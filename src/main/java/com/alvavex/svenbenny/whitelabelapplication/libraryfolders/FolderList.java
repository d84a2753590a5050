/*
 * Holds the list behind an adapter and sends every change through runOnMain, so the
 * clear-and-refill and the observer notification happen together on the main thread. A caller on
 * another thread returns at once; its change is posted, then applied later in posting order.
 * getData returns the live list itself, not a copy.
 */
package com.alvavex.svenbenny.whitelabelapplication.libraryfolders;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The entries of the folder library (subscriptions, folders, then issues outside any folder);
 * observers are told of changes on the main thread.
 */
public class FolderList extends DataSetObservable {
    private final List<Object> mData = new ArrayList<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public void registerDataSetObserver(DataSetObserver observer) {
        registerObserver(observer);
    }

    public void unregisterDataSetObserver(DataSetObserver observer) {
        unregisterObserver(observer);
    }

    public List<Object> getData() {
        return mData;
    }

    public void setData(Collection<?> data) {
        // The copy is taken now, on the caller's thread, so later changes to the passed collection
        // do not reach the posted update.
        final List<Object> copy = new ArrayList<>(data);
        runOnMain(() -> {
            synchronized (mData) {
                mData.clear();
                mData.addAll(copy);
            }
            notifyChanged();
        });
    }

    public void clear() {
        runOnMain(() -> {
            synchronized (mData) {
                mData.clear();
            }
            notifyChanged();
        });
    }

    private void runOnMain(Runnable r) {
        // On the main thread the change runs inline, so observers have been told before setData or
        // clear returns.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            mHandler.post(r);
        }
    }
}
