/*
 * Builds the Retrofit ApiService for one server. Responses are parsed with a default Gson
 * converter. When an authorization value is given, an OkHttp interceptor stamps it on every
 * request. Each call builds a new OkHttp client and a new service.
 */
package com.alvavex.fulfillmentkit.apicontrol.utils

import com.alvavex.fulfillmentkit.apicontrol.service.ApiService
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiUtils {
    /**
     * @param baseUrl the server to talk to.
     * @param authorization the Authorization header value (e.g. "Bearer <token>") sent with every
     * call, or null for none.
     */
    @JvmStatic
    fun getAPIService(baseUrl: String, authorization: String?): ApiService {
        val client = OkHttpClient.Builder()
        if (authorization != null) {
            // header() replaces any Authorization value the request already carries, so this value
            // always wins.
            client.addInterceptor { chain ->
                chain.proceed(chain.request().newBuilder().header("Authorization", authorization).build())
            }
        }
        // Retrofit rejects a base URL whose path does not end in a slash, so one is appended when
        // it is missing; a base that already ends in one is used unchanged.
        return Retrofit.Builder().baseUrl(if (baseUrl.endsWith("/")) baseUrl else "$baseUrl/")
            .client(client.build())
            .addConverterFactory(GsonConverterFactory.create())
            .build().create(ApiService::class.java)
    }
}
