/*
 * Defines a library row and builds the rows from categories. Each category's issue ids are turned
 * into covers by childListItem, and categories that yield no covers are dropped.
 */
package com.alvavex.svenbenny.whitelabelapplication.tabLayouts

import android.content.Context
import com.alvavex.fulfillmentkit.model.Category

/** One row of the tabbed library: a category title and its covers. */
data class LibraryTabParentItem(val title: String?, val childItemList: ArrayList<LibraryTabChildItem>)

/** A row per category that has covers to show. */
fun parentListItem(categories: List<Category>?, context: Context): ArrayList<LibraryTabParentItem> {
    val items = ArrayList<LibraryTabParentItem>()
    /**
     * A null category list gives an empty result.
     */
    categories?.forEach { category ->
        val children = childListItem<LibraryTabChildItem>(category.issue_ids, null, context)
        if (children.isNotEmpty()) items.add(LibraryTabParentItem(category.name, children))
    }
    return items
}
