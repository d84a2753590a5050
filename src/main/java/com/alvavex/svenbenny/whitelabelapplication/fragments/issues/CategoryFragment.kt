/*
 * Restores the category from its JSON argument before the base fragment's onCreate runs, and
 * offers it to the base as the filter constraint. The grid adapter built here keeps only those
 * products whose ids the category lists. Cover binding is handed to an inner IssueGridViewAdapter,
 * so category tabs draw their covers the same way as the other issue grids. newInstance writes the
 * JSON with the shared Gson of IssuesFragmentAdapter, and onCreate reads it back with that same
 * instance.
 */
package com.alvavex.svenbenny.whitelabelapplication.fragments.issues

import android.content.Context
import android.os.Bundle
import com.alvavex.fulfillmentkit.model.Category
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo
import com.alvavex.svenbenny.whitelabelapplication.ProductList
import com.alvavex.svenbenny.whitelabelapplication.adapters.BaseIssueGridViewAdapter
import com.alvavex.svenbenny.whitelabelapplication.adapters.IssueGridViewAdapter
import com.alvavex.svenbenny.whitelabelapplication.adapters.IssuesFragmentAdapter
import com.alvavex.svenbenny.whitelabelapplication.views.ProductItemView

/**
 * A tab of one category: the grid products whose ids the category lists. The category is kept in
 * the arguments as JSON.
 */
class CategoryFragment : BaseIssueGridViewFragment<Category>() {
    private var mCategory: Category? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // requireArguments throws when no arguments were set. A missing key makes getString return
        // null, and Gson then returns a null category instead of throwing.
        mCategory = IssuesFragmentAdapter.sGson.fromJson(requireArguments().getString(CATEGORY_KEY), Category::class.java)
        mTitle = mCategory?.name
        // mCategory and mTitle are set before super.onCreate, so both are already in place for
        // anything the base class does there.
        super.onCreate(savedInstanceState)
    }

    override fun getConstraint(): Category? = mCategory

    override fun createAdapter(products: ProductList): BaseIssueGridViewAdapter<Category> {
        val adapter = CategoryAdapter(requireActivity())
        adapter.addAll(products.filteredData)
        return adapter
    }

    override fun reachedListViewTop(top: Boolean) {}

    private class CategoryAdapter(context: Context) : BaseIssueGridViewAdapter<Category>(context) {
        private val mGridAdapter = IssueGridViewAdapter(context)

        override fun matches(product: ProductInfo, constraint: Category?): Boolean {
            // A null category or null issue_ids makes the comparison with true fail, which leaves
            // the grid empty. Given ids [3, 7], product 7 shows only if displayInIssuesGridView
            // also holds.
            return product.displayInIssuesGridView() && constraint?.issue_ids?.contains(product.id) == true
        }

        override fun bindProduct(view: ProductItemView, product: ProductInfo) {
            mGridAdapter.bindProduct(view, product)
        }
    }

    companion object {
        private const val CATEGORY_KEY = "category"

        fun newInstance(category: Category): CategoryFragment {
            val fragment = CategoryFragment()
            val args = Bundle()
            args.putString(CATEGORY_KEY, IssuesFragmentAdapter.sGson.toJson(category))
            fragment.arguments = args
            // mTitle is set here as well as in onCreate, because only the arguments survive when
            // the framework recreates the fragment without calling newInstance.
            fragment.mTitle = category.name
            return fragment
        }
    }
}
