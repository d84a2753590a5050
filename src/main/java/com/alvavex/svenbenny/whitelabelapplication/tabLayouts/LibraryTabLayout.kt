package com.alvavex.svenbenny.whitelabelapplication.tabLayouts

import android.app.Activity
import android.app.AlertDialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.database.DataSetObserver
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.os.AsyncTask
import android.os.Bundle
import android.os.Environment
import android.os.FileObserver
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.tabs.TabLayout
import com.alvavex.fulfillmentkit.apicontrol.preferences.SharedPrefManager
import com.alvavex.fulfillmentkit.model.Languages
import com.alvavex.svenbenny.applib.AlvaVexActivity
import com.alvavex.svenbenny.applib.events.SwitchFragmentEvent
import com.alvavex.svenbenny.applib.fragments.ContentFragment
import com.alvavex.svenbenny.applib.util.NetworkUtils
import com.alvavex.svenbenny.applib.util.PrefsHelper
import com.alvavex.svenbenny.applib.util.RxUtils
import com.alvavex.svenbenny.mibkit.events.ShowArchiveEvent
import com.alvavex.svenbenny.mibkit.services.download.DownloadBinder
import com.alvavex.svenbenny.mibkit.services.download.IssueDownloadListener
import com.alvavex.svenbenny.mibkit.services.download.MIBDownloadService
import com.alvavex.svenbenny.mibkit.utils.ClickableAreaSingleton
import com.alvavex.svenbenny.mibkit.utils.LogUtils
import com.alvavex.svenbenny.mibkit.utils.LoginPreferences
import com.alvavex.svenbenny.mibkit.utils.MIBUtils
import com.alvavex.svenbenny.mibkit.utils.SlideShowObjectStateHandler
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import com.alvavex.svenbenny.serviceplus.pojos.Banner
import com.alvavex.svenbenny.serviceplus.pojos.Library
import com.alvavex.svenbenny.serviceplus.pojos.Product
import com.alvavex.svenbenny.whitelabelapplication.IssueManager
import com.alvavex.svenbenny.whitelabelapplication.ManageOAuth
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo
import com.alvavex.svenbenny.whitelabelapplication.R
import com.alvavex.svenbenny.whitelabelapplication.adapters.BannerViewAdapter
import com.alvavex.svenbenny.whitelabelapplication.adapters.IssuePreviewAdapter
import com.alvavex.svenbenny.whitelabelapplication.events.HideLoaderForIssuesEvent
import com.alvavex.svenbenny.whitelabelapplication.events.IssuePreviewEvent
import com.alvavex.svenbenny.whitelabelapplication.events.PurchaseProductEvent
import com.alvavex.svenbenny.whitelabelapplication.events.RemoveIssuesEvent
import com.alvavex.svenbenny.whitelabelapplication.events.SearchEvent
import com.alvavex.svenbenny.whitelabelapplication.events.ShowLoaderForIssuesEvent
import com.alvavex.svenbenny.whitelabelapplication.events.UpdateCategoryLanguageEvent
import com.alvavex.svenbenny.whitelabelapplication.events.UpdateFeaturedContentEvent
import com.alvavex.svenbenny.whitelabelapplication.fragments.IssuePreviewFragment
import com.alvavex.svenbenny.whitelabelapplication.views.BannerViewPager
import com.alvavex.svenbenny.whitelabelapplication.views.FeaturedContentView
import com.viewpagerindicator.CirclePageIndicator

import de.greenrobot.event.EventBus

import java.io.File
import java.io.FileFilter
import java.io.IOException
import java.net.MalformedURLException
import java.net.URL
import java.util.ArrayList
import java.util.Collections
import java.util.LinkedHashSet
import java.util.NoSuchElementException
import java.util.TreeSet

/**
 * Library tab showing banners, featured content and the issue list.
 */
class LibraryTabLayout : Fragment(), BannerViewPager.BannerViewPagerTouchListener {

    /**
     * Connection-pending frame taken from the header. It is made visible in onCreateView and
     * handed to every LibraryTabParentAdapter built here.
     */
    private var mConnectingView: View? = null
    /**
     * Header inflated apart from the fragment layout and attached to each new adapter through
     * headerView(). initBanner and hideHeaderView do nothing to it while it is null.
     */
    private var mHeaderView: View? = null
    /**
     * Set only when initBanner runs with a library present. UpdateTopView uses it to avoid
     * building the banner a second time.
     */
    private var isBannerInitialized = false
    private var mBannerViewPager: BannerViewPager? = null
    private var mBannerIndicator: CirclePageIndicator? = null
    /**
     * Pixel size used for every banner page: the tallest banner height and a banner width. Zero
     * means the images have not been measured yet, so initBanner starts BannerSizeTask. Both
     * values are saved in onSaveInstanceState, so a recreated fragment skips the download.
     */
    private var mMaxBannerHeight = 0
    private var mMaxBannerWidth = 0
    /**
     * Delay in milliseconds between automatic banner slides. onCreate takes it from a resource and
     * raises it to at least MINIMUM_BANNER_CHANGE_TIME. initBanner replaces it with the library's
     * banner_display_time whenever that value is positive.
     */
    private var mBannerChangeInterval: Int = 0
    /**
     * Host activity, stored by both onAttach overloads. onCreate and the archive button listeners
     * use it for resources.
     */
    private var mActivity: Activity? = null
    private var mEmptyListText: TextView? = null
    private var mSearchView: SearchView? = null
    /**
     * Watches the downloaded-issues folder. It is created in onCreate and only watches between
     * onResume and onPause.
     */
    private var mFileObserver: FileObserver? = null
    private var mBannerFrame: View? = null
    private var mFeaturedContentView: FeaturedContentView? = null
    /**
     * Last featured product read from IssueManager. setFeaturedContentVisibility,
     * setHeaderVisibility and the featured-content event handler check it for null before acting.
     */
    private var mFeaturedContent: ProductInfo? = null
    private var mSubscriptionText: TextView? = null
    private var mLineView: View? = null
    /**
     * Library fetched lazily from FulfillmentService in displayData. Until it is set, the banner
     * and featured content are not built.
     */
    private var mLibrary: Library? = null
    /**
     * Both are set by mDownloadServiceConn. onStop uses mBound to remove the listener only after
     * it has actually been added.
     */
    private var mBound: Boolean = false
    private var mDownloadServiceBinder: DownloadBinder? = null
    /**
     * A single listener instance, so that the object added in onServiceConnected is the same
     * object removed in onStop.
     */
    private val mDownloadListener = LibraryTabLayoutDownloadListener(this)
    /**
     * Banner page restored from saved state. initBanner applies it only when it is not the first
     * page.
     */
    private var mBannerPagerCurrentItem: Int = 0
    /**
     * The archive layout and archive button belong to the old UI. The remove button replaces them
     * when brand_enable_new_ui is set, and each visibility switch below picks one or the other.
     */
    var mArchiveButtonLayout: View? = null
    var mArchiveButtonView: View? = null
    var mRemoveButtonView: View? = null

    /**
     * Main-looper handler, so every banner slide runs on the UI thread whatever thread posts it.
     */
    internal val mHandler = Handler(Looper.getMainLooper())

    /**
     * Replaced on every data or language change. The search listeners filter through whichever
     * adapter is current.
     */
    var mAdapter: LibraryTabParentAdapter? = null

    //lang ui
    var set: TreeSet<ProductInfo>? = null

    /**
     * Created in onCreate. onCreateView reads the OAuth user role from it to decide whether
     * downloaded issues count toward the archive entry.
     */
    var mLoginPreferences: LoginPreferences? = null
    var mFilteredData: TreeSet<ProductInfo>? = null

