/*
 * Contract between BillingManager and one store. init comes first and registers the listener.
 * Product details, purchases and purchase updates then report their results later through that
 * listener rather than returning them. The ownership checks are the exception and answer directly
 * with a boolean.
 */
package com.alvavex.svenbenny.billingmanager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.MutableLiveData;

import com.android.billingclient.api.Purchase;

import java.util.Collection;
import java.util.List;

/**
 * One store's billing (Google or Amazon) behind BillingManager. Results come back through the
 * IBillingHandlerListener given to init.
 */
public interface IBillingHandler {
    void init(Context context, String publicKey, IBillingHandlerListener listener) throws IllegalStateException;

    void getProductDetails(Collection<BillingProduct> products) throws IllegalStateException;

    void purchaseItem(Activity activity, BillingProduct item, String developerPayload) throws IllegalStateException;

    void handlePurchaseResponse(int requestCode, int resultCode, Intent data) throws IllegalStateException;

    /**
     * Answers synchronously; a handler that cannot check this way may throw
     * UnsupportedOperationException, as declared.
     */
    boolean isProductOwned(BillingProduct product) throws UnsupportedOperationException;

    /**
     * Posts the store's purchases of the product's type into history.
     */
    boolean isProductOwned(BillingProduct product, MutableLiveData<List<Purchase>> history) throws UnsupportedOperationException;

    void updatePurchases(FragmentActivity activity) throws IllegalStateException;

    void updatePurchases();

    void notifyApplicationDestroy();
}
