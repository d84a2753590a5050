/*
 * Turns products into the small serializable items that tab rows and sheets carry, either for a
 * list of ids or for one id. Both lookups scan linearly with firstOrNull, so a duplicated id
 * yields its first product and an id with no product is skipped.
 */
package com.alvavex.svenbenny.whitelabelapplication.tabLayouts

import android.content.Context
import com.alvavex.fulfillmentkit.apicontrol.preferences.SharedPrefManager
import com.alvavex.svenbenny.whitelabelapplication.IssueManager
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo
import com.alvavex.svenbenny.whitelabelapplication.R
import java.io.Serializable

/** One cover in a row of the tabbed library (and in a product sheet). */
data class LibraryTabChildItem(val id: Long, val title: String?, val coverUrl: String?, val type: Int) : Serializable {
    constructor(product: ProductInfo) : this(product.id, product.title, product.coverUrl, product.type)
}

/**
 * The items of these ids, in the order given, taken from products (the filtered library when
 * null). With languages enabled only the issues of the chosen language are kept.
 */
@Suppress("UNCHECKED_CAST")
fun <T : LibraryTabChildItem?> childListItem(issueIds: List<Long?>?, products: Collection<ProductInfo>?, context: Context): ArrayList<T> {
    val items = ArrayList<T>()
    // With no products passed and no IssueManager or list available, the result is empty.
    val source = products ?: IssueManager.getInstance()?.productList?.filteredData ?: return items
    var languageIds: Set<String>? = null
    if (context.resources.getBoolean(R.bool.app_enable_language)) {
        val prefs = SharedPrefManager.getInstance(context)
        // With languages enabled but none chosen, the result is empty.
        if (prefs.isLanguageEmpty) return items
        languageIds = prefs.issueIds
    }
    issueIds?.forEach { id ->
        if (languageIds.isNullOrEmpty() || languageIds.contains(id.toString())) {
            source.firstOrNull { it.id == id }?.let { items.add(LibraryTabChildItem(it) as T) }
        }
    }
    return items
}

/** The single item of this id, looked up among all products (unpublished ones too). */
@Suppress("UNCHECKED_CAST")
fun <T : LibraryTabChildItem?> childListItem(issueId: Long): ArrayList<T> {
    val items = ArrayList<T>()
    // This searches data rather than filteredData, so an id hidden from the library still
    // resolves; a missing id gives an empty list.
    IssueManager.getInstance()?.productList?.data?.firstOrNull { it.id == issueId }?.let { items.add(LibraryTabChildItem(it) as T) }
    return items
}
