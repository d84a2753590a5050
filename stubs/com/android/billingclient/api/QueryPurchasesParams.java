// Stand-in for Google Play's billing client (com.android.billingclient), a host service that cannot be had here.
package com.android.billingclient.api;

public final class QueryPurchasesParams {
    private String mProductType;

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getProductType() {
        return mProductType;
    }

    public static final class Builder {
        private final QueryPurchasesParams mParams = new QueryPurchasesParams();

        public Builder setProductType(String productType) {
            mParams.mProductType = productType;
            return this;
        }

        public QueryPurchasesParams build() {
            return mParams;
        }
    }
}
