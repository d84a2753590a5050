/*
 * Plain mutable holder of a product's SKU, numeric billing type and price strings. The int
 * constructor takes the type as a number, while setType takes the store's type name and maps it
 * through getBillingTypeFromString. Purchase.getBillingProduct uses the same mapping, so every
 * path agrees on 0, 1 and -1.
 */
package com.alvavex.svenbenny.billingmanager;

/**
 * A store product: its SKU, its billing type (0 in-app, 1 subscription, -1 unknown) and the price
 * details the store reports for it.
 */
public class BillingProduct {
    private String mSku;
    /**
     * Stays -1 until a type is given, so a product built with the no-argument constructor reads as
     * unknown.
     */
    private int mType = -1;
    private String mPrice;
    /**
     * Kept as text exactly as the store reports it; callers convert it if they need a number.
     */
    private String mPriceAmountMicros;
    private String mPriceCurrencyCode;
    private String mSubscriptionPeriod;

    public BillingProduct() {
    }

    public BillingProduct(String sku, int type) {
        mSku = sku;
        mType = type;
    }

    /**
     * Maps the store's type names onto billing types: "inapp" is 0, "subs" is 1, anything else -1.
     */
    public static int getBillingTypeFromString(String type) {
        // The call is made on the literal, so a null type does not throw and maps to -1.
        if ("inapp".equals(type)) {
            return 0;
        } else if ("subs".equals(type)) {
            return 1;
        }
        return -1;
    }

    public String getSku() {
        return mSku;
    }

    public void setSku(String sku) {
        mSku = sku;
    }

    public int getType() {
        return mType;
    }

    /**
     * Takes the store's type name ("inapp" or "subs").
     */
    public void setType(String type) {
        // An unrecognised name, for example "sub", sets -1 rather than failing.
        mType = getBillingTypeFromString(type);
    }

    public String getPrice() {
        return mPrice;
    }

    public void setPrice(String price) {
        mPrice = price;
    }

    public String getPriceAmountMicros() {
        return mPriceAmountMicros;
    }

    public void setPriceAmountMicros(String priceAmountMicros) {
        mPriceAmountMicros = priceAmountMicros;
    }

    public String getPriceCurrencyCode() {
        return mPriceCurrencyCode;
    }

    public void setPriceCurrencyCode(String priceCurrencyCode) {
        mPriceCurrencyCode = priceCurrencyCode;
    }

    public void setSubscriptionPeriod(String subscriptionPeriod) {
        mSubscriptionPeriod = subscriptionPeriod;
    }
}