    /**
     * Language names shown as tabs in the new UI or as dialog rows in the old UI. initLanguageList
     * rebuilds it, either from the server response or from the cached list in preferences.
     */
    var languageList: ArrayList<String>? = null
    /**
     * Last languages response. It is null until the first call returns, and the language event
     * handler does nothing while it is null.
     */
    var languages: Languages? = null
    private var languageText: TextView? = null
    /**
     * Assigned in onCreateView. Using the tab helpers before the view exists throws because the
     * property is lateinit.
     */
    private lateinit var languageTab: TabLayout
    private var recyclerView: RecyclerView? = null
    private var languageButton: Button? = null


    // state
    private lateinit var scrollStateHolder: ScrollStateHolder

    /**
     * ViewModel obtained in onCreate. Its dataNew LiveData feeds the new-UI adapter in
     * displayData.
     */
    private var model: TabLayoutViewModel? = null


    /**
     * Refreshes the top part of the list. It builds the banner if that has not happened yet and
     * swaps in IssueManager's featured product if it is a different object. It then re-applies the
     * subscription rule in updateFeaturedContent and makes the header parts visible.
     */
    private fun UpdateTopView() {

        if (!isBannerInitialized) {
            initBanner()
        }

        if (mFeaturedContentView != null) {
            val featuredContent: ProductInfo? = IssueManager.getInstance()!!.featuredContent
            // Identity comparison, so an equal but distinct product object still triggers
            // setProduct and onProductInfoChanged.
            if (mFeaturedContentView!!.product !== featuredContent) {
                this.mFeaturedContentView!!.setProduct(featuredContent)
                this.mFeaturedContentView!!.onProductInfoChanged()
            }
            updateFeaturedContent()
        }
        setHeaderVisibility(View.VISIBLE)
    }

    /**
     * Connects the list and header to their data. In the new UI each emission of dataNew builds a
     * fresh adapter. When a library is available, the banner, the featured content and the top
     * view are then set up in that order.
     */
    internal fun displayData() {

        if (resources.getBoolean(R.bool.brand_enable_new_ui)) {
            // The observer is tied to viewLifecycleOwner, so it stops with the view. Each emission
            // replaces mAdapter and the RecyclerView adapter and reattaches the header view.
            model?.dataNew?.observe(viewLifecycleOwner, Observer { listLangs ->
                Log.d("new lang", listLangs.toString())

                mAdapter = activity?.let {
                    LibraryTabParentAdapter(
                        it,
                        listLangs,
                        mConnectingView,
                        scrollStateHolder
                    )
                }
                mAdapter?.headerView(mHeaderView)
                recyclerView!!.adapter = mAdapter
            })
        }

        val fulfilmentService = FulfillmentService.getService()
        // The library is taken from the service only while mLibrary is null, so later calls keep
        // the first library obtained.
        if (mLibrary == null && fulfilmentService != null) {
            mLibrary = fulfilmentService.mLibrary
        }

        if (mLibrary != null) {
            // initBanner runs here directly, and UpdateTopView calls it again only if
            // isBannerInitialized is still false. That happens when the header or pager view was
            // missing.
            initBanner()
            setFeaturedContent()
            UpdateTopView()
        }

    }

    /**
     * Finds the pager and indicator in the header and registers this fragment as the pager's touch
     * listener. With a library present, the header is shown when there are banners or featured
     * content. If the banner size is unknown, measuring starts and BannerSizeTask.onPostExecute
     * later installs the adapter. Otherwise the adapter is installed at once, the saved page is
     * restored and the slide timer restarts. With no banners, the pager and indicator are hidden.
     */
    private fun initBanner() {
        if (mHeaderView == null) return
        mBannerViewPager = mHeaderView!!.findViewById<View>(R.id.bannerView) as BannerViewPager
        mBannerIndicator = mHeaderView!!.findViewById<View>(R.id.bannerPagerIndicator) as CirclePageIndicator
        if (mBannerViewPager == null) return
        mBannerViewPager!!.setListener(this)
        if (mLibrary != null) {
            isBannerInitialized = true
            val bannerDisplayTime = mLibrary!!.banner_display_time
            // A zero or negative banner_display_time keeps the clamped resource interval. For
            // example, 4000 replaces it with 4000 ms. This value is not raised to the 500 ms
            // minimum.
            if (bannerDisplayTime > 0) {
                mBannerChangeInterval = bannerDisplayTime
            }
            val banners = mLibrary!!.banners
            if (banners == null || banners.isEmpty()) {
                if (mLibrary!!.hasFeaturedContent()) {
                    mHeaderView!!.visibility = View.VISIBLE
                }
            } else {
                mHeaderView!!.visibility = View.VISIBLE
            }
            if (banners != null && !banners.isEmpty()) {
                // A size restored from saved state skips this branch. When the device is offline
                // and the size is unknown, no adapter is installed, and the next call tries again.
                if (mMaxBannerHeight == 0) {
                    // Banner sizes are not known yet, measure them first
                    if (NetworkUtils.isConnectionAvailable(requireContext())) {
                        BannerSizeTask().execute(banners)
                    }
                } else {
                    val adapter = BannerViewAdapter(banners, mMaxBannerWidth, mMaxBannerHeight)
                    mBannerViewPager!!.adapter = adapter
                    if (mBannerPagerCurrentItem != 0) {
                        mBannerViewPager!!.setCurrentItem(mBannerPagerCurrentItem)
                    }
                    // Removing before posting keeps at most one pending slide, so repeated calls
                    // do not speed up the carousel.
                    mHandler.removeCallbacks(mBannerSlideChange)
                    mHandler.postDelayed(mBannerSlideChange, mBannerChangeInterval.toLong())
                    mBannerViewPager!!.visibility = View.VISIBLE
                    // The indicator is shown only for two or more banners, and it is attached to
                    // the pager only when it is visible.
                    if (banners.size > 1) {
                        mBannerIndicator!!.visibility = View.VISIBLE
                    }
                    if (mBannerIndicator != null && mBannerIndicator!!.visibility == View.VISIBLE) {
                        mBannerIndicator!!.setViewPager(mBannerViewPager)
                    }
                }
            } else {
                mBannerViewPager!!.visibility = View.GONE
                mBannerIndicator!!.visibility = View.GONE
            }
        }
    }

    /**
     * Hides the entry to downloaded issues. The first block also hides the old archive layout (or
     * the new remove button) only when the featured content view is not visible and the
     * subscription expiry text is gone. The second block always hides the remove button in the new
     * UI, or the archive button in the old UI. So in the old UI the archive layout can stay
     * visible beside a visible featured product.
     */
    internal fun hideArchiveLayout() {
        if (mFeaturedContentView != null) {
            if (mFeaturedContentView!!.visibility != View.VISIBLE) {
                if (mSubscriptionText!!.visibility == View.GONE) {
                    // activity is checked first because reading resources needs a host to be
                    // attached.
                    if (activity != null && resources.getBoolean(R.bool.brand_enable_new_ui)) {
                        mRemoveButtonView?.visibility = View.GONE
                    } else {
                        mArchiveButtonLayout!!.visibility = View.GONE
                    }
                }
            }
        }
        if (activity != null && resources.getBoolean(R.bool.brand_enable_new_ui)) {
            mRemoveButtonView?.visibility = View.GONE
        } else {
            mArchiveButtonView!!.visibility = View.GONE
        }
    }

