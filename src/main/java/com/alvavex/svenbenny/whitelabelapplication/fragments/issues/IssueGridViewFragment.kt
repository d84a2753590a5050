/*
 * Subclasses supply only an Int constraint. This base loads an IssueGridViewAdapter with the
 * library's filtered products, and the adapter decides which of them show for that constraint.
 */
package com.alvavex.svenbenny.whitelabelapplication.fragments.issues

import com.alvavex.svenbenny.whitelabelapplication.ProductList
import com.alvavex.svenbenny.whitelabelapplication.adapters.BaseIssueGridViewAdapter
import com.alvavex.svenbenny.whitelabelapplication.adapters.IssueGridViewAdapter

/**
 * An issues tab whose grid is filtered by one of the IssueGridViewAdapter filters.
 */
abstract class IssueGridViewFragment : BaseIssueGridViewFragment<Int>() {
    override fun createAdapter(products: ProductList): BaseIssueGridViewAdapter<Int> {
        val adapter = IssueGridViewAdapter(requireActivity())
        adapter.addAll(products.filteredData)
        return adapter
    }

    /**
     * In these tabs, reaching the top of the list triggers nothing.
     */
    override fun reachedListViewTop(top: Boolean) {}
}
