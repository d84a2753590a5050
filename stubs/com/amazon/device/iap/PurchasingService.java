// Stand-in for the Amazon Appstore in-app purchasing service (a host service that no registry
// serves). This host has no Amazon Appstore: every request is answered NOT_SUPPORTED on the main
// thread, so nothing is ever priced, bought or owned through it.
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.List;
import java.util.Set;

public final class PurchasingService {
    public enum RequestStatus { SUCCESSFUL, FAILED, INVALID_SKU, ALREADY_PURCHASED, NOT_SUPPORTED }

    /** A store answer: its status and its items (product JSON, or receipt JSON for purchases). */
    public static final class Response {
        public final RequestStatus status;
        public final List<String> items;

        Response(RequestStatus status, List<String> items) {
            this.status = status;
            this.items = items;
        }
    }

    public interface PurchasingListener {
        void onUserDataResponse(Response response);

        void onProductDataResponse(Response response);

        void onPurchaseResponse(Response response);

        void onPurchaseUpdatesResponse(Response response);
    }

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static PurchasingListener sListener;

    private PurchasingService() {
    }

    public static void registerListener(Context context, PurchasingListener listener) {
        sListener = listener;
    }

    public static void getUserData() {
        answer(0);
    }

    public static void getProductData(Set<String> skus) {
        answer(1);
    }

    public static void purchase(String sku) {
        answer(2);
    }

    public static void getPurchaseUpdates(boolean reset) {
        answer(3);
    }

    private static void answer(final int request) {
        final PurchasingListener listener = sListener;
        if (listener == null) {
            return;
        }
        final Response response = new Response(RequestStatus.NOT_SUPPORTED, Collections.<String>emptyList());
        MAIN.post(() -> {
            switch (request) {
                case 0: listener.onUserDataResponse(response); break;
                case 1: listener.onProductDataResponse(response); break;
                case 2: listener.onPurchaseResponse(response); break;
                default: listener.onPurchaseUpdatesResponse(response);
            }
        });
    }
}
