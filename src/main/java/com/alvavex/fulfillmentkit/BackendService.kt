/*
 * Declares the fulfilment server calls for Retrofit, most of them in pairs. One form is an rx
 * Observable for reactive chains, and the other is a Call that the caller executes or enqueues
 * itself. Paths have no leading slash, so they resolve under the base URL's version segment. The
 * wildcard suppression stops Kotlin from compiling types such as Map<String, Any?> into
 * Map<String, ? extends Object>, which Retrofit rejects as a parameter type.
 */
package com.alvavex.fulfillmentkit

import com.alvavex.fulfillmentkit.apicontrol.model.PublicationReport
import com.alvavex.fulfillmentkit.apicontrol.model.ReportResponse
import com.alvavex.fulfillmentkit.apicontrol.model.UserReport
import com.alvavex.fulfillmentkit.model.ApplicationConfig
import com.alvavex.fulfillmentkit.model.Categories
import com.alvavex.fulfillmentkit.model.CheckAccess
import com.alvavex.fulfillmentkit.model.Folders
import com.alvavex.fulfillmentkit.model.Issue
import com.alvavex.fulfillmentkit.model.Languages
import com.alvavex.fulfillmentkit.model.Library
import com.alvavex.fulfillmentkit.model.Subscription
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import rx.Observable

/**
 * The fulfilment ("service plus") server's REST API, relative to `<server url><api version>/`.
 * Ids are sent comma separated; purchase and registration data as JSON objects.
 */
@JvmSuppressWildcards
interface BackendService {
    @GET("config")
    fun getApplicationConfig(): Observable<ApplicationConfig>

    /**
     * The Call forms declare nullable results, because a successful response can still carry an
     * empty body.
     */
    @GET("config")
    fun getApplicationConfigCall(): Call<ApplicationConfig?>

    /** The library of the user with this session, or the public one without a session. */
    @GET("library")
    fun getLibrary(@Query("session_token") sessionToken: String?): Observable<Library>

    /**
     * A null session_token leaves the query parameter out entirely, which is how the public
     * library is requested.
     */
    @GET("library")
    fun getLibraryCall(@Query("session_token") sessionToken: String?): Call<Library?>

    /** The library of a signed-in (OAuth / OpenID) user role. */
    @GET("library")
    fun getLibraryRoleCall(@Query("role") role: String?): Call<Library?>

    /**
     * ids fills one path segment with the whole comma-separated list, so a single request fetches
     * many issues.
     */
    @GET("issues/{ids}")
    fun getIssues(@Path("ids") ids: String): Observable<Collection<Issue>>

    @GET("subscriptions/{ids}")
    fun getSubscriptions(@Path("ids") ids: String): Observable<Collection<Subscription>>

    /**
     * The same endpoint as getSubscriptions, with the reply parsed as a List.
     */
    @GET("subscriptions/{ids}")
    fun getSubscriptionsCall(@Path("ids") ids: String): Call<List<Subscription>>

    @GET("folders")
    fun getFolders(): Observable<Folders?>

    @GET("folders")
    fun getFoldersCall(): Call<Folders?>

    /** Whether the access of the user with this session was revoked. */
    @GET("access")
    fun getAccessRevoked(@Query("session_token") sessionToken: String?): Observable<CheckAccess>

    @GET("access")
    fun getAccessRevokedCall(@Query("session_token") sessionToken: String?): Call<CheckAccess?>

    @GET("categories")
    fun categories(): Observable<Categories>

    @GET("categories/new")
    fun categoriesNew(): Observable<Categories>

    @GET("languages")
    fun languages(): Observable<Languages>

    /**
     * issueId fills the path. mib_id goes in the query string of this bodiless POST, and so does
     * session_token unless it is null.
     */
    @POST("issues/{id}/download_complete")
    fun notifyDownloadComplete(
        @Path("id") issueId: Long, @Query("mib_id") mibId: Int, @Query("session_token") sessionToken: String?
    ): Observable<Response<Void?>>

    @POST("issues/{id}/download_complete")
    fun notifyDownloadCompleteCall(
        @Path("id") issueId: Long, @Query("mib_id") mibId: Int, @Query("session_token") sessionToken: String?
    ): Call<Void?>

    /** {"registration_id": push token} */
    @POST("registration")
    fun updateRegistrationId(@Body body: Map<String, Any?>): Observable<Response<Void?>>

    @POST("registration")
    fun updateRegistrationIdCall(@Body body: Map<String, Any?>): Call<Void?>

    /** {"purchase_type", "google_receipt", "google_signature"}; 200 or 201 when the purchase is valid. */
    @POST("purchases/google")
    fun verifyGooglePurchase(@Body body: Map<String, Any?>): Observable<Response<Void?>>

    @POST("purchases/google")
    fun verifyGooglePurchaseCall(@Body body: Map<String, Any?>): Call<Void?>

    /** {"google_subscription_id"} */
    @POST("purchases/google/cancel")
    fun cancelGoogleSubscription(@Body body: Map<String, Any?>): Observable<Response<Void?>>

    @POST("purchases/google/cancel")
    fun cancelGoogleSubscriptionCall(@Body body: Map<String, Any?>): Call<Void?>

    /** {"updates": base64 purchase updates} */
    @POST("purchases/amazon")
    fun updateAmazonPurchases(@Body body: Map<String, Any?>): Observable<Response<Void>>

    /**
     * Unlike the Google calls, the Amazon Observable forms declare Response<Void>, which
     * FulfillmentKit casts to Response<Void?>.
     */
    @POST("purchases/amazon")
    fun updateAmazonPurchasesCall(@Body body: Map<String, Any?>): Call<Void?>

    /** {"receipt": base64 receipt} */
    @POST("purchases/amazon/issue/{sku}")
    fun verifyAmazonIssuePurchase(@Path("sku") sku: String, @Body body: Map<String, Any?>): Observable<Response<Void>>

    /**
     * sku fills the path and the receipt map becomes the JSON body. The subscription variants
     * below differ only in the path segment.
     */
    @POST("purchases/amazon/issue/{sku}")
    fun verifyAmazonIssuePurchaseCall(@Path("sku") sku: String, @Body body: Map<String, Any?>): Call<Void?>

    @POST("purchases/amazon/subscription/{sku}")
    fun verifyAmazonSubscriptionPurchase(@Path("sku") sku: String, @Body body: Map<String, Any?>): Observable<Response<Void>>

    @POST("purchases/amazon/subscription/{sku}")
    fun verifyAmazonSubscriptionPurchaseCall(@Path("sku") sku: String, @Body body: Map<String, Any?>): Call<Void?>

    /**
     * These take a prebuilt RequestBody, so the caller chooses its content type.
     */
    @POST("subscription_data")
    fun pushSubscriptionData(@Body body: RequestBody?): Call<Void?>

    @POST("social_login")
    fun pushUserSocialLoginData(@Body body: RequestBody?): Call<Void?>

    /**
     * The Retrofit converter serialises the report and parses the reply into ReportResponse.
     */
    @POST("user_reports")
    fun user_reports(@Body report: UserReport): Call<ReportResponse>

    @POST("publication_reports")
    fun publication_reports(@Body report: PublicationReport): Call<ReportResponse>
}
