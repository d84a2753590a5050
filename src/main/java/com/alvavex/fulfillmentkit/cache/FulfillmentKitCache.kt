/*
 * Declares the offline store for fulfilment answers: three single values, plus issues and
 * subscriptions keyed by id. Each read is an observable, and each kind of data has a matching put.
 * What a put stores is what the matching read emits later.
 */
package com.alvavex.fulfillmentkit.cache

import com.alvavex.fulfillmentkit.model.ApplicationConfig
import com.alvavex.fulfillmentkit.model.Categories
import com.alvavex.fulfillmentkit.model.Issue
import com.alvavex.fulfillmentkit.model.Library
import com.alvavex.fulfillmentkit.model.Subscription
import rx.Observable

/**
 * The last answers of the fulfilment server, served when the network fails. A read of something
 * never stored ends in an error.
 */
interface FulfillmentKitCache {
    /**
     * Each of these three holds one value, so a new put replaces the old one; there is no history.
     */
    val applicationConfig: Observable<ApplicationConfig>
    val library: Observable<Library>
    val categories: Observable<Categories>

    /** The stored issues among [ids]. */
    fun getIssues(ids: List<Long?>): Observable<Collection<Issue?>?>

    /** The stored subscriptions among [ids]. */
    fun getSubscriptions(ids: Collection<Long?>): Observable<Collection<Subscription?>?>

    /**
     * The puts take nullable arguments. In the file cache a null argument, or a null element of a
     * collection, leaves whatever was stored before untouched.
     */
    fun putApplicationConfig(applicationConfig: ApplicationConfig?)
    fun putLibrary(library: Library?)
    fun putCategories(categories: Categories?)
    fun putIssues(issues: Collection<Issue?>?)
    fun putSubscriptions(subscriptions: Collection<Subscription?>?)

    /** Forgets everything stored. */
    fun clear()
}
