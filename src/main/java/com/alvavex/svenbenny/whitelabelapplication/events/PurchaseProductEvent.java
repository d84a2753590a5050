/*
 * Wraps the product to buy in one public field, which the constructor sets; a null product is
 * stored as given.
 */
package com.alvavex.svenbenny.whitelabelapplication.events;

/**
 * Asks the issue manager to start the purchase of mProduct.
 */
public class PurchaseProductEvent {
    public com.alvavex.svenbenny.whitelabelapplication.ProductInfo mProduct;

    public PurchaseProductEvent(com.alvavex.svenbenny.whitelabelapplication.ProductInfo product) {
        mProduct = product;
    }
}
