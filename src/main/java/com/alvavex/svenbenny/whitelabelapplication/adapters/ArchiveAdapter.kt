/*
 * Array adapter for the archive list that inflates a row or reuses a recycled one, then fills its
 * title, description and cover. Covers load asynchronously through the shared image loader,
 * showing the brand colour while loading and a default thumbnail on failure.
 */
package com.alvavex.svenbenny.whitelabelapplication.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo
import com.alvavex.svenbenny.whitelabelapplication.R
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader

/**
 * Rows of the archive (downloaded issues to delete): cover, title and description; the checked
 * rows are marked by the list's choice state.
 */
class ArchiveAdapter(context: Context, resource: Int, products: List<ProductInfo>) :
    ArrayAdapter<ProductInfo>(context, resource, products) {

    private val mOptions = DisplayImageOptions.Builder()
        .showImageOnLoading(R.color.brand_background_color)
        .showImageOnFail(R.drawable.issue_cover_thumbnail)
        .cacheInMemory(true).cacheOnDisk(true).build()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // The recycled row is reused when the list offers one, so every field below must be set on
        // each call to overwrite the previous product's values.
        val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.archive_list_item, parent, false)
        val product = getItem(position)!!
        view.findViewById<TextView>(R.id.product_title).text = product.title
        view.findViewById<TextView>(R.id.product_description).text = product.description
        // The options are built once per adapter and shared by all rows.
        ImageLoader.getInstance().displayImage(product.coverUrl, view.findViewById<ImageView>(R.id.image), mOptions)
        return view
    }
}
