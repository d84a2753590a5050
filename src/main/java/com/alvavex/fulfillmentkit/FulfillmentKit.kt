/*
 * Wraps BackendService for callers that hold no session. Each method builds the query values or
 * JSON map its call needs. It returns the Observable form with the element types widened to the
 * nullable ones callers expect.
 */
package com.alvavex.fulfillmentkit

import com.alvavex.fulfillmentkit.model.ApplicationConfig
import com.alvavex.fulfillmentkit.model.Categories
import com.alvavex.fulfillmentkit.model.Issue
import com.alvavex.fulfillmentkit.model.Library
import com.alvavex.fulfillmentkit.model.Subscription
import com.alvavex.fulfillmentkit.util.FulfillmentKitUtil
import retrofit2.Response
import rx.Observable

// The server's Amazon answers carry no body: a Response<Void> stands for a Response<Void?>.
@Suppress("UNCHECKED_CAST")
private fun voidResponse(response: Response<Void>): Response<Void?>? = response as Response<Void?>

/** The fulfilment server's requests in the forms FulfillmentKitService hands out. */
class FulfillmentKit(private val backend: BackendService) {
    fun requestApplicationConfig(): Observable<ApplicationConfig> = backend.getApplicationConfig()

    /** The public library: this client holds no session. */
    fun requestLibrary(): Observable<Library> = backend.getLibrary(null)

    // map { it } leaves every value untouched. It only lets the Observable take a new type, since
    // an rx Observable is invariant in Kotlin.
    fun requestIssues(ids: List<Long?>): Observable<Collection<Issue?>?> =
        backend.getIssues(FulfillmentKitUtil.getCommaSeparatedList(ids)).map { it }

    fun requestSubscriptions(ids: Collection<Long?>): Observable<Collection<Subscription?>?> =
        backend.getSubscriptions(FulfillmentKitUtil.getCommaSeparatedList(ids)).map { it }

    fun getCategories(): Observable<Categories> = backend.categories()

    // A null session token drops session_token from the request, so only the issue and mib ids are
    // sent.
    fun notifyDownloadComplete(issueId: Long, mibId: Int): Observable<Response<Void?>?> =
        backend.notifyDownloadComplete(issueId, mibId, null).map { it }

    fun updateRegistrationId(registrationId: String): Observable<Response<Void?>?> =
        backend.updateRegistrationId(mapOf("registration_id" to registrationId)).map { it }

    // The three strings become the keys of the JSON body that the server checks. Callers read the
    // outcome from the Response status code.
    fun verifyGooglePurchase(type: String, signedData: String, signature: String): Observable<Response<Void?>?> =
        backend.verifyGooglePurchase(
            mapOf("purchase_type" to type, "google_receipt" to signedData, "google_signature" to signature)
        ).map { it }

    fun cancelGoogleSubscription(id: String): Observable<Response<Void?>?> =
        backend.cancelGoogleSubscription(mapOf("google_subscription_id" to id)).map { it }

    fun updateAmazonPurchases(base64Updates: String): Observable<Response<Void?>?> =
        backend.updateAmazonPurchases(mapOf("updates" to base64Updates)).map(::voidResponse)

    fun verifyAmazonIssuePurchase(sku: String, base64Receipt: String): Observable<Response<Void?>?> =
        backend.verifyAmazonIssuePurchase(sku, mapOf("receipt" to base64Receipt)).map(::voidResponse)

    fun verifyAmazonSubscriptionPurchase(sku: String, base64Receipt: String): Observable<Response<Void?>?> =
        backend.verifyAmazonSubscriptionPurchase(sku, mapOf("receipt" to base64Receipt)).map(::voidResponse)
}
