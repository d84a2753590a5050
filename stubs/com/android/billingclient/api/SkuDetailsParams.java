// Stand-in for Google Play's billing client (com.android.billingclient), a host service that cannot be had here.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public final class SkuDetailsParams {
    private List<String> mSkus = new ArrayList<>();
    private String mType;

    public static Builder newBuilder() {
        return new Builder();
    }

    public List<String> getSkusList() {
        return mSkus;
    }

    public String getSkuType() {
        return mType;
    }

    public static final class Builder {
        private final SkuDetailsParams mParams = new SkuDetailsParams();

        public Builder setSkusList(List<String> skus) {
            mParams.mSkus = new ArrayList<>(skus);
            return this;
        }

        public Builder setType(String type) {
            mParams.mType = type;
            return this;
        }

        public SkuDetailsParams build() {
            return mParams;
        }
    }
}