    /**
     * Saves the chosen language title and rebuilds the stored issue filter. If the stored title is
     * the "all languages" string, the issue ids are cleared and marked not empty. If a language
     * has this name and has issue_ids, they are stored as strings; if it has none, the ids are
     * cleared and marked empty. When no language matches, the stored ids and flag stay as they
     * were.
     */
    private fun onLanguageChange(langTitle: String) {

        activity?.applicationContext?.let {
            SharedPrefManager.getInstance(it).saveLanguageTitle(langTitle)
        }

        if (languages != null) {
            val setIds = LinkedHashSet<String>()
            // The "all languages" check sits inside the loop, so an empty language list leaves
            // preferences untouched even for that title.
            for (lang in languages!!.languages!!) {
                if (SharedPrefManager.getInstance(activity?.applicationContext!!).languageTitle == resources.getString(
                        R.string.all_languages
                    )
                ) {
                    SharedPrefManager.getInstance(activity?.applicationContext!!)
                        .clearLanguageIssues()
                    SharedPrefManager.getInstance(activity?.applicationContext!!)
                        .saveLanguageEmpty(false)
                    break
                } else if (lang.name == langTitle) {
                    // For example, a language with issue_ids [12, 40] stores {"12", "40"} with the
                    // empty flag false, and setFeaturedContentVisibility later parses those
                    // strings back to Long.
                    if (!lang.issue_ids.isNullOrEmpty()) {
                        for (ids in lang.issue_ids!!) {
                            setIds.add(ids.toString())
                        }
                        SharedPrefManager.getInstance(activity?.applicationContext!!)
                            .clearLanguageIssues()
                        activity?.applicationContext?.let {
                            SharedPrefManager.getInstance(it)
                                .saveLanguageIssues(setIds)
                        }
                        SharedPrefManager.getInstance(activity?.applicationContext!!)
                            .saveLanguageEmpty(false)
                        break
                    } else {
                        SharedPrefManager.getInstance(activity?.applicationContext!!)
                            .clearLanguageIssues()
                        SharedPrefManager.getInstance(activity?.applicationContext!!)
                            .saveLanguageEmpty(true)
                        break
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the list for the current language state. parentListItem turns CategoriesManager's
     * categories into the parent rows, and a new adapter receives them together with the header.
     * The featured product's visibility is then recomputed, because the stored language ids may
     * have changed.
     */
    private fun refreshAdapter() {
        val parentItems = parentListItem(
            CategoriesManager.getCategories().categories,
            activity?.applicationContext!!
        )
        mAdapter = activity?.let {
            LibraryTabParentAdapter(
                it,
                parentItems,
                mConnectingView,
                scrollStateHolder

            )
        }
        mAdapter?.headerView(mHeaderView)
        recyclerView!!.adapter = mAdapter
        // The adapter was just replaced, so this notify call redraws the list from the new rows.
        recyclerView!!.adapter?.notifyDataSetChanged()
        setFeaturedContentVisibility()
    }

    /**
     * Shows the featured product when the library has featured content and either its type is not
     * "subscription" or the user has no active subscription products. For example, a
     * "subscription" feature with one active subscription hides the view. A view made visible then
     * goes through the language filter and may be hidden again.
     */
    private fun setFeaturedContent() {
        //Featured content header
        mFeaturedContent = IssueManager.getInstance()!!.featuredContent
        if (mFeaturedContentView != null && mFeaturedContent != null) {
            mFeaturedContentView!!.setProduct(mFeaturedContent!!)
            mFeaturedContentView!!.onProductInfoChanged()
            var visibility = false
            if ((mLibrary != null) && mLibrary!!.hasFeaturedContent()) {
                if (mLibrary!!.featuredContentType == "subscription") {
                    if (mLibrary!!.activeSubscriptionProducts.isEmpty()) {
                        //Show featured content
                        visibility = true
                    }
                } else {
                    visibility = true
                }
            }
            if (visibility) {
                mFeaturedContentView!!.visibility = View.VISIBLE
                setFeaturedContentVisibility()
            } else {
                mFeaturedContentView!!.visibility = View.GONE
            }
        }
    }

    /**
     * Reached only through UpdateTopView, which displayData calls after checking mLibrary, so the
     * non-null assertion on mLibrary holds there. A featured product whose id is among the active
     * subscriptions is hidden only when its type is 1; other types keep their current visibility.
     * A product not among them is shown and then passed through the language filter.
     */
    private fun updateFeaturedContent() {
        mFeaturedContent = IssueManager.getInstance()!!.featuredContent
        if (mFeaturedContent == null) return
        if (mFeaturedContentView == null) return
        if (mLibrary!!.activeSubscriptionProducts.contains(mFeaturedContent!!.id)) {
            if (mFeaturedContent!!.type == 1) {
                mFeaturedContentView!!.visibility = View.GONE
            }
        } else {
            mFeaturedContentView!!.visibility = View.VISIBLE
            setFeaturedContentVisibility()
        }
    }

    /**
     * Applies the language filter to the featured product, and only when the language feature is
     * on. With stored ids, the view ends VISIBLE if any id equals the product id and GONE
     * otherwise. For example, ids {"12","40"} and product 40: the first id sets GONE, then 40 sets
     * VISIBLE and stops the loop. With no stored ids, the view is hidden only when the empty flag
     * is set, so "all languages" leaves it as it was.
     */
    private fun setFeaturedContentVisibility() {
        if (resources.getBoolean(R.bool.app_enable_language) && mFeaturedContent != null && mFeaturedContentView != null) {
            val langIds = SharedPrefManager.getInstance(activity?.applicationContext!!).issueIds

            if (!langIds.isNullOrEmpty()) {
                for (id in langIds) {
                    if (mFeaturedContent != null && id.toLong() == mFeaturedContent!!.id) {
                        mFeaturedContentView?.visibility = View.VISIBLE
                        break
                    } else {
                        mFeaturedContentView?.visibility = View.GONE
                    }
                }
            } else {
                // language not containing issue(s)
                if (SharedPrefManager.getInstance(activity?.applicationContext!!).isLanguageEmpty) {
                    mFeaturedContentView?.visibility = View.GONE
                }
            }

        }

    }

    /**
     * Shows a bottom-aligned dialog listing languageList with a cancel button. Choosing a row
     * updates the title text and stored title, recomputes the stored issue ids with the same rules
     * as onLanguageChange, rebuilds the list through refreshAdapter and closes the dialog.
     */
    private fun languageAlert() {
        val dialog = AlertDialog.Builder(activity, R.style.DialogSlideAnim).create()
        val inflater = LayoutInflater.from(activity)
        val v = inflater.inflate(R.layout.dialog_categories, null)
        dialog.setView(v)
        dialog.setTitle(null)
        dialog.setMessage(null)
        val listView = v.findViewById<ListView>(R.id.dialog_list_category)
        val button = v.findViewById<TextView>(R.id.dialog_button_cancel)
        button.setTextColor(ContextCompat.getColor(requireActivity(),R.color.brand_text_color))
        button.setOnClickListener{ dialog.dismiss() }
        // When languageList is null, the list gets no adapter and the dialog shows no rows.
        val adapter = languageList?.let {
            ArrayAdapter<String>(
                requireActivity(),
                R.layout.custom_simple_list_item_1,
                it
            )
        }
        listView.adapter = adapter
        listView.divider = ColorDrawable(ContextCompat.getColor(requireActivity(),R.color.brand_text_color))
        listView.dividerHeight = 1

        listView.onItemClickListener =
            AdapterView.OnItemClickListener { parent, _, position, _ ->

                setLanguageTitle(parent.getItemAtPosition(position).toString())
                //save preference
                activity?.applicationContext?.let {
                    SharedPrefManager.getInstance(it)
                        .saveLanguageTitle(parent.getItemAtPosition(position).toString())
                }

                if (languages != null) {
                    val setIds = LinkedHashSet<String>()
                    // Same selection rules as onLanguageChange, using the tapped row's text as the
                    // language name. The labelled break ends the whole loop at the first decision.
                    lang@ for (lang in languages!!.languages!!) {
                        if (SharedPrefManager.getInstance(activity?.applicationContext!!).languageTitle == resources.getString(
                                R.string.all_languages
                            )
                        ) {
                            SharedPrefManager.getInstance(activity?.applicationContext!!)
                                .clearLanguageIssues()
                            SharedPrefManager.getInstance(activity?.applicationContext!!)
                                .saveLanguageEmpty(false)
                            break@lang
                        } else if (lang.name == parent.getItemAtPosition(position).toString()) {
                            if (!lang.issue_ids.isNullOrEmpty()) {
                                for (ids in lang.issue_ids!!) {
                                    setIds.add(ids.toString())
                                }
                                SharedPrefManager.getInstance(activity?.applicationContext!!)
                                    .clearLanguageIssues()
                                activity?.applicationContext?.let {
                                    SharedPrefManager.getInstance(it)
                                        .saveLanguageIssues(setIds)
                                }
                                SharedPrefManager.getInstance(activity?.applicationContext!!)
                                    .saveLanguageEmpty(false)
                                break@lang
                            } else {
                                SharedPrefManager.getInstance(activity?.applicationContext!!)
                                    .clearLanguageIssues()
                                SharedPrefManager.getInstance(activity?.applicationContext!!)
                                    .saveLanguageEmpty(true)
                                break@lang
                            }
                        }
                    }
                }

                refreshAdapter()
                dialog.dismiss()

            }
        val window = dialog.window
        window?.setGravity(Gravity.BOTTOM)
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.setCancelable(true)
        dialog.show()
    }

    /**
     * Fills languageList. Given a response, it uses each language name and, in the old UI, appends
     * the "all languages" entry, then replaces the cached list in preferences. Without a response,
     * it reloads the cached list, so the dialog has rows before the network answers. For example,
     * English and German in the old UI give [English, German, All languages].
     */
    private fun initLanguageList(languages: Languages?) {
        languageList = ArrayList()
        if (languages != null) {
            for (lang in languages.languages!!) {
                languageList?.add(lang.name.toString())
            }
            if (!resources.getBoolean(R.bool.brand_enable_new_ui)) {
                languageList?.add(resources.getString(R.string.all_languages))
            }
            // The LinkedHashSet keeps the names in order and drops repeated names before they are
            // stored.
            val setIds = LinkedHashSet<String>()
            for (s in languageList!!) {
                setIds.add(s)
            }
            SharedPrefManager.getInstance(activity?.applicationContext!!).clearLanguageList()
            SharedPrefManager.getInstance(activity?.applicationContext!!).saveLanguageList(setIds)
        } else {
            languageList = ArrayList()
            if (SharedPrefManager.getInstance(activity?.applicationContext!!).languageList != null) {
                if (!SharedPrefManager.getInstance(activity?.applicationContext!!).languageList?.isEmpty()!!) {
                    for (lang in SharedPrefManager.getInstance(activity?.applicationContext!!).languageList!!) {
                        languageList?.add(lang)
                    }
                }
            }
        }
    }

    /**
     * Adds one tab per language name, then selects and bolds the tab whose text equals the stored
     * title. The selection listener is attached only after the loop. As a result, neither
     * TabLayout's automatic selection of the first added tab nor the selectTab call here runs
     * onLanguageChange or refreshAdapter.
     */
    private fun setLanguageTabs() {
        for (lang in languageList!!) {
            val newtab = languageTab.newTab()

            newtab.text = lang
            languageTab.addTab(newtab)

            if (lang == SharedPrefManager.getInstance(activity?.applicationContext!!).languageTitle) {
                languageTab.selectTab(newtab)
                selectedTab(newtab)
            }
        }

        languageTab.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab?) {
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
                unSelectedTab(tab)
            }

            // A user's tab choice bolds the tab, stores the language filter, rebuilds the list and
            // collapses the header if all of its parts have become hidden.
            override fun onTabSelected(tab: TabLayout.Tab?) {
                selectedTab(tab)
                onLanguageChange(tab?.text.toString())
                refreshAdapter()
                hideHeaderView()
                Log.d(this.javaClass.name, "onTabSelected: " + "" + tab?.text)
            }

        })
        languageTab.visibility = View.VISIBLE
    }

    /**
     * Reaches the tab's view through TabLayout's first child and the tab position. It relies on
     * that view being a LinearLayout whose second child is the label TextView, and sets the label
     * bold.
     */
    private fun selectedTab(tab: TabLayout.Tab?) {
        val tabLayoutView = if (tab != null) {
            (languageTab.getChildAt(0) as ViewGroup).getChildAt(tab.position)
        } else {
            null
        }
        var textview = (tabLayoutView as LinearLayout).getChildAt(1) as TextView
        textview.setTypeface(null, Typeface.BOLD)
    }

    /**
     * Mirror of selectedTab: it finds the same label TextView and returns it to normal weight.
     */
    private fun unSelectedTab(tab: TabLayout.Tab?) {
        val tabLayoutView = if (tab != null) {
            (languageTab.getChildAt(0) as ViewGroup).getChildAt(tab.position)
        } else {
            null
        }
        var textview = (tabLayoutView as LinearLayout).getChildAt(1) as TextView
        textview.setTypeface(null, Typeface.NORMAL)
    }

    private fun setLanguageTitle(language: String?) {
        languageText?.text = language
    }

    private fun hideHeaderView() { // collapse the header when none of its parts is visible
        // If any of the three views is null, the else branch runs and the header gets full width
        // and wrapped height again. Both branches replace the layout params with RelativeLayout
        // ones.
        if (mFeaturedContentView != null && mFeaturedContentView!!.visibility == View.GONE &&
            mBannerViewPager != null && mBannerViewPager!!.visibility == View.GONE
            && (mRemoveButtonView != null && mRemoveButtonView!!.visibility == View.GONE)
        ) {
            val params = RelativeLayout.LayoutParams(0, 0)
            if (mHeaderView == null) return
            mHeaderView!!.layoutParams = params
        } else {
            val params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
            mHeaderView?.layoutParams = params
        }
    }

    //fetch languages list from api for app startup
    fun fetchTabLangs(service: FulfillmentService) {
        // Loads languages with RxUtils schedulers and applies the stored title to them using the
        // same rules as onLanguageChange. It then builds languageList and the tabs. Failures in
        // the request go to the error callback, and exceptions in the later steps are only logged,
        // so the tab still works without languages.
        service.languages
            .compose(RxUtils.applySchedulers())
            .subscribe({ langs ->
                languages = langs
                if (langs != null) {
                    val setIds = LinkedHashSet<String>()
                    for (lang in languages!!.languages!!) {
                        // The try sits inside the loop, so an exception for one language is logged
                        // and the loop goes on with the next language.
                        try {
                            if (SharedPrefManager.getInstance(activity?.applicationContext!!).languageTitle == resources.getString(R.string.all_languages)) {
                                SharedPrefManager.getInstance(activity?.applicationContext!!)
                                    .clearLanguageIssues()
                                SharedPrefManager.getInstance(activity?.applicationContext!!)
                                    .saveLanguageEmpty(false)
                                break
                            } else if (lang.name == SharedPrefManager.getInstance(activity?.applicationContext!!).languageTitle) {
                                if (!lang.issue_ids.isNullOrEmpty()) {
                                    for (ids in lang.issue_ids!!) {
                                        setIds.add(ids.toString())
                                    }
                                    SharedPrefManager.getInstance(activity?.applicationContext!!)
                                        .clearLanguageIssues()
                                    activity?.applicationContext?.let {
                                        SharedPrefManager.getInstance(it)
                                            .saveLanguageIssues(setIds)
                                    }
                                    SharedPrefManager.getInstance(activity?.applicationContext!!)
                                        .saveLanguageEmpty(false)
                                    break
                                } else {
                                    SharedPrefManager.getInstance(activity?.applicationContext!!)
                                        .clearLanguageIssues()
                                    SharedPrefManager.getInstance(activity?.applicationContext!!)
                                        .saveLanguageEmpty(true)
                                    break
                                }

                            }
                        } catch (ex: Exception) {
                            LogUtils.e("fetchTabLangs", ex.toString())
                        }
                    }

                    // initLanguageList must run first, because setLanguageTabs reads languageList.
                    try {
                        initLanguageList(langs)
                        setLanguageTabs()
                    } catch (ex: Exception) {
                        LogUtils.e("fetchTabLangs", ex.toString())
                    }
                }
            }, { throwable ->
                LogUtils.e(LOG_TAG, "Unable to get languages", throwable)
            })
    }


    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The cast assumes the host context is an Activity.
        mActivity = context as Activity

    }

    /** Also run when the library is listed (the product data observer): at a cold start the view comes first. */
    internal fun autoDeleteIssues() {
        // The switch is read from the private preference file that ContentFragment uses, and it is
        // off by default.
        val sharedPreferences = requireContext().getSharedPreferences(ContentFragment.PREFERENCE_FILE, Context.MODE_PRIVATE)
        val isAutoDeleteEnabled = sharedPreferences.getBoolean("isAutoDeleteEnabled", false)
        val productList = IssueManager.getInstance()!!.productList

        // A pass runs once a day: the IssueManager flag blocks it while it runs, the stored run
        // date after it. The slideshow and clickable-area caches and the stored HTML zip url are
        // then cleared.
        if (activity != null && isAutoDeleteEnabled &&
            resources.getBoolean(R.bool.brand_enable_auto_remove_issue) &&
            IssueManager.getInstance()?.isAutoDeleteExecuting!!.not()
        ) {
            // The flag is set before autoDeleteIssues runs, so a call from onCreateView and one
            // from the product data observer cannot both start a pass.
            IssueManager.getInstance()!!.isAutoDeleteExecuting = true
            IssueManager.getInstance()!!.autoDeleteIssues(productList)
            SlideShowObjectStateHandler.getInstance().clear()
            ClickableAreaSingleton.getInstance().clearBlock()
            PrefsHelper.writeUrl("html_zip_content_url", null)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Runs before inflation and needs an attached context, because requireContext throws
        // otherwise.
        autoDeleteIssues()

        // Inflate the layout for this fragment
        val view =
            inflater.inflate(R.layout.library_tab_layout, container, false) as ViewGroup
        languageTab = view.findViewById(R.id.language_tab)

        // The language tabs are used only in the new UI. The old UI uses the dialog button set up
        // further down.
        if (!resources.getBoolean(R.bool.brand_enable_new_ui)) {
            languageTab.visibility = View.GONE
        }

        if (savedInstanceState != null) {
            // The restored query goes into the companion field, which onPrepareOptionsMenu later
            // uses to reopen the search.
            mSearchedstring = savedInstanceState.getString(SEARCH_STRING_STATE_KEY)
        }

        //Header view
        mHeaderView = View.inflate(context, R.layout.issues_list_header, null)
        // The pending frame is visible from the start and is passed into each adapter built from
        // this header.
        mConnectingView = mHeaderView!!.findViewById(R.id.issue_connection_pending_frame)
        mConnectingView!!.visibility = View.VISIBLE
        // The divider line is hidden on phones and kept on tablets.
        if (!MIBUtils.isTablet(activity?.applicationContext)) {
            mLineView = mHeaderView!!.findViewById(R.id.line)
            mLineView!!.visibility = View.GONE
        }

        //Init Banners and Featured content
        mSubscriptionText = mHeaderView!!.findViewById(R.id.featured_content_expire_date)
        mArchiveButtonLayout = mHeaderView!!.findViewById(R.id.archiveButtonsLayout)
        mArchiveButtonLayout?.visibility = View.GONE
        mArchiveButtonView = mHeaderView!!.findViewById(R.id.featured_content_archive_button)
        mArchiveButtonView?.visibility = View.GONE
        mRemoveButtonView = mHeaderView!!.findViewById(R.id.remove_button)
        // The new-UI remove button and the old-UI archive button post the same
        // SwitchFragmentEvent, using the archive title string.
        mRemoveButtonView!!.setOnClickListener {
            EventBus.getDefault()
                .post(SwitchFragmentEvent(mActivity!!.resources.getString(R.string.archive_title)))
        }

        // The two UIs place the featured content view under different ids in the same header
        // layout.
        mFeaturedContentView = if (resources.getBoolean(R.bool.brand_enable_new_ui)) {
            mHeaderView!!.findViewById<FeaturedContentView>(R.id.library_tab_featured_content_view)
        } else {
            mHeaderView!!.findViewById<FeaturedContentView>(R.id.featured_content_view)
        }
        mArchiveButtonView!!.setOnClickListener {
            EventBus.getDefault()
                .post(SwitchFragmentEvent(mActivity!!.resources.getString(R.string.archive_title)))
        }

        val folder =
            "${requireActivity().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)}${File.separator}my_issues${File.separator}"

        // Keeps only entries that MIBDownloadService reports as fully downloaded. listFiles
        // returns null when the folder is missing, which is treated below as having no downloads.
        val files = File(folder).listFiles(FileFilter { pathname ->
            MIBDownloadService.isIssueDownloaded(pathname.absolutePath, false, false, false, 0)
        })

        // With downloads and an OAuth user role, the entry is shown only if ManageOAuth finds
        // local issues among the filtered product data; otherwise it is hidden. With downloads but
        // no OAuth role, the entry is shown. Without downloads, it is hidden. The handled flag
        // keeps the plain "show" branch from running after the OAuth branch has decided.
        if (files != null && files.isNotEmpty()) {
            var handled = false
            if (resources.getBoolean(R.bool.app_enable_oauth) && mLoginPreferences?.oauthUserRole != null) {
                val filteredData = IssueManager.getInstance()!!.productList.filteredData
                if (ManageOAuth.getInstance(activity?.applicationContext).getLocalIssues(filteredData) != null) {
                    if (ManageOAuth.getInstance(activity?.applicationContext).getLocalIssues(
                            filteredData
                        )?.size!! > 0
                    ) {
                        if (resources.getBoolean(R.bool.brand_enable_new_ui)) {
                            mRemoveButtonView?.visibility = View.VISIBLE
                        } else {
                            mArchiveButtonLayout?.visibility = View.VISIBLE
                            mArchiveButtonView?.visibility = View.VISIBLE
                        }

                        handled = true
                    }
                }
                if (!handled) { //Not downloaded any oAuth entitled issues.
                    hideArchiveLayout()
                    handled = true
                }
            }
            if (!handled) { //Downloaded issues found
                if (resources.getBoolean(R.bool.brand_enable_new_ui)) {
                    mRemoveButtonView?.visibility = View.VISIBLE
                } else {
                    mArchiveButtonLayout?.visibility = View.VISIBLE
                    mArchiveButtonView?.visibility = View.VISIBLE
                }
            }

        } else { // else no downloaded issues
            this.hideArchiveLayout()
        }
        //Generic UI

        val languageLayout = view.findViewById<RelativeLayout>(R.id.language_layout)
        languageText = view.findViewById(R.id.language_text)
        languageButton = view.findViewById(R.id.language_button)
        // The language row is shown only when the language feature is on. In the new UI its button
        // and text are hidden again further down.
        if (resources.getBoolean(R.bool.app_enable_language)) {
            languageLayout.visibility = View.VISIBLE
        } else {
            languageLayout.visibility = View.GONE
        }

        if (resources.getBoolean(R.bool.app_enable_language)) {
            // A missing title is replaced by the default language and saved. An existing title is
            // shown and saved again unchanged.
            when (activity?.applicationContext?.let {
                SharedPrefManager.getInstance(it).languageTitle
            }) {
                null -> {
                    setLanguageTitle(resources.getString(R.string.default_language))
                    activity?.applicationContext?.let {
                        SharedPrefManager.getInstance(it).saveLanguageTitle(
                            resources.getString(
                                R.string.default_language
                            )
                        )
                    }
                }
                else -> {
                    setLanguageTitle(
                        SharedPrefManager.getInstance(
                            activity?.applicationContext!!
                        ).languageTitle
                    )
                    activity?.applicationContext?.let {
                        SharedPrefManager.getInstance(it).saveLanguageTitle(
                            SharedPrefManager.getInstance(
                                activity?.applicationContext!!
                            ).languageTitle
                        )
                    }
                }
            }

            // Loads the cached language list so the dialog can open at once. The server response
            // later replaces it.
            initLanguageList(null)
            languageButton!!.setOnClickListener { languageAlert() }


        }

        recyclerView = view.findViewById(R.id.parent_recyclerview);

        // Language loading runs only while the fragment is added and FulfillmentService already
        // exists. Otherwise the cached list from above stays in use.
        if (activity != null && isAdded) {
            //The fragment has activity, proceed normally

            val fulfillmentService = FulfillmentService.getService()
            if (fulfillmentService != null) {

                // The new UI with languages builds tabs through fetchTabLangs. The old UI takes
                // the branch below, which fills only the dialog list.
                if (resources.getBoolean(R.bool.brand_enable_new_ui) && resources.getBoolean(R.bool.app_enable_language)) {
                    try {
                        //get languages from api and fetch to options menu
                        fetchTabLangs(fulfillmentService)
                    } catch (e: Exception) {
                        LogUtils.e("fetchTabLangs", e.toString())
                    }
                }

                if (resources.getBoolean(R.bool.brand_enable_new_ui)) {
                    view.findViewById<View>(R.id.language_button)?.visibility = View.GONE
                    view.findViewById<View>(R.id.language_text)?.visibility = View.GONE
                }


                // Old-UI counterpart of fetchTabLangs. It applies the same stored-title rules, but
                // it only calls initLanguageList and adds no tabs.
                if (resources.getBoolean(R.bool.app_enable_language) && !resources.getBoolean(R.bool.brand_enable_new_ui)) {
                    //get languages from api and fetch to options menu
                    fulfillmentService.languages
                        .compose(RxUtils.applySchedulers())
                        .subscribe({ langs ->
                            languages = langs
                            if (langs != null) {
                                val setIds = LinkedHashSet<String>()
                                lang@ for (lang in languages!!.languages!!) {
                                    if (SharedPrefManager.getInstance(activity?.applicationContext!!).languageTitle == resources.getString(
                                            R.string.all_languages
                                        )
                                    ) {
                                        SharedPrefManager.getInstance(activity?.applicationContext!!)
                                            .clearLanguageIssues()
                                        SharedPrefManager.getInstance(activity?.applicationContext!!)
                                            .saveLanguageEmpty(false)
                                        break@lang
                                    } else if (lang.name == SharedPrefManager.getInstance(activity?.applicationContext!!).languageTitle
                                    ) {
                                        if (!lang.issue_ids.isNullOrEmpty()) {
                                            for (ids in lang.issue_ids!!) {
                                                setIds.add(ids.toString())
                                            }
                                            SharedPrefManager.getInstance(activity?.applicationContext!!)
                                                .clearLanguageIssues()
                                            activity?.applicationContext?.let {
                                                SharedPrefManager.getInstance(it)
                                                    .saveLanguageIssues(setIds)
                                            }
                                            SharedPrefManager.getInstance(activity?.applicationContext!!)
                                                .saveLanguageEmpty(false)
                                            break@lang
                                        } else {
                                            SharedPrefManager.getInstance(activity?.applicationContext!!)
                                                .clearLanguageIssues()
                                            SharedPrefManager.getInstance(activity?.applicationContext!!)
                                                .saveLanguageEmpty(true)
                                            break@lang
                                        }
                                    }
                                }

                                initLanguageList(langs)
                            }
                        }, { throwable ->
                            LogUtils.e(LOG_TAG, "Unable to get languages", throwable)
                        })
                }

            }
        }

        // Enable pull to refresh only while the list is scrolled to the top
        recyclerView?.addOnScrollListener(
            object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully
                    // visible, which also disables pull to refresh. The host must be an
                    // AlvaVexActivity for the cast to succeed.
                    val layoutManager = recyclerView.layoutManager as LinearLayoutManager?
                    val canPullToRefresh = 0 == layoutManager!!.findFirstCompletelyVisibleItemPosition()
                    (getActivity() as AlvaVexActivity).enablePullTORefresh(canPullToRefresh)
                }
            })
        // The layout manager is set before displayData installs an adapter, so the first adapter
        // can lay out at once.
        recyclerView?.layoutManager = LinearLayoutManager(activity)

        displayData()
        return view
    }

