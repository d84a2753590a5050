/*
 * Groups the callback interfaces that FulfillmentService requests report through; the callbacks in
 * FulfillmentCallbacks call them. Some take a single onResult that carries null on failure, others
 * have a success and a failure method, and the ResultListener sub-interfaces only tag which
 * request a listener belongs to. The issue and library listeners get back the caller's dialogs so
 * they can close them whatever the outcome.
 */
package com.alvavex.svenbenny.serviceplus;

import android.app.Dialog;

import androidx.fragment.app.DialogFragment;

import com.alvavex.svenbenny.serviceplus.pojos.AppConfig;
import com.alvavex.svenbenny.serviceplus.pojos.CheckAccess;
import com.alvavex.svenbenny.serviceplus.pojos.Folders;
import com.alvavex.svenbenny.serviceplus.pojos.Library;
import com.alvavex.svenbenny.serviceplus.pojos.ServicePlusIssue;
import com.alvavex.svenbenny.serviceplus.pojos.ServicePlusSubscription;

import java.util.List;

/** Callbacks of the {@link FulfillmentService} requests. */
public final class Listeners {
    /**
     * The private constructor keeps this class a namespace that is never instantiated.
     */
    private Listeners() {
    }

    /** Gets the app config, or null when the request failed. */
    public interface AppConfigRequestListener {
        void onResult(AppConfig appConfig);
    }

    public interface CheckAccessRequestListener {
        /**
         * CheckUserAccessSingleton reads a null checkAccess as no answer and does nothing.
         */
        void onResult(CheckAccess checkAccess);
    }

    public interface FoldersRequestListener {
        void onResult(Folders folders);
    }

    /** Gets the library, or null when the request failed, with the dialogs the caller passed. */
    public interface RequestLibraryListener {
        void onResult(Library library, Dialog dialog, DialogFragment progressDialog);
    }

    public interface IssueRequestListener {
        /**
         * resultList is the mutable list IssuesSubscriber filled; the dialogs are the ones the
         * caller passed in, and may be null.
         */
        void onRequestSuccess(List<ServicePlusIssue> resultList, Dialog dialog, DialogFragment progressDialog);

        /**
         * Gets the same dialogs as the success path, so the listener can close them either way.
         */
        void onRequestFail(Dialog dialog, DialogFragment progressDialog);
    }

    public interface SubscriptionRequestListener {
        void onRequestSuccess(List<ServicePlusSubscription> resultList);

        void onRequestFail();
    }

    public interface VerifyGooglePurchaseListener {
        /**
         * verified is true only for a 200 or 201 answer; every other status gives false, and
         * onRequestFail means no answer came at all.
         */
        void onRequestSuccess(boolean verified);

        void onRequestFail();
    }

    /** Success or failure of a request that returns no data. */
    public interface ResultListener {
        void onSuccess();

        void onFail();
    }

    /**
     * These sub-interfaces add no methods; they only give each request's callback a distinct
     * listener type.
     */
    public interface PostDownloadCompleteListener extends ResultListener {
    }

    public interface PostSubscriptionDataListener extends ResultListener {
    }

    public interface PostUserSocialLoginDataListener extends ResultListener {
    }

    public interface RegisterGCMIdListener extends ResultListener {
    }

    public interface AmazonUpdateListener extends ResultListener {
    }

    public interface AmazonPurchaseIssueListener extends ResultListener {
    }

    public interface UpdateUI {
        void update();
    }
}
