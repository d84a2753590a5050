/*
 * The constructor pairs the result code with the product it concerns; the code is stored as a
 * plain int, and its range is not checked.
 */
package com.alvavex.svenbenny.whitelabelapplication.events;

/**
 * Result (a StoreManager RESULT_ code) of the purchase of mProduct.
 */
public class ProductPurchasedEvent {
    public int mResult;
    public com.alvavex.svenbenny.whitelabelapplication.ProductInfo mProduct;

    public ProductPurchasedEvent(int result, com.alvavex.svenbenny.whitelabelapplication.ProductInfo product) {
        mResult = result;
        mProduct = product;
    }
}
