/*
 * Describes for Retrofit the calls behind sign-in and account data, and each returns a Call that
 * the caller runs. Form-encoded methods send their @Field values as the request body. Retrofit
 * leaves out any field or query whose value is null, so one token or refresh method can serve
 * flows that lack some fields.
 */
package com.alvavex.fulfillmentkit.apicontrol.service

import com.alvavex.fulfillmentkit.apicontrol.model.Auth
import com.alvavex.fulfillmentkit.apicontrol.model.OAuth
import com.alvavex.fulfillmentkit.apicontrol.model.OAuthUser
import com.alvavex.fulfillmentkit.apicontrol.model.OpenIdOAuth
import com.alvavex.fulfillmentkit.apicontrol.model.OpenIdOAuthUserInfo
import com.alvavex.fulfillmentkit.apicontrol.model.OpenIdUserInfo
import com.alvavex.fulfillmentkit.apicontrol.model.Subscription
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Url

/**
 * The sign-in and account calls: Google API token and subscription state, the brand's OAuth server
 * (paths by country), OpenID / Salesforce endpoints (paths taken from the app config) and the
 * customer support form.
 */
interface ApiService {
    @FormUrlEncoded
    @POST("o/oauth2/token")
    fun accessToken(
        @Field("grant_type") grantType: String?,
        @Field("client_id") clientId: String?,
        @Field("refresh_token") refreshToken: String?
    ): Call<Auth>

    /**
     * The access token goes in the query string rather than in a header.
     */
    @GET("androidpublisher/v3/applications/{packageName}/purchases/subscriptions/{subscriptionId}/tokens/{token}")
    fun subscriptionDetails(
        @Path("packageName") packageName: String?,
        @Path("subscriptionId") subscriptionId: String?,
        @Path("token") purchaseToken: String?,
        @Query("access_token") accessToken: String?
    ): Call<Subscription>

    /**
     * Exchanges an authorisation code. oAuthRefresh below posts to the same country path, sending
     * a refresh token and scope instead.
     */
    @FormUrlEncoded
    @POST("{country}/oauth/token")
    fun oAuthDetails(
        @Path("country") country: String?,
        @Field("grant_type") grantType: String?,
        @Field("code") code: String?,
        @Field("client_id") clientId: String?,
        @Field("redirect_uri") redirectUri: String?,
        @Field("client_secret") clientSecret: String?
    ): Call<OAuth>

    @FormUrlEncoded
    @POST("{country}/oauth/token")
    fun oAuthRefresh(
        @Path("country") country: String?,
        @Field("grant_type") grantType: String?,
        @Field("refresh_token") refreshToken: String?,
        @Field("scope") scope: String?,
        @Field("client_id") clientId: String?,
        @Field("redirect_uri") redirectUri: String?,
        @Field("client_secret") clientSecret: String?
    ): Call<OAuth>

    /**
     * consultantKey fills one path segment, and the rest of the path is fixed.
     */
    @GET("{country}/Partners/Consultant/{key}/CareerLevel,Names,KeyInformation")
    fun oAuthUserDetails(@Path("country") country: String?, @Path("key") consultantKey: String?): Call<OAuthUser>

    /**
     * path replaces the relative URL: an absolute one is used as it stands, and a relative one
     * resolves against the base URL. The username and password fields let the code exchange and a
     * password grant share one method, because whichever pair is null is omitted.
     */
    @FormUrlEncoded
    @POST
    fun openIdOAuthToken(
        @Url path: String,
        @Field("grant_type") grantType: String?,
        @Field("code") code: String?,
        @Field("client_id") clientId: String?,
        @Field("redirect_uri") redirectUri: String?,
        @Field("client_secret") clientSecret: String?,
        @Field("username") username: String?,
        @Field("password") password: String?
    ): Call<OpenIdOAuth>

    @FormUrlEncoded
    @POST
    fun openIdOAuthRefresh(
        @Url path: String,
        @Field("grant_type") grantType: String?,
        @Field("refresh_token") refreshToken: String?,
        @Field("client_id") clientId: String?,
        @Field("redirect_uri") redirectUri: String?
    ): Call<OpenIdOAuth>

    /**
     * Each user-info call takes its full path from the caller, like the token calls above.
     */
    @GET
    fun openIdUserInfo(@Url path: String): Call<OpenIdUserInfo>

    @GET
    fun openIdOAuthUserInfo(@Url path: String): Call<OpenIdOAuthUserInfo>

    @GET
    fun openIdOAuthUserDetails(@Url path: String): Call<OAuthUser>

    /**
     * Takes a prebuilt RequestBody, so the caller decides the content type of the support form.
     */
    @POST("customer_support")
    fun supportData(@Body body: RequestBody?): Call<Void>
}
