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
        synchronized (mData) {
            mData.clear();
            mData.addAll(data);
        }
        mHandler.post(this::notifyChanged);
    }

    public void clear() {
        synchronized (mData) {
            mData.clear();
        }
        mHandler.post(this::notifyChanged);
    }
}
