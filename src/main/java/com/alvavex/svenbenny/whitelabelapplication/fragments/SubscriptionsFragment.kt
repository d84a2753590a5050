/*
 * Shows subscription products in a dialog list. Each row has a title, a description and a purchase
 * button labelled with the price. newInstance builds the fragment as a dialog with no title.
 * onCreateView copies the product list from IssueManager into a SubscriptionAdapter and binds it
 * to the list view, and onDestroyView unbinds it. The adapter fills rows in getView and wires each
 * button to a PurchaseQueryRunnable for that row's product.
 */
package com.alvavex.svenbenny.whitelabelapplication.fragments

import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.alvavex.svenbenny.mibkit.utils.LogUtils
import com.alvavex.svenbenny.whitelabelapplication.IssueManager
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo
import com.alvavex.svenbenny.whitelabelapplication.R
import l4.PurchaseQueryRunnable

class SubscriptionsFragment : DialogFragment() {
	private var mListView: ListView? = null
	private var mAdapter: SubscriptionAdapter? = null

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		val view = inflater.inflate(R.layout.subscriptions_list_view, container, false) ?: return null

		mListView = view.findViewById(R.id.subscriptions_list)

		// A copy is taken so that the adapter's add and remove calls change its own list, not the
		// collection IssueManager returns.
		val subsProducts = ArrayList(IssueManager.getInstance()!!.subscriptionProducts)
		mAdapter = SubscriptionAdapter(activity!!, subsProducts)

		mListView!!.adapter = mAdapter
		return view
	}

	override fun onDestroyView() {
		mListView!!.adapter = null
		super.onDestroyView()
	}

	class SubscriptionAdapter(context: Context, objects: ArrayList<ProductInfo>): ArrayAdapter<ProductInfo>(context, TEXT_VIEW_RESOURCE, objects) {
		companion object {
			const val TEXT_VIEW_RESOURCE = 0
		}

		// Drops existing entries with the same id before adding the new ones.
		override fun addAll(collection: Collection<ProductInfo>) {
			// The size is read once, before any removal. Each incoming item removes at most one
			// existing entry, and then all incoming items are appended after the entries that
			// remain.
			val count = count

			for (info in collection) {
				for (i in 0 until count) {
					val item = getItem(i)!!
					if (item.id == info.id) {
						remove(item)
						break
					}
				}
			}

			super.addAll(collection)
		}

		override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
			var view = convertView
			val item = getItem(position)

			if (view == null) {
				view = LayoutInflater.from(context).inflate(R.layout.subscriptions_list_item, parent, false)
			}

			if (view == null) {
				LogUtils.e(LOG_TAG, "Unable to inflate subscriptions_list_item")
				return view!!
			}

			val title = item!!.title
			val titleText = view.findViewById<TextView>(R.id.product_title)
			// Visibility is set in both branches because a recycled row may still be hidden or
			// shown from another product.
			if (TextUtils.isEmpty(title)) {
				titleText.visibility = View.GONE
			} else {
				titleText.text = title
				titleText.visibility = View.VISIBLE
			}

			val description = item.description
			val descriptionText = view.findViewById<TextView>(R.id.product_description)
			if (TextUtils.isEmpty(description)) {
				descriptionText.visibility = View.GONE
			} else {
				descriptionText.text = description
				descriptionText.visibility = View.VISIBLE
			}

			val purchaseButton = view.findViewById<Button>(R.id.purchase_button)
			purchaseButton.setOnClickListener(PurchaseQueryRunnable(item, 3))
			purchaseButton.text = item.price

			return view
		}
	}
	
	companion object {
		private const val LOG_TAG = "SubscriptionsFragment"

		fun newInstance(): SubscriptionsFragment {
			val fragment = SubscriptionsFragment()
			// A theme of 0 lets DialogFragment choose its default theme for the no-title style.
			fragment.setStyle(STYLE_NO_TITLE, 0)
			return fragment
		}
	}
}
