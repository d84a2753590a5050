/*
 * Stores each fulfilment answer as Gson JSON under one root directory. Singles go to fixed file
 * names; issues and subscriptions get one file per id. All reads are deferred observables: nothing
 * touches the disk until a subscriber arrives, and a missing single file becomes an error
 * emission. Puts write straight away on the calling thread and create the subdirectories as
 * needed. clear() wipes the root's contents.
 */
package com.alvavex.fulfillmentkit.cache

import com.alvavex.fulfillmentkit.model.ApplicationConfig
import com.alvavex.fulfillmentkit.model.Categories
import com.alvavex.fulfillmentkit.model.Issue
import com.alvavex.fulfillmentkit.model.Library
import com.alvavex.fulfillmentkit.model.Subscription
import com.google.gson.Gson
import org.apache.commons.io.FileUtils
import rx.Observable
import java.io.File
import java.io.FileNotFoundException

/**
 * Keeps each answer as a JSON file under [root]: config.json, library.json, categories.json,
 * issues/<id>.json and subscriptions/<id>.json.
 */
class FulfillmentKitFileCache(private val root: File, private val gson: Gson) : FulfillmentKitCache {
    private fun <T> read(file: File, type: Class<T>): T {
        // A missing file throws FileNotFoundException; inside fromCallable this reaches the
        // subscriber as onError rather than a crash.
        if (!file.isFile) throw FileNotFoundException("Not cached: $file")
        return gson.fromJson(file.readText(), type)
    }

    private fun write(file: File, value: Any?) {
        // A null value writes nothing, so the previous file, if any, stays and is still served.
        if (value == null) return
        // Creates the issues or subscriptions folder on the first write into it.
        file.parentFile?.mkdirs()
        file.writeText(gson.toJson(value))
    }

    /**
     * fromCallable defers the read until subscription, and every new subscription rereads the
     * file.
     */
    private fun <T> load(name: String, type: Class<T>): Observable<T> =
        Observable.fromCallable { read(File(root, name), type) }

    private fun <T> loadAll(dir: String, ids: Collection<Long?>, type: Class<T>): Observable<Collection<T?>?> =
        Observable.fromCallable {
            // Ids with no file are dropped without error, and the order of the ids is kept. For
            // ids [1, 2, 3] with only 1.json and 3.json on disk, two items are emitted. A null id
            // looks for "null.json".
            ids.map { File(root, "$dir/$it.json") }.filter { it.isFile }.map { read(it, type) }
        }

    override val applicationConfig get() = load(CONFIG, ApplicationConfig::class.java)
    override val library get() = load(LIBRARY, Library::class.java)
    override val categories get() = load(CATEGORIES, Categories::class.java)

    override fun getIssues(ids: List<Long?>) = loadAll(ISSUES, ids, Issue::class.java)
    override fun getSubscriptions(ids: Collection<Long?>) = loadAll(SUBSCRIPTIONS, ids, Subscription::class.java)

    override fun putApplicationConfig(applicationConfig: ApplicationConfig?) = write(File(root, CONFIG), applicationConfig)
    override fun putLibrary(library: Library?) = write(File(root, LIBRARY), library)
    override fun putCategories(categories: Categories?) = write(File(root, CATEGORIES), categories)

    /**
     * Files are named by the item's id, so a second put of the same id overwrites it; with
     * duplicate ids in one call, the later item wins.
     */
    override fun putIssues(issues: Collection<Issue?>?) =
        issues.orEmpty().filterNotNull().forEach { write(File(root, "$ISSUES/${it.id}.json"), it) }

    override fun putSubscriptions(subscriptions: Collection<Subscription?>?) =
        subscriptions.orEmpty().filterNotNull().forEach { write(File(root, "$SUBSCRIPTIONS/${it.id}.json"), it) }

    /**
     * Deletes everything under root but keeps root itself.
     */
    override fun clear() = FileUtils.cleanDirectory(root)

    private companion object {
        const val CONFIG = "config.json"
        const val LIBRARY = "library.json"
        const val CATEGORIES = "categories.json"
        const val ISSUES = "issues"
        const val SUBSCRIPTIONS = "subscriptions"
    }
}
