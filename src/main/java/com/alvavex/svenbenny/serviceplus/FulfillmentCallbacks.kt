/*
 * Turns each Retrofit answer, or each stream of issue chunks, into exactly one call on a Listeners
 * interface. ResultCallback is the shared base for requests whose answer has no body; the small
 * subclasses below only fix which listener type may be passed. RequestSubscriptionsCallback copies
 * each body item into a ServicePlusSubscription with FulfillmentHelper.map and the service's Gson.
 * IssuesSubscriber adds every chunk to a list the caller owns and reports once, on completion or
 * on error, handing back the dialogs it was built with.
 */
package com.alvavex.svenbenny.serviceplus

import android.app.Dialog
import android.util.Log
import androidx.fragment.app.DialogFragment
import com.alvavex.fulfillmentkit.apicontrol.model.ReportResponse
import com.alvavex.fulfillmentkit.model.Subscription
import com.alvavex.svenbenny.serviceplus.pojos.ServicePlusIssue
import com.alvavex.svenbenny.serviceplus.pojos.ServicePlusSubscription
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import rx.Subscriber

// The Retrofit callbacks and the Rx subscriber FulfillmentService hands its requests to.

/** Tells [listener] whether a request without answer data succeeded (a 2xx status). */
open class ResultCallback(private val listener: Listeners.ResultListener?) : Callback<Void?> {
    /**
     * Retrofit also calls this for error statuses such as 401 or 500, so those reach onFail here
     * and not through onFailure; with a null listener neither outcome is reported.
     */
    override fun onResponse(call: Call<Void?>, response: Response<Void?>) {
        if (response.isSuccessful) listener?.onSuccess() else listener?.onFail()
    }

    /**
     * Called when no HTTP answer arrived, for example a network or conversion error; the throwable
     * is dropped and only onFail is signalled.
     */
    override fun onFailure(call: Call<Void?>, t: Throwable) {
        listener?.onFail()
    }
}

/**
 * These subclasses add no behaviour; everything they do comes from ResultCallback.
 */
class PostDownloadCompleteCallback(listener: Listeners.PostDownloadCompleteListener?) : ResultCallback(listener)

class PostSubscriptionDataCallback(listener: Listeners.PostSubscriptionDataListener?) : ResultCallback(listener)

class PostUserSocialLoginDataCallback(listener: Listeners.PostUserSocialLoginDataListener?) : ResultCallback(listener)

/**
 * From here on the listener parameter is non-null, unlike the three nullable ones above, though
 * ResultCallback still null-checks it.
 */
class RegisterGCMIdCallback(listener: Listeners.RegisterGCMIdListener) : ResultCallback(listener)

class AmazonUpdateCallback(listener: Listeners.AmazonUpdateListener) : ResultCallback(listener)

class AmazonIssuePurchaseCallback(listener: Listeners.AmazonPurchaseIssueListener) : ResultCallback(listener)

class AmazonSubscriptionPurchaseCallback(listener: Listeners.AmazonPurchaseIssueListener) : ResultCallback(listener)

/** A purchase counts as verified when the server answers 200 or 201. */
class GooglePurchaseCallback(private val listener: Listeners.VerifyGooglePurchaseListener) : Callback<Void?> {
    override fun onResponse(call: Call<Void?>, response: Response<Void?>) {
        // Any other answer, including 204 or an error status such as 400, still calls
        // onRequestSuccess, but with false; onRequestFail is only for requests that got no answer.
        listener.onRequestSuccess(response.code() == 200 || response.code() == 201)
    }

    override fun onFailure(call: Call<Void?>, t: Throwable) {
        listener.onRequestFail()
    }
}

/** Logs the outcome of a publication report: nobody waits on it. */
class PublicationReportCallback : Callback<ReportResponse> {
    override fun onResponse(call: Call<ReportResponse>, response: Response<ReportResponse>) {
        // Only the status is logged, for error statuses too; the body is never read.
        Log.d(FulfillmentService.LOG_TAG, "Publication report: " + response.code())
    }

    override fun onFailure(call: Call<ReportResponse>, t: Throwable) {
        Log.d(FulfillmentService.LOG_TAG, "Publication report not saved: " + t.message)
    }
}

/** Hands the subscriptions, mapped to service plus ones, to [listener]. */
class RequestSubscriptionsCallback(
    private val listener: Listeners.SubscriptionRequestListener,
    private val service: FulfillmentService
) : Callback<List<Subscription>> {
    override fun onResponse(call: Call<List<Subscription>>, response: Response<List<Subscription>>) {
        val subscriptions = response.body()
        // A 2xx answer with no body is treated the same as an error status.
        if (!response.isSuccessful || subscriptions == null) {
            listener.onRequestFail()
            return
        }
        listener.onRequestSuccess(subscriptions.map {
            // Each item is copied through its JSON form; service.mGson must already be set when
            // the answer arrives, or the !! throws.
            FulfillmentHelper.map(ServicePlusSubscription::class.java, it, service.mGson!!)
        })
    }

    override fun onFailure(call: Call<List<Subscription>>, t: Throwable) {
        listener.onRequestFail()
    }
}

/** Gathers the issues of every chunk into [result] and hands them to [listener] at the end. */
class IssuesSubscriber(
    private val listener: Listeners.IssueRequestListener,
    private val result: MutableList<ServicePlusIssue?>,
    private val dialog: Dialog?,
    private val progressDialog: DialogFragment?
) : Subscriber<List<ServicePlusIssue>>() {
    override fun onNext(issues: List<ServicePlusIssue>) {
        // Chunks pile up in the caller's list, which is never cleared here: chunks of 20 and 5
        // issues added to an empty list hand 25 issues to the listener.
        result.addAll(issues)
    }

    override fun onCompleted() {
        // Runs once after the last chunk and hands over the same mutable list, not a copy.
        listener.onRequestSuccess(result, dialog, progressDialog)
    }

    override fun onError(e: Throwable) {
        // Rx never calls onCompleted after onError, so the issues gathered so far are not
        // delivered; the listener gets only the dialogs.
        Log.e(FulfillmentService.LOG_TAG, "Unable to get issues", e)
        listener.onRequestFail(dialog, progressDialog)
    }
}
