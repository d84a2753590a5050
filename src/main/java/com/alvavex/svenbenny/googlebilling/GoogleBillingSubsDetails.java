/*
 * Process-wide singleton holding four parallel string lists, one purchase being the entries at the
 * same index in each. Each add method appends to one list only. Callers must therefore add all
 * four fields of a purchase to keep the indices aligned, and clearLists empties all four together
 * before a refill.
 */
package com.alvavex.svenbenny.googlebilling;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the subscription purchases the handler has seen (SKU, purchase JSON, signature and token,
 * index-aligned), refilled from the purchase history.
 */
public class GoogleBillingSubsDetails {
    private static final GoogleBillingSubsDetails INSTANCE = new GoogleBillingSubsDetails();

    private final List<String> mSkuList = new ArrayList<>();
    private final List<String> mPurchaseDataList = new ArrayList<>();
    private final List<String> mSignatureList = new ArrayList<>();
    private final List<String> mPurchaseTokenList = new ArrayList<>();

    public static GoogleBillingSubsDetails getInstance() {
        return INSTANCE;
    }

    /**
     * synchronized on the shared instance, so adds and clears from different threads never
     * interleave inside one call.
     */
    public synchronized void addToSkuList(String sku) {
        mSkuList.add(sku);
    }

    public synchronized void addToPurchaseDataList(String purchaseData) {
        mPurchaseDataList.add(purchaseData);
    }

    public synchronized void addToSignatureList(String signature) {
        mSignatureList.add(signature);
    }

    public synchronized void addToPurchaseTokenList(String purchaseToken) {
        mPurchaseTokenList.add(purchaseToken);
    }

    public synchronized void clearLists() {
        mSkuList.clear();
        mPurchaseDataList.clear();
        mSignatureList.clear();
        mPurchaseTokenList.clear();
    }
}
