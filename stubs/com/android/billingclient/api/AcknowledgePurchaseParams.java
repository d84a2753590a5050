// Stand-in for Google Play's billing client (com.android.billingclient), a host service that cannot be had here.
package com.android.billingclient.api;

public final class AcknowledgePurchaseParams {
    private String mPurchaseToken;

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getPurchaseToken() {
        return mPurchaseToken;
    }

    public static final class Builder {
        private final AcknowledgePurchaseParams mParams = new AcknowledgePurchaseParams();

        public Builder setPurchaseToken(String purchaseToken) {
            mParams.mPurchaseToken = purchaseToken;
            return this;
        }

        public AcknowledgePurchaseParams build() {
            return mParams;
        }
    }
}
