/*
 * Shows one product in a bottom sheet, with a horizontal strip of related covers below it.
 * newInstance packs the product twice, as a Parcelable copy and as its id and type, and packs the
 * covers as a Serializable list. onCreateView first looks the product up live by id and type, and
 * falls back to the packed copy. When there is no product at all, the product view is hidden but
 * the strip still shows.
 */
package com.alvavex.svenbenny.whitelabelapplication.tabLayouts

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alvavex.svenbenny.whitelabelapplication.IssueManager
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo
import com.alvavex.svenbenny.whitelabelapplication.R
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * The product sheet of the tabbed library: the tapped product with its buttons, and below it the
 * covers of the products that belong with it (tapping one opens its own sheet).
 */
class LibraryTabProductFragment : BottomSheetDialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.library_tab_product_fragment, container, false)
        // requireArguments throws when the fragment has no arguments, so the fragment has to be
        // created through newInstance.
        val args = requireArguments()
        // The live product of the library, so the sheet follows its download state.
        val product = IssueManager.getInstance()?.productList?.getProductItem(args.getLong(PRODUCT_ID_KEY), args.getInt(PRODUCT_TYPE_KEY))
            ?: args.getParcelable<ProductInfo>(PRODUCT_KEY)
        val productView = view.findViewById<LibraryTabProductItemView>(R.id.library_tab_product_item)
        if (product != null) {
            productView.setProduct(product)
            view.findViewById<TextView>(R.id.product_title).text = product.title
            view.findViewById<TextView>(R.id.product_description).text = product.description
            productView.onProductInfoChanged()
        } else {
            productView.visibility = View.GONE
        }
        @Suppress("UNCHECKED_CAST")
        val items = args.getSerializable(ITEMS_KEY) as? ArrayList<LibraryTabChildItem> ?: ArrayList()
        val recyclerView = view.findViewById<RecyclerView>(R.id.library_tab_product_items)
        recyclerView.layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
        // Unlike the library rows, no loader view is passed to the child adapter here.
        recyclerView.adapter = LibraryTabChildAdapter(requireActivity(), items, null)
        return view
    }

    companion object {
        private const val PRODUCT_KEY = "product"
        private const val PRODUCT_ID_KEY = "product_id"
        private const val PRODUCT_TYPE_KEY = "product_type"
        private const val ITEMS_KEY = "items"

        @JvmStatic
        fun newInstance(product: ProductInfo?, items: List<LibraryTabChildItem?>?): LibraryTabProductFragment {
            val fragment = LibraryTabProductFragment()
            val args = Bundle()
            // With a null product, the product keys are left out, so the reads in onCreateView get
            // the Bundle defaults: 0 for id and type, and null for the copy.
            if (product != null) {
                args.putParcelable(PRODUCT_KEY, product)
                args.putLong(PRODUCT_ID_KEY, product.id)
                args.putInt(PRODUCT_TYPE_KEY, product.type)
            }
            // Null entries are dropped and the rest copied into an ArrayList, which is
            // Serializable as putSerializable needs. A null list gives an empty strip.
            args.putSerializable(ITEMS_KEY, ArrayList(items?.filterNotNull() ?: emptyList()))
            fragment.arguments = args
            return fragment
        }
    }
}
