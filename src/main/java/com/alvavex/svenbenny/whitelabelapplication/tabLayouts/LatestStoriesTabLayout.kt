/*
 * Fragment that shows the RSS feed for a URL passed in its arguments. newInstance stores the URL
 * and onCreate reads it back. onCreateView then gets a LatestStoriesViewModel through a factory
 * given the application, the progress bar and that URL. onActivityCreated observes the view
 * model's data, installs a fresh adapter on each emission and logs a view event. The scroll
 * position is saved in onPause and restored in onResume through companion fields, which all
 * instances share.
 */
package com.alvavex.svenbenny.whitelabelapplication.tabLayouts

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.alvavex.svenbenny.mibkit.db.tables.AppEvents
import com.alvavex.svenbenny.mibkit.events.AlvaVexAnalyticsEvents
import com.alvavex.svenbenny.mibkit.eventsTracker.PushEventInDB
import com.alvavex.svenbenny.whitelabelapplication.R
import com.alvavex.svenbenny.whitelabelapplication.rssFeed.RssFeedModel

class LatestStoriesTabLayout : Fragment() {

    /**
     * Set by either onAttach overload or by setActivity, and cleared in onDetach. The observer
     * uses it with !!, so it must be non-null whenever data arrives.
     */
    private var hostActivity: Activity? = null
    private var mFeedModelList: List<RssFeedModel>? = null
    lateinit var mRecyclerView: RecyclerView
    lateinit var feedProgressBar: ProgressBar
    private var urlLink: String? = null
    private var model: LatestStoriesViewModel? = null

    /**
     * Relies on onCreateView having already created model; if model is null, no observer is
     * registered and the list stays empty.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        setHasOptionsMenu(true)

        // Every emission replaces the adapter and layout manager wholesale, so the list is rebuilt
        // and scrolls back to the top.
        model?.data?.observe(this, Observer<ArrayList<RssFeedModel>> { feedArrayList: ArrayList<RssFeedModel> ->
            val adapter = LatestStoriesTabAdapter(feedArrayList, hostActivity!!)
            mRecyclerView.layoutManager =
                LinearLayoutManager(hostActivity)
            mRecyclerView.adapter = adapter
        })

        val latestStoriesViewActivity = AppEvents()
        latestStoriesViewActivity.analytics_event_id =
            AlvaVexAnalyticsEvents().getEventId("View menu RSS")
        // Runs on every onActivityCreated call, so each recreation of the fragment logs another
        // view event.
        PushEventInDB.getInstance().insertInDB(activity, latestStoriesViewActivity)

        super.onActivityCreated(savedInstanceState)
    }

    val feedActivity: Activity?
        get() = hostActivity

    /**
     * Lets a caller supply the host activity outside the attach callbacks; a later onAttach or
     * onDetach overwrites it.
     */
    fun setActivity(activity: Activity?) {
        hostActivity = activity
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Only an Activity context is kept; any other context leaves hostActivity unchanged.
        if (context is Activity) {
            hostActivity = context
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // urlLink stays null when the fragment was created without arguments, which makes
        // onCreateView skip the custom factory.
        if (arguments != null) {
            urlLink = requireArguments().getString(RSS_FEED_URL)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val rootView = inflater.inflate(R.layout.library_tab_latest_stories, container, false) as ViewGroup
        mRecyclerView = rootView.findViewById(R.id.rss_feed_recycler_view)
        feedProgressBar = rootView.findViewById(R.id.feed_progress_bar)

        // Without an activity or URL the default factory is used
        var viewModelFactory: LatestStoriesViewModelFactory? = null
        hostActivity?.application?.let {
            if (urlLink != null) {
                viewModelFactory = LatestStoriesViewModelFactory(
                    it,
                    feedProgressBar,
                    urlLink!!
                )
            }
        }
        // The view model is scoped to this fragment. Later calls while the fragment lives return
        // the same instance, and the factory is consulted only when none exists yet.
        model = ViewModelProviders.of(this, viewModelFactory).get(LatestStoriesViewModel::class.java)

        return rootView
    }

    /**
     * This Activity overload also records the host, so hostActivity is set whichever variant the
     * framework calls.
     */
    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        hostActivity = activity
    }

    /**
     * Dropping the reference keeps the fragment from holding the activity once detached.
     */
    override fun onDetach() {
        super.onDetach()
        hostActivity = null
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        // save index and top position
        val layoutManager = mRecyclerView.layoutManager as LinearLayoutManager? ?: return
        index = layoutManager.findFirstVisibleItemPosition()
        if (mRecyclerView.getChildAt(0) != null) {
            // Offset of the first attached child from the padded top edge. For example, a child
            // top of 10 with paddingTop 16 gives -6, meaning it is partly scrolled off.
            top = mRecyclerView.getChildAt(0).top - mRecyclerView.paddingTop
        } else {
            top = 0
        }
    }

    override fun onResume() {
        super.onResume()
        // An index of -1 means nothing has been saved yet. Restoration is also skipped silently if
        // no layout manager is set.
        if (index != -1) {
            val layoutManager = mRecyclerView.layoutManager as LinearLayoutManager?
            layoutManager?.scrollToPositionWithOffset(index, top)
        }
    }

    companion object {
        /**
         * Argument key shared by newInstance and onCreate.
         */
        const val RSS_FEED_URL = "rss_feed_url"
        fun newInstance(urlLink: String?): LatestStoriesTabLayout {
            val args = Bundle()
            args.putString(RSS_FEED_URL, urlLink)

            val fragment = LatestStoriesTabLayout()
            fragment.arguments = args
            return fragment
        }

        /**
         * Kept in the companion, so one saved position is shared by every instance and survives
         * the fragment being recreated.
         */
        private var index = -1
        private var top = -1
    }
}