    /**
     * The options menu is enabled for search. EventBus registration is guarded so a second
     * onCreate does not register twice. Banner sizes and page are restored, and the slide interval
     * is clamped: a resource value of 300 becomes 500. The folder watcher and the product data
     * observer are created here, and onDestroy unregisters the observer. CategoriesManager is
     * initialised before refreshAdapter can read categories.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setHasOptionsMenu(true)

        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        if (savedInstanceState != null) {
            mMaxBannerHeight = savedInstanceState.getInt("BannerHeight")
            mMaxBannerWidth = savedInstanceState.getInt("BannerWidth")
            mBannerPagerCurrentItem = savedInstanceState.getInt("BannerPagerCurrentItem")
        }
        // mActivity is set in onAttach, which runs before onCreate.
        mBannerChangeInterval = mActivity!!.resources.getInteger(R.integer.banner_change_interval)
        if (mBannerChangeInterval < MINIMUM_BANNER_CHANGE_TIME) {
            mBannerChangeInterval = MINIMUM_BANNER_CHANGE_TIME
        }
        // Same my_issues folder that onCreateView scans. It is watched only between onResume and
        // onPause.
        mFileObserver = LibraryTabLayoutFileObserver(
            this,
            "${requireActivity().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)}${File.separator}my_issues${File.separator}"
        )

        IssueManager.getInstance()!!.productList
            .registerDataSetObserver(mProductDataObserver)


        mLoginPreferences = LoginPreferences(activity?.applicationContext)

        model = ViewModelProviders.of(this).get(TabLayoutViewModel::class.java)

        scrollStateHolder =
            ScrollStateHolder(savedInstanceState)
        CategoriesManager.init(activity?.applicationContext!!);
    }

    /**
     * Resets the language to the default: it sets the title text and stored title, then stores the
     * issue ids of the language with that name, or clears them with the empty flag set when it has
     * none. There is no "all languages" branch here, no match leaves preferences as they were, and
     * the list is not rebuilt.
     */
    fun onEventMainThread(event: UpdateCategoryLanguageEvent) {
        if (event.update && resources.getBoolean(R.bool.app_enable_language) && languages != null) {

            setLanguageTitle(resources.getString(R.string.default_language))
            //save preference
            activity?.applicationContext?.let {
                SharedPrefManager.getInstance(it).saveLanguageTitle(
                    resources.getString(
                        R.string.default_language
                    )
                )
            }
            val setIds = LinkedHashSet<String>()
            lang@ for (lang in languages!!.languages!!) {
                if (lang.name == SharedPrefManager.getInstance(activity?.applicationContext!!).languageTitle
                ) {
                    if (!lang.issue_ids.isNullOrEmpty()) {
                        for (ids in lang.issue_ids!!) {
                            setIds.add(ids.toString())
                        }
                        SharedPrefManager.getInstance(activity?.applicationContext!!)
                            .clearLanguageIssues()
                        activity?.applicationContext?.let {
                            SharedPrefManager.getInstance(it)
                                .saveLanguageIssues(setIds)
                        }
                        SharedPrefManager.getInstance(activity?.applicationContext!!)
                            .saveLanguageEmpty(false)
                        break@lang
                    } else {
                        SharedPrefManager.getInstance(activity?.applicationContext!!)
                            .clearLanguageIssues()
                        SharedPrefManager.getInstance(activity?.applicationContext!!)
                            .saveLanguageEmpty(true)
                        break@lang
                    }

                }
            }

        }

    }

