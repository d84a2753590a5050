/*
 * Observes a LiveData of purchases and, on each change, runs a PurchaseSyncTask for the new list
 * on a fresh thread, so the sync work stays off the thread that delivers the change.
 */
package com.alvavex.svenbenny.googlebilling;

import androidx.lifecycle.Observer;

import java.util.List;

public final class OwnedItemsObserver implements Observer {
    public final GoogleBillingHandler.OwnedItemsLoader handler;

    @Override
    public final void onChanged(Object value) {
        List purchases = (List)value;
        (new Thread((Runnable)(new PurchaseSyncTask(this, purchases)))).start();
    }

    public OwnedItemsObserver(GoogleBillingHandler.OwnedItemsLoader handler) {
        this.handler = handler;
    }
}
