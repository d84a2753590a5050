/*
 * Binds a list of RSS feed models into RecyclerView rows. Each row shows the title and
 * description, plus an optional rounded image loaded through Universal Image Loader. It also has a
 * share button that opens a plain-text chooser with the item's link, and a row tap that opens the
 * link in WebViewActivity. The image display options are built once in the constructor and reused
 * on every bind. Rows are read by position from the list, whose size is the item count.
 */
package com.alvavex.svenbenny.whitelabelapplication.tabLayouts

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.app.ShareCompat
import androidx.recyclerview.widget.RecyclerView

import com.alvavex.svenbenny.mibkit.activities.WebViewActivity
import com.alvavex.svenbenny.whitelabelapplication.R
import com.alvavex.svenbenny.whitelabelapplication.rssFeed.RssFeedModel
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer


class LatestStoriesTabAdapter(
    private val mRssFeedModels: List<RssFeedModel>,
    val context: Context
) : RecyclerView.Adapter<LatestStoriesTabAdapter.FeedModelViewHolder>() {

    /**
     * Built once in init, so every row shares the same memory and disk caching and the same corner
     * rounding.
     */
    private val mDisplayImageOptions: DisplayImageOptions

    init {
        val builder = DisplayImageOptions.Builder()
        builder.cacheInMemory(true)
        builder.cacheOnDisk(true)
        // getDimension returns pixels as a float and toInt truncates, so a radius of 8.7 px
        // becomes 8.
        val roundedBitmapDisplayer = RoundedBitmapDisplayer(
            context.resources.getDimension(
                R.dimen.issue_cover_image_round
            ).toInt()
        )
        builder.displayer(roundedBitmapDisplayer)
        mDisplayImageOptions = builder.build()
    }

    /**
     * Keeps only the inflated row; child views are looked up again on every bind instead of being
     * cached.
     */
    class FeedModelViewHolder(val rssFeedView: View) : RecyclerView.ViewHolder(rssFeedView)

    override fun onBindViewHolder(holder: FeedModelViewHolder, position: Int) {
        val feedModel = mRssFeedModels[position]
        /**
         * Listeners are set again on every bind, so a recycled row always acts on the item now
         * bound to it.
         */
        with(holder.rssFeedView) {
            findViewById<TextView>(R.id.feed_title).text = feedModel.title
            findViewById<TextView>(R.id.feed_description).text = feedModel.description

            val shareImageView = findViewById<ImageView>(R.id.feed_share)
            shareImageView.setOnClickListener {
                // The cast requires the adapter's context to be an Activity; any other Context
                // throws ClassCastException when the share button is tapped.
                val shareBuilder = ShareCompat.IntentBuilder.from(this@LatestStoriesTabAdapter.context as Activity)
                shareBuilder.setType("text/plain")
                    .setChooserTitle("Share Url")
                    .setText(feedModel.link)
                    .startChooser()
            }

            val linearLayout = this.findViewById<LinearLayout>(R.id.rss_feed_linear_view)
            linearLayout.setOnClickListener {
                val storyIntentFromParent =
                    Intent(this@LatestStoriesTabAdapter.context, WebViewActivity::class.java)
                val bundle = WebViewActivity.createBundle(feedModel.link, false, false)
                storyIntentFromParent.putExtras(bundle)
                // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK,
                // so the flag lets any context passed to the adapter launch the web view.
                storyIntentFromParent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                this@LatestStoriesTabAdapter.context.startActivity(storyIntentFromParent)
            }

            val feedImage = findViewById<ImageView>(R.id.feed_image)
            val imageUrl = feedModel.feedImage
            // Visibility is set on every path because rows are recycled: a null or empty URL must
            // hide an image view that a previous item may have shown.
            imageUrl?.let { url ->
                if (!url.equals("")) {
                    feedImage.visibility = View.VISIBLE
                    val imageLoader = ImageLoader.getInstance()
                    imageLoader.displayImage(url, feedImage, mDisplayImageOptions)
                } else {
                    feedImage.visibility = View.GONE
                }
            } ?: run {
                feedImage.visibility = View.GONE
            }
        }
    }

    /**
     * attachToRoot is false because RecyclerView attaches the row itself; the parent is passed
     * only so the row gets the right layout params.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LatestStoriesTabAdapter.FeedModelViewHolder {
        return FeedModelViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.library_tab_latest_stories_items,
                parent,
                false
            )
        )
    }

    override fun getItemCount(): Int {
        return mRssFeedModels.size
    }
}