    /**
     * Undoes the onCreate registrations and stops the banner timer, so no slide is posted after
     * the fragment is gone.
     */
    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
        mHandler.removeCallbacks(mBannerSlideChange)
        IssueManager.getInstance()!!.productList
            .unregisterDataSetObserver(mProductDataObserver)

    }

    /**
     * Pairs with startWatching in onResume, so folder events arrive only while the fragment is
     * resumed.
     */
    override fun onPause() {
        super.onPause()
        mFileObserver!!.stopWatching()
    }

    /**
     * Sets up the search item only while this fragment is added, visible and marked user-visible.
     * The item is enabled only when brand search is on and the network is available, and its icon
     * is tinted with the brand colour. A query kept from before is restored by expanding the item
     * and submitting the text, which then filters through the adapter.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        val searchItem = menu.findItem(R.id.search)
        if (searchItem != null && isAdded && isVisible && userVisibleHint) {
            if (resources.getBoolean(R.bool.brand_search_enabled)) {
                if (NetworkUtils.isConnectionAvailable(requireActivity())) {
                    mSearchView = searchItem.actionView as SearchView
                    searchItem.setOnActionExpandListener(mOnActionExpandListener)
                    mSearchView!!.setOnQueryTextListener(mOnQueryTextListener)
                    mSearchView!!.queryHint = resources.getText(R.string.issues_search_hint)
                    if (mSearchedstring != null && mSearchedstring!!.isNotEmpty()) {
                        // Expanding fires mOnActionExpandListener, which posts SearchEvent(true)
                        // before the query is set.
                        searchItem.expandActionView()
                        mSearchView!!.setQuery(mSearchedstring, true)
                        mSearchView!!.clearFocus()
                    }
                    searchItem.isVisible = true
                    searchItem.isEnabled = true
                    val drawable = searchItem.icon

                    if (activity != null) {
                        val color = activity?.applicationContext?.let {
                            ContextCompat.getColor(
                                it, R.color.brand_color
                            )
                        }
                        if (color != null && drawable != null) {
                            DrawableCompat.setTint(drawable, color)
                        }
                    }
                } else {
                    searchItem.isVisible = false
                    searchItem.isEnabled = false
                }
            } else {
                searchItem.isVisible = false
                searchItem.isEnabled = false
            }
        }
    }

    override fun onResume() {
        super.onResume()
        mFileObserver!!.startWatching()
    }

    /**
     * Saves the banner size and page and the list scroll state. It also copies the current query
     * into the companion field and the bundle, so the search can be reopened after recreation.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("BannerHeight", mMaxBannerHeight)
        outState.putInt("BannerWidth", mMaxBannerWidth)
        mBannerViewPager?.let {
            outState.putInt("BannerPagerCurrentItem", mBannerViewPager!!.currentItem)
        }

        scrollStateHolder.onSaveInstanceState(outState)
        if (mSearchView != null) {
            // mSearchedstring lives in the companion object, so the value is shared by every
            // instance of this fragment in the process.
            mSearchedstring = mSearchView!!.query.toString()
            outState.putString(SEARCH_STRING_STATE_KEY, mSearchedstring)
        }
    }

    override fun onStart() {
        super.onStart()
        // Flags of 0 mean no BIND_AUTO_CREATE. The connection therefore only delivers a binder
        // once the download service has been created by some other call.
        requireActivity().bindService(
            Intent(
                activity,
                MIBDownloadService::class.java
            ), mDownloadServiceConn, 0
        )
    }

    override fun onStop() {
        super.onStop()
        if (mBound) {
            // The listener is removed only after onServiceConnected has added it. The service is
            // then unbound.
            mDownloadServiceBinder!!.removeIssueDownloadListener(mDownloadListener)
        }
        requireActivity().unbindService(mDownloadServiceConn)
    }

    /**
     * Shows or hides the header parts together. The banner frame changes only when banners exist.
     * The featured view is shown only for a featured product whose id is not -1; in that case the
     * archive layout is shown as well and the language filter re-runs. Any other visibility hides
     * the featured view directly. An archive layout that is GONE is never changed by the last
     * block.
     */
    fun setHeaderVisibility(visibility: Int) {
        val banners: kotlin.collections.List<Banner>? = if (mLibrary != null) mLibrary!!.banners else null
        if (mBannerFrame != null && banners != null && !banners.isEmpty()) {
            mBannerFrame!!.visibility = visibility
        }
        if (mFeaturedContentView != null) {
            if (visibility == View.VISIBLE) {
                if (mFeaturedContent != null && mFeaturedContent!!.id != -1L) {
                    mFeaturedContentView!!.visibility = visibility
                    mArchiveButtonLayout!!.visibility = visibility
                    setFeaturedContentVisibility()
                }
            } else {
                mFeaturedContentView!!.visibility = visibility
            }
        }
        if (mArchiveButtonLayout != null) {
            if (mArchiveButtonLayout!!.visibility != View.GONE) {
                mArchiveButtonLayout!!.visibility = visibility
            }
        }
    }

    /**
     * androidx Fragment.onAttach(Context) calls this overload when the host is an Activity, so
     * mActivity is set by both overloads.
     */
    @Suppress("DEPRECATION")
    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        mActivity = activity

    }

    /**
     * Only the value 1 shows the remove entry (new UI) or the archive entry (old UI). Any other
     * value leaves the current visibility as it is.
     */
    fun onEventMainThread(event: ShowArchiveEvent) {
        if (resources.getBoolean(R.bool.brand_enable_new_ui)) {
            if (mRemoveButtonView != null && event.showButton() == 1) mRemoveButtonView?.visibility = View.VISIBLE
        } else {
            if (mArchiveButtonLayout != null && mArchiveButtonView != null && event.showButton() == 1) {
                mArchiveButtonLayout!!.visibility = View.VISIBLE
                mArchiveButtonView!!.visibility = View.VISIBLE
            }
        }

    }

    fun onEventMainThread(event: RemoveIssuesEvent) {
        if (event.mRemoveIssuesButton == 1) {
            // Unlike onCreateView, any entry in the folder counts here, not only complete
            // downloads.
            val folder =
                "${requireActivity().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)}${File.separator}my_issues"
            // listFiles returns null when the folder does not exist, which counts as no downloads.
            val files = File(folder).listFiles()
            if (files == null || files.size == 0) {
                hideArchiveLayout()
            }
            event.mRemoveIssuesButton = 0 // Reset button event for next time
        }
    }

    //Show preview for the product of the event
    fun onEventMainThread(event: IssuePreviewEvent) {
        // The event is posted sticky, so it is removed first to stop it from being redelivered on
        // a later registration. The preview opens only when the count is 1, shows only the focused
        // product, and is attached to the child fragment manager.
        EventBus.getDefault().removeStickyEvent(event)
        if (event.mProduct != null && event.mPreviewCount == 1) {
            val fragment = IssuePreviewFragment.newInstance(
                IssuePreviewAdapter.FILTER_ONLY_FOCUSED,
                event.mProduct!!.id, event.mProduct!!.type
            )
            fragment?.show(childFragmentManager, "preview")
            event.mPreviewCount = 0 // Reset event for next time

        }
    }

    //Called when user searching for issues and set search text on empty view
    fun onEventMainThread(event: SearchEvent) {
        // Events that arrive before the view exists, or after it is gone, are ignored.
        val view = view
        if (view != null) {
            val searchEmptyText = view.findViewById<TextView>(R.id.empty_view_text_folders)
            if (event.searchIsOpen) {
                searchEmptyText.setText(R.string.issues_search_empty)
            } else {
                searchEmptyText.setText(R.string.issues_search_default)
            }
        }
    }


    /**
     * Measures banner images off the main thread. Each image URL is downloaded and decoded, its
     * height is collected and the width of the last decoded image is kept. Any exception stops the
     * loop, and the size comes from the images measured so far. For example, heights 300 and 420
     * with a last width of 1080 give [1080, 420].
     */
    inner class BannerSizeTask : AsyncTask<Any, Any, Any>() {
        private val bannerSizes = ArrayList<Int>()
        lateinit var banners: List<Banner>
        private var bannerMaxHeight: Int = 0
        private var bannerWidth: Int = 0
        private val bannerHeights = ArrayList<Int>()

        @Suppress("UNCHECKED_CAST")
        protected override fun doInBackground(vararg params: Any): Any? {
            banners = params[0] as List<Banner>
            try {
                for (i in banners.indices) {
                    if (banners[i].image != null) {
                        val url = URL(banners[i].image)
                        // Each banner image is fetched in full just to read its dimensions.
                        val `is` = url.openConnection().getInputStream()
                        val bitmap = BitmapFactory.decodeStream(`is`)

                        // If decodeStream returns null, reading height throws, and the catch-all
                        // Exception branch ends the loop.
                        bannerHeights.add(bitmap.height)
                        bannerWidth = bitmap.width
                    }
                }
            } catch (e: MalformedURLException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            } catch (e: NoSuchElementException) {
                LogUtils.e(LOG_TAG, e.message)
            } catch (e: IllegalStateException) {
                LogUtils.e(LOG_TAG, e.message)
            } catch (e: Exception) {
                LogUtils.e(LOG_TAG, e.message)
            }

            // No banner image could be measured
            bannerMaxHeight = if (bannerHeights.isEmpty()) 0 else Collections.max(bannerHeights)
            if (bannerWidth > 0 && bannerMaxHeight > 0) {
                // Index 0 holds the width and index 1 the height, the order onPostExecute reads
                // them in. When no image was measured, the list stays empty.
                bannerSizes.add(0, bannerWidth)
                bannerSizes.add(1, bannerMaxHeight)
            }
            return bannerSizes
        }

        override fun onPostExecute(result: Any?) {
            @Suppress("UNCHECKED_CAST")
            val resultBannerSizes = result as List<Int>?
            super.onPostExecute(resultBannerSizes)

            // An empty result keeps the previous sizes, which are 0 on a first attempt, and the
            // adapter is still installed with them.
            if (resultBannerSizes != null) {
                if (resultBannerSizes.size > 1) {
                    mMaxBannerWidth = resultBannerSizes[0]
                    mMaxBannerHeight = resultBannerSizes[1]
                }
            }
            // The sizes are stored before this check, so they are kept for the next initBanner
            // even if the fragment was removed meanwhile.
            if (!isAdded) return
            val adapter = BannerViewAdapter(banners, mMaxBannerWidth, mMaxBannerHeight)
            mBannerViewPager!!.adapter = adapter
            mHandler.removeCallbacks(mBannerSlideChange)
            mHandler.postDelayed(mBannerSlideChange, mBannerChangeInterval.toLong())
            mBannerViewPager!!.visibility = View.VISIBLE
            if (banners.size > 1) { //Need to show pager indicator only for more than one banner
                mBannerIndicator!!.visibility = View.VISIBLE
            }
            if (mBannerIndicator != null && mBannerIndicator!!.visibility == View.VISIBLE) {
                mBannerIndicator!!.setViewPager(mBannerViewPager)
            }
        }

    }

    /**
     * Moves the banner pager one page forward and wraps to the first page after the last, then
     * posts itself again after the interval. For example, with 3 banners, page 2 goes to page 0.
     */
    internal val mBannerSlideChange = object : Runnable {
        override fun run() {
            var currentPos = mBannerViewPager!!.currentItem
            if (currentPos >= mBannerViewPager!!.adapter!!.getCount() - 1) {
                currentPos = 0
            } else {
                currentPos += 1
            }
            mBannerViewPager!!.setCurrentItem(currentPos)
            mHandler.postDelayed(this, mBannerChangeInterval.toLong())
        }
    }

    // Defines callbacks for service binding, passed to bindService()
    private val mDownloadServiceConn = object : ServiceConnection {
        // Adds the fragment's download listener as soon as the binder arrives, and records that
        // the listener has been added.
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            // Bound to the download service, register the download listener
            mDownloadServiceBinder = service as DownloadBinder
            mDownloadServiceBinder!!.addIssueDownloadListener(mDownloadListener)
            mBound = true
        }

        override fun onServiceDisconnected(arg0: ComponentName) {
            // The binder is dropped and mBound cleared, so onStop does not try to remove the
            // listener through it.
            mDownloadServiceBinder = null
            mBound = false
        }
    }

    /**
     * Called by the pager through the listener set in initBanner. Auto-sliding resumes after five
     * intervals, for example 2500 ms for a 500 ms interval.
     */
    override fun scheduleCallback() {
        mHandler.postDelayed(mBannerSlideChange, (mBannerChangeInterval * 5).toLong())
    }

    /**
     * Called by the pager to stop auto-sliding, removing any pending slide.
     */
    override fun removeCallback() {
        mHandler.removeCallbacks(mBannerSlideChange)
    }

    /**
     * Observer on IssueManager's product list, registered in onCreate and unregistered in
     * onDestroy.
     */
    private val mProductDataObserver = LibraryTabLayoutProductDataObserver(this)

    private val mOnQueryTextListener = object : SearchView.OnQueryTextListener {
        override fun onQueryTextSubmit(query: String): Boolean {
            //onQueryTextChange will handle this
            if (mSearchView != null) {
                mSearchView!!.clearFocus()
            }
            return true
        }

        // Every text change is passed to the current adapter's filter, so results follow typing
        // and a submit only has to hide the keyboard. Returning true marks the event as handled.
        override fun onQueryTextChange(newText: String): Boolean {
            if (mAdapter != null) {
                val productFilter = mAdapter!!.filter
                productFilter?.filter(newText)
            }
            return true
        }
    }

    /**
     * On Featured content "Buy Now" button click listener
     */
    private val mFeaturedContentBuyClickListener = View.OnClickListener {
        if (mFeaturedContent != null) {
            EventBus.getDefault().post(PurchaseProductEvent(mFeaturedContent!!))
        }
    }


    private val mOnActionExpandListener = object : MenuItem.OnActionExpandListener {
        override fun onMenuItemActionExpand(item: MenuItem): Boolean {
            EventBus.getDefault().post(SearchEvent(true))
            return true
        }

        // Collapsing tells listeners that search closed, forgets the stored query and resets the
        // filter with an empty string.
        override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
            EventBus.getDefault().post(SearchEvent(false))
            mSearchedstring = null
            if (mAdapter != null) {
                val productFilter = mAdapter!!.filter
                productFilter?.filter("")
            }
            return true
        }
    }

    fun onEventMainThread(event: UpdateFeaturedContentEvent) {
        // Hides the featured view only when the event asks for an update and a featured product is
        // known.
        if (event.update && mFeaturedContent != null) {
            mFeaturedContentView?.visibility = View.GONE
        }

    }

    fun onEventMainThread(event: ShowLoaderForIssuesEvent) {
        if (event.show) {

        }
    }

    fun onEventMainThread(event: HideLoaderForIssuesEvent) {
        if (event.hide) {

        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

    }

    companion object {

        private const val PLAY_STORE_SUBSCRIPTION_URL = "https://play.google.com/store/account/subscriptions"

        /**
         * Lives in the companion object, so it outlives this fragment instance and is shared with
         * any other instance.
         */
        private var mSearchedstring: String? = null

        private const val LOG_TAG = "LibraryTabLayout"
        /**
         * Lower bound in milliseconds for the slide interval taken from resources.
         */
        private const val MINIMUM_BANNER_CHANGE_TIME = 500
        /**
         * Bundle key for the search query, read in onCreateView and written in
         * onSaveInstanceState.
         */
        private const val SEARCH_STRING_STATE_KEY = "search-string-state"
    }
}
