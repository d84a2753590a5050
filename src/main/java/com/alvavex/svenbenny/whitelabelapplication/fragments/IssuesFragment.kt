/*
 * Runs the issue library screen: a pager of issue lists from IssuesFragmentAdapter, an optional
 * category picker and language picker that replace the tab strip, a search action, and logout,
 * restore and subscription menu actions. When the view is built, it subscribes to the fulfillment
 * service's categories and, if enabled, languages. The companion callbacks then feed those results
 * into the adapter, rebuild the picker lists, store the chosen language's issue ids through
 * SharedPrefManager and restore a remembered page. Picker taps move the pager and update the
 * header text. The fragment registers on the default EventBus in onCreateView and unregisters in
 * onDestroy, handling preview and reset events on the main thread.
 */
package com.alvavex.svenbenny.whitelabelapplication.fragments

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.PagerTabStrip
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.alvavex.fulfillmentkit.apicontrol.preferences.SharedPrefManager
import com.alvavex.fulfillmentkit.model.Categories
import com.alvavex.fulfillmentkit.model.Languages
import com.alvavex.svenbenny.applib.AlvaVexActivity
import com.alvavex.svenbenny.applib.fragments.BaseFragment
import com.alvavex.svenbenny.applib.fragments.ContentFragment
import com.alvavex.svenbenny.applib.util.NetworkUtils
import com.alvavex.svenbenny.applib.util.RxUtils
import com.alvavex.svenbenny.mibkit.events.AudioPlaylistEvent
import com.alvavex.svenbenny.mibkit.utils.LogUtils
import com.alvavex.svenbenny.mibkit.utils.LoginPreferences
import com.alvavex.svenbenny.mibkit.utils.MIBUtils
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import com.alvavex.svenbenny.whitelabelapplication.BuildConfig
import com.alvavex.svenbenny.whitelabelapplication.FullScreenBrandImageOnLibrary
import com.alvavex.svenbenny.whitelabelapplication.IssueManager
import com.alvavex.svenbenny.whitelabelapplication.AlvaVexLoginDialogInterface
import com.alvavex.svenbenny.whitelabelapplication.ManageOAuth
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo
import com.alvavex.svenbenny.whitelabelapplication.R
import com.alvavex.svenbenny.whitelabelapplication.UpdateLib
import com.alvavex.svenbenny.whitelabelapplication.WhiteLabelActivity
import com.alvavex.svenbenny.whitelabelapplication.adapters.IssuePreviewAdapter
import com.alvavex.svenbenny.whitelabelapplication.adapters.IssuesFragmentAdapter
import com.alvavex.svenbenny.whitelabelapplication.elmorro.ElMorroMigrator
import com.alvavex.svenbenny.whitelabelapplication.events.IssuePreviewEvent
import com.alvavex.svenbenny.whitelabelapplication.events.RefreshBaseAdapterEvent
import com.alvavex.svenbenny.whitelabelapplication.events.UpdateCategoryLanguageEvent
import com.alvavex.svenbenny.whitelabelapplication.fragments.issues.AllIssueFragment
import com.alvavex.svenbenny.whitelabelapplication.fragments.issues.CategoryFragment
import com.alvavex.svenbenny.whitelabelapplication.fragments.issues.EntitlementsFragment
import com.alvavex.svenbenny.whitelabelapplication.views.IssueViewPager
import de.greenrobot.event.EventBus

/**
 * Implements UpdateLib so the full-screen brand picker can move the pager through doUpdateLib. The
 * pager, adapter, header views and menu items are all created in lifecycle callbacks, so most
 * fields are null until onCreate and onCreateView have run. Code after that point dereferences
 * them with !!.
 */
class IssuesFragment : BaseFragment(), UpdateLib {

    /**
     * Public so the companion callbacks can move it. It is set in onCreateView from
     * R.id.viewPager. onActivityCreated, doUpdateLib and both dialogs expect it to be set already.
     */
    var mPager: IssueViewPager? = null

    /**
     * Built in onCreate before any view exists. Its state can be restored from the saved bundle
     * before onCreateView attaches it to the pager.
     */
    private var mAdapter: IssuesFragmentAdapter? = null
    private var mLoginPreferences: LoginPreferences? = null
    private var mSearchView: SearchView? = null
    private var mSearchMenuItem: MenuItem? = null
    private var mLogoutMenuItem: MenuItem? = null
    /**
     * Copied from the service's app config in onCreateView. onPrepareOptionsMenu shows the logout
     * item only when this is true and mLogoutType equals 1; without a config both keep their
     * defaults and logout stays hidden.
     */
    private var mLogoutEnabled: Boolean = false
    private var mLogoutType: Int = 0
    private var mSettingsMenuItem: MenuItem? = null
    /**
     * Read from R.bool.brand_enable_image_launch in onCreate. When true, the category list omits
     * the three fixed pages, the dialog index is shifted by three, and the brand picker and the
     * saved category_pref are used.
     */
    private var mViewCategoryDialog: Boolean = false
    /**
     * Created only in onCreateView, and only when no category has been saved yet, so it stays null
     * otherwise; updateCategoryOnLib therefore checks it before use.
     */
    private var fullScreenFrag: FullScreenBrandImageOnLibrary? = null

    /**
     * Jumps the pager to position without animation and copies that page's adapter title into the
     * header. skipCategoryOnLib calls it with the stored category_pref index, and
     * updateCategoryOnLib hands this fragment to the brand picker as its callback.
     */
    override fun doUpdateLib(position: Int) {
        mPager!!.setCurrentItem(position, false)
        setCategoryTitle(mAdapter!!.getPageTitle(position))
    }
    /**
     * Latest categories result, set by onCategoriesLoaded.
     */
    var categories: Categories? = null
    /**
     * Rows shown by categoryAlert. It is rebuilt by initCategoryList and passed to the brand
     * picker.
     */
    var categoryList: ArrayList<String>? = null
    /**
     * From R.bool.enable_category_section. It picks the custom header instead of the tab strip,
     * and lets onCategoriesLoaded prefer AlvaVexActivity.pagerItemLastPos.
     */
    private var showNewCategory: Boolean = false
    /**
     * From R.bool.app_enable_language. When true, onCreateView takes the header views from the
     * combined category/language layout, and setCategoryTitle skips its width-based layout.
     */
    private var enableLanguageSection: Boolean = false
    var categoryTxt: Button? = null
    var categoryTypeTxt: TextView? = null
    var languageTxt: TextView? = null
    var languages: Languages? = null
    var languageList: ArrayList<String>? = null
    var languageBt: Button? = null
    /**
     * Page index read from the saved bundle in onCreate. It is used only for the first header
     * title in onCreateView.
     */
    var pagerPos = 0;

    /**
     * Builds the language picker rows. With a fetched result it takes each language name in server
     * order and appends the all-languages label. It then replaces the saved list in
     * SharedPrefManager with those names. With null it reloads the list saved earlier, and stays
     * empty if nothing was stored or the stored list is empty. This lets the picker show rows
     * before the request returns.
     */
    private fun initLanguageList(allLanguages: Languages?) {
        languageList = ArrayList()
        if(allLanguages != null){
            for (eachLanguage in allLanguages.languages!!){
                languageList?.add(eachLanguage.name.toString())
            }
            languageList?.add(resources.getString(R.string.all_languages))
            // A LinkedHashSet keeps first-seen order and drops repeats. For example, the names en,
            // fr, en plus the all-languages label are stored as en, fr and that label, in this
            // order.
            val languageListSet: MutableSet<String> = LinkedHashSet()
            for (eachLanguageName in languageList!!){
                languageListSet.add(eachLanguageName)
            }
            // The stored list is cleared first and then written from this result alone.
            SharedPrefManager.getInstance(activity?.applicationContext!!).clearLanguageList()
            activity?.applicationContext?.let {
                SharedPrefManager.getInstance(it).saveLanguageList(languageListSet)
            }
        }
        else{
            languageList = ArrayList()
            // Reads the stored names back. A null or empty stored list leaves languageList empty.
            if(SharedPrefManager.getInstance(activity?.applicationContext!!).languageList != null && SharedPrefManager.getInstance(activity?.applicationContext!!).languageList?.isNotEmpty()!!){
                for ( eachLanguageName in SharedPrefManager.getInstance(activity?.applicationContext!!).languageList!!){
                    languageList?.add(eachLanguageName)
                }
            }
        }
    }

    /**
     * Shows a bottom-anchored dialog that lists languageList, reusing the dialog_categories layout
     * also used by categoryAlert. Picking a row sets the header text and saves it as the language
     * title. If languages have loaded, it also updates the stored issue-id filter for that
     * language, then posts RefreshBaseAdapterEvent and closes the dialog.
     */
    private fun languageAlert() {
        val categoryDialog: AlertDialog?
        val categoryDialogBuilder: AlertDialog.Builder = AlertDialog.Builder(this.activity, R.style.DialogSlideAnim)
        categoryDialog = categoryDialogBuilder.create()
        val categoryDialogViewFactory = LayoutInflater.from(this.activity)
        val categoryDialogView = categoryDialogViewFactory.inflate(R.layout.dialog_categories, null)
        categoryDialog.setView(categoryDialogView)
        categoryDialog.setTitle(null)
        categoryDialog.setMessage(null)
        val categoryDialogList = categoryDialogView.findViewById<ListView>(R.id.dialog_list_category)
        val mLinearCancelButton2 = categoryDialogView.findViewById<TextView>(R.id.dialog_button_cancel)
        mLinearCancelButton2.setTextColor(ContextCompat.getColor(activity!!, R.color.brand_text_color))
        mLinearCancelButton2.setOnClickListener {
            dismissLanguageDialog(categoryDialog, it)
        }
        // While languageList is still null, the ListView gets a null adapter and shows no rows.
        var categoryListStringAdapter: ArrayAdapter<String>? = null
        if (languageList != null) {
            categoryListStringAdapter = ArrayAdapter(activity!!, R.layout.custom_simple_list_item_1, languageList!!)
        }
        categoryDialogList.adapter = categoryListStringAdapter
        val dividerColor = ContextCompat.getColor(activity!!, R.color.brand_text_color)
        categoryDialogList.setDivider(ColorDrawable(dividerColor))
        categoryDialogList.dividerHeight = 1
        categoryDialogList.onItemClickListener = AdapterView.OnItemClickListener { parent, _, pos, _ ->
            setLanguageTitle(parent.getItemAtPosition(pos).toString())
            activity?.applicationContext?.let { SharedPrefManager.getInstance(it).saveLanguageTitle(parent.getItemAtPosition(pos).toString()) }
            // If the languages request has not returned yet, only the title is saved and the
            // stored issue ids stay as they were. The refresh event below is still posted.
            if(languages != null){
                val issuwList: MutableSet<String> = LinkedHashSet()
                for (eachLanguage in languages?.languages!!){
                    // The all-languages check sits inside the loop, so it takes effect only when
                    // the loaded list has at least one language. It clears the stored ids and sets
                    // the empty flag to false.
                    if(SharedPrefManager.getInstance(activity?.applicationContext!!).languageTitle == resources.getString(R.string.all_languages)){
                        SharedPrefManager.getInstance(activity?.applicationContext!!).clearLanguageIssues()
                        activity?.applicationContext?.let { SharedPrefManager.getInstance(it).saveLanguageEmpty(false) }
                        break
                    }
                    // The first language whose name equals the picked text decides the result.
                    // Non-empty issue_ids are stored as strings with the empty flag false. Null or
                    // empty issue_ids clear the stored ids and set the empty flag true. If no name
                    // matches, the stored ids are left unchanged.
                    if(eachLanguage.name == parent.getItemAtPosition(pos).toString()){
                        if(eachLanguage.issue_ids != null && eachLanguage.issue_ids!!.isNotEmpty()){
                            for (eachIssue in eachLanguage.issue_ids!!){
                                issuwList.add(eachIssue.toString())
                            }
                            SharedPrefManager.getInstance(activity?.applicationContext!!).clearLanguageIssues()
                            activity?.applicationContext?.let {
                                SharedPrefManager.getInstance(it).saveLanguageIssues(issuwList)
                            }
                            activity?.applicationContext?.let { SharedPrefManager.getInstance(it).saveLanguageEmpty(false) }
                            break
                        }
                        else{
                            SharedPrefManager.getInstance(activity?.applicationContext!!).clearLanguageIssues()
                            activity?.applicationContext?.let { SharedPrefManager.getInstance(it).saveLanguageEmpty(true) }
                            break
                        }
                    }
                }
            }
            // Posted on every pick, after the preferences above have been written, whichever
            // branch ran.
            EventBus.getDefault().post(RefreshBaseAdapterEvent(true))
            categoryDialog.dismiss()
        }
        val window = categoryDialog.window
        // Anchored to the bottom with a transparent window background, so only the inflated layout
        // is visible. setCancelable(true) lets the back key close it.
        window?.setGravity(Gravity.BOTTOM)
        categoryDialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        categoryDialog.setCancelable(true)
        categoryDialog.show()
    }

    /**
     * languageTxt is looked up only when the language section is enabled; otherwise this does
     * nothing.
     */
    private fun setLanguageTitle(languageTitle: String?) {
        if (languageTxt != null) {
            languageTxt!!.text = languageTitle
        }
    }

    /**
     * Passes categoryList under CategoriesData and shows the brand picker over the activity. It is
     * called from onCreateView right after fullScreenFrag is created, when categoryList may still
     * be null. updateCategoryOnLib later pushes the loaded names to the picker.
     */
    private fun showCategoryOnLib() {
        if (mViewCategoryDialog) {
            val categoryBundle = Bundle()
            categoryBundle.putStringArrayList("CategoriesData", categoryList)
            fullScreenFrag!!.arguments = categoryBundle
            fullScreenFrag!!.show(activity!!.supportFragmentManager, "FullScreenBrandImageOnLibrary")
        }
    }

    /**
     * Runs after categories load and jumps to the page index saved in brand_selected_pref, or to
     * page 0 when nothing was saved. Values written by categoryAlert already include the offset of
     * three.
     */
    private fun skipCategoryOnLib() {
        if (mViewCategoryDialog) {
            val sharedPreferences = activity!!.getSharedPreferences("brand_selected_pref", Context.MODE_PRIVATE)
            if (sharedPreferences != null) {
                doUpdateLib(sharedPreferences.getInt("category_pref", 0))
            }
        }
    }

    /**
     * Hands the loaded names to the brand picker, with this fragment as its UpdateLib callback.
     * Nothing happens when the picker was never created.
     */
    private fun updateCategoryOnLib() {
        if (mViewCategoryDialog) {
            if (fullScreenFrag != null)
                fullScreenFrag!!.updateCategories(categoryList, this)
        }
    }


    /**
     * Uses the same bottom dialog as languageAlert, but lists categoryList. A tap moves the pager
     * to the matching page without animation, sets the header title and closes the dialog.
     */
    fun categoryAlert() {
        val categoryDialog: AlertDialog?
        val categoryDialogBuilder: AlertDialog.Builder = AlertDialog.Builder(this.activity, R.style.DialogSlideAnim)
        categoryDialog = categoryDialogBuilder.create()
        val categoryDialogViewFactory = LayoutInflater.from(this.activity)
        val categoryDialogView = categoryDialogViewFactory.inflate(R.layout.dialog_categories, null)
        categoryDialog.setView(categoryDialogView)
        categoryDialog.setTitle(null)
        categoryDialog.setMessage(null)
        val categoryDialogList = categoryDialogView.findViewById<ListView>(R.id.dialog_list_category)
        val mLinearCancelButton2 = categoryDialogView.findViewById<TextView>(R.id.dialog_button_cancel)
        mLinearCancelButton2.setTextColor(ContextCompat.getColor(activity!!, R.color.brand_text_color))
        mLinearCancelButton2.setOnClickListener {

            dismissCategoryDialog(categoryDialog, it)
        }
        var categoryListStringAdapter: ArrayAdapter<String>? = null
        if (categoryList != null) {
            categoryListStringAdapter = ArrayAdapter(activity!!, R.layout.custom_simple_list_item_1, categoryList!!)
        }
        categoryDialogList.adapter = categoryListStringAdapter
        val dividerColor = ContextCompat.getColor(activity!!, R.color.brand_text_color)
        categoryDialogList.setDivider(ColorDrawable(dividerColor))
        categoryDialogList.dividerHeight = 1
        categoryDialogList.onItemClickListener = AdapterView.OnItemClickListener { _, _, pos, _ ->
            if (mViewCategoryDialog) {
                // The list leaves out the three fixed issue pages, so the pager index is shifted by three
                mPager!!.setCurrentItem(pos + 3, false)
                // The shifted index is also saved as category_pref, which onCreateView and
                // skipCategoryOnLib read back. For example, the first category row (pos 0) moves
                // the pager to page 3 and stores 3.
                setCategoryTitle(mAdapter!!.getPageTitle(pos + 3))
                val sharedPreferences = activity?.getSharedPreferences("brand_selected_pref", Context.MODE_PRIVATE)
                val editor = sharedPreferences?.edit()
                editor?.putInt("category_pref", pos + 3)
                editor?.apply()
            } else {
                // Without the brand picker, the list starts with the three fixed titles, so the
                // row index equals the pager index.
                mPager!!.setCurrentItem(pos, false)
                setCategoryTitle(mAdapter!!.getPageTitle(pos))
            }
            categoryDialog.dismiss()
        }
        val window = categoryDialog.window
        window?.setGravity(Gravity.BOTTOM)
        categoryDialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        categoryDialog.setCancelable(true)
        categoryDialog.show()
    }


    /**
     * Runs for each local product. If the fragment tagged with the now-reading title shows that
     * product's directory, it posts a stop AudioPlaylistEvent first. It then asks IssueManager to
     * delete the issue and removes the saved search data. It is called only from logout, and only
     * with a non-empty list.
     */
    fun deleteAllAccessedIssues(alvaVexProductsList: List<ProductInfo>) {
        for (alvaVexProduct in alvaVexProductsList) {
            val contentFragmentObject = fragmentManager!!.findFragmentByTag(resources.getString(R.string.nowreading_title)) as ContentFragment
            if (
                    !contentFragmentObject.isRemoving &&
                    contentFragmentObject.mibIssue != null &&
                    alvaVexProduct.issueDirectory != null &&
                    alvaVexProduct.issueDirectory == contentFragmentObject.mibIssue!!.mibPath
            ) {
                // Stops audio only when the open issue's mibPath equals the product's
                // issueDirectory; other products delete without touching playback.
                val audioPlaylistEvent = AudioPlaylistEvent()
                audioPlaylistEvent.mAction = "stop"
                EventBus.getDefault().post(audioPlaylistEvent)
            }

            if (!WhiteLabelActivity().demoAvailabe)
                fragmentManager!!.beginTransaction().remove(fragmentManager!!.findFragmentByTag(resources.getString(R.string.nowreading_title))!!).commit()
            IssueManager.getInstance()!!.deleteIssue(alvaVexProduct)
            // The saved search key is removed on the first product that finds it; later iterations
            // find it already gone.
            if (mSharedPreferences!!.contains(PREFS_PAN_AMERICANO_SEARCHED_DATA)) {
                mEditor!!.remove(PREFS_PAN_AMERICANO_SEARCHED_DATA)
                mEditor!!.commit()
            }
        }
    }

    /**
     * Rebuilds categoryList from scratch. Without the brand picker it starts with the all, my and
     * downloaded titles, matching the first three pager pages; category names follow in server
     * order. For example, two categories give five rows without the picker and two rows with it. A
     * null argument leaves only the fixed titles.
     */
    fun initCategoryList(allCategory: Categories?) {
        categoryList = ArrayList()
        if (!mViewCategoryDialog) {
            categoryList?.add(getString(R.string.all_issues_title))
            categoryList?.add(getString(R.string.my_issues_title))
            categoryList?.add(getString(R.string.downloaded_issues_title))
        }
        if (allCategory != null) {
            for (eachCategory in allCategory.categories!!) {
                categoryList?.add(eachCategory.name.toString())
            }
        }
    }

    /**
     * Runs after onCreateView, so mPager is already set. Each selected page is written to the
     * shared pagerPosition, which onCategoriesLoaded uses to restore the page. Pull-to-refresh
     * stays off while a swipe is dragging or settling, and comes back on when the pager is idle.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        mPager!!.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

            override fun onPageSelected(position: Int) {
                pagerPosition = position
            }

            override fun onPageScrollStateChanged(state: Int) {
                showPullToRefresh(state == ViewPager.SCROLL_STATE_IDLE)
            }
        })
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Runs ElMorroMigrator on the service's storage path at every attach, but only when a
        // fulfillment service instance already exists.
        FulfillmentService.getService()?.let { ElMorroMigrator(context, it.getStoragePath()!!).migrate() }
    }

    /**
     * Reads the brand flags and builds the adapter. The adapter gets false only when the brand
     * picker is enabled and there is no network connection; it gets true otherwise. Saved adapter
     * state and the saved pager position are restored when the bundle holds them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        mViewCategoryDialog = resources.getBoolean(R.bool.brand_enable_image_launch)

        if (mViewCategoryDialog && !MIBUtils.haveNetworkConnection(context)) {
            mAdapter = IssuesFragmentAdapter(activity!!, childFragmentManager, false)
        } else {
            mAdapter = IssuesFragmentAdapter(activity!!, childFragmentManager, true)
        }
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(ADAPTER_STATE_KEY)) {
                mAdapter!!.restoreState(savedInstanceState.getParcelable(ADAPTER_STATE_KEY), null)
            }
        }

        showNewCategory = resources.getBoolean(R.bool.enable_category_section)
        enableLanguageSection = resources.getBoolean(R.bool.app_enable_language)
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(SaveViewPagerPosition)) {
                pagerPos = savedInstanceState.getInt(SaveViewPagerPosition, 0)
            }
        }
    }

    /**
     * Inflates the layout and chooses the header. With the category section off, it shows the tab
     * strip with paging on. With it on, it shows a custom header with a category button,
     * optionally a language button, and paging off. It then subscribes to the categories and
     * languages streams, reads the logout settings and registers on EventBus.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        changeActionBar(R.string.issues_title)
        mLoginPreferences = LoginPreferences(activity!!.applicationContext)
        // The search preferences live in companion fields, so deleteAllAccessedIssues can clear
        // them.
        mSharedPreferences = activity!!.getSharedPreferences(PREFS_PAN_AMERICANO_SEARCH_FILE, Context.MODE_PRIVATE)
        mEditor = mSharedPreferences!!.edit()
        if (savedInstanceState != null) {
            // Restored into the companion field that onPrepareOptionsMenu uses to reopen the
            // search view with this text.
            mSearchedstring = savedInstanceState.getString(SEARCH_STRING_STATE_KEY)
        }
        val params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        val rootView = inflater.inflate(R.layout.issues_view, container, false)
        mPager = rootView.findViewById<IssueViewPager>(R.id.viewPager)
        if (mViewCategoryDialog) {
            val sharedPreferences = activity!!.getSharedPreferences("brand_selected_pref", Context.MODE_PRIVATE)
            // The brand picker opens only while category_pref is 0, meaning no category has been
            // saved. Once one is saved, skipCategoryOnLib jumps there after categories load.
            if (sharedPreferences.getInt("category_pref", 0) == 0) {
                fullScreenFrag = FullScreenBrandImageOnLibrary()
                showCategoryOnLib()
            }
        }
        mPager!!.setAdapter(mAdapter)
        val strip = rootView.findViewById<PagerTabStrip>(R.id.tab_strip)
        strip.setTabIndicatorColorResource(R.color.brand_color)
        rootView.findViewById<TabLayout>(R.id.sliding_tabs).visibility = View.GONE
        val customTitle = rootView.findViewById<RelativeLayout>(R.id.custom_title)
        categoryTxt = rootView.findViewById<Button>(R.id.categories_txt)
        categoryTypeTxt = rootView.findViewById<TextView>(R.id.category_type_txt)

        val categoryLanguageLayout = rootView.findViewById<RelativeLayout>(R.id.category_language_layout)
        // With the language section on, the views of the combined category/language layout replace
        // the ones found just above, so later header code writes into that layout.
        if(enableLanguageSection){
            categoryTxt = rootView.findViewById<Button>(R.id.categories_bt)
            categoryTypeTxt = rootView.findViewById<TextView>(R.id.category)
            languageBt = rootView.findViewById<Button>(R.id.languages_bt)
            languageTxt = rootView.findViewById<TextView>(R.id.languageTxt)
        }
        if (!showNewCategory) {
            mPager!!.setPagingEnabled(true)
            strip.visibility = View.VISIBLE
            customTitle.visibility = View.GONE
        } else {
            (mPager!!.layoutParams as ViewGroup.MarginLayoutParams).topMargin = 0
            mPager!!.setPagingEnabled(false)
            strip.visibility = View.GONE
            customTitle.visibility = View.VISIBLE
            categoryLanguageLayout.visibility = View.GONE
            setCategoryTitle(mAdapter!!.getPageTitle(pagerPos))
            // Until categories arrive, the dialog lists only the three fixed titles, or nothing
            // when the brand picker is enabled.
            initCategoryList(null)
            categoryTxt!!.setOnClickListener { openCategoryDialog(this, it) }
            // Places the pager below the custom title. RelativeLayout keeps one anchor per rule,
            // so the second BELOW rule added in the language branch replaces this one.
            params.addRule(RelativeLayout.BELOW, R.id.custom_title)
            mPager?.layoutParams = params
            if (enableLanguageSection){
                customTitle.visibility = View.GONE
                categoryLanguageLayout.visibility = View.VISIBLE
                params.addRule(RelativeLayout.BELOW, R.id.category_language_layout)
                mPager?.layoutParams = params
                val languageSelected = activity?.applicationContext?.let { SharedPrefManager.getInstance(it).languageTitle }
                // With no saved title, the default language label is shown and stored. Otherwise
                // the saved title is shown and written back unchanged.
                if (languageSelected == null) {
                    setLanguageTitle(resources.getString(R.string.default_language))
                    activity?.applicationContext?.let { SharedPrefManager.getInstance(it).saveLanguageTitle(resources.getString(R.string.default_language)) }
                }
                else{
                    setLanguageTitle(SharedPrefManager.getInstance(activity?.applicationContext!!).languageTitle)
                    activity?.applicationContext?.let {
                        SharedPrefManager.getInstance(
                            it
                        ).saveLanguageTitle(SharedPrefManager.getInstance(activity?.applicationContext!!).languageTitle)
                    }
                }
                // Loads the names saved by an earlier run, so the language picker has rows before
                // the request returns.
                initLanguageList(null)
                languageBt?.setOnClickListener { openLanguageDialog(this, it) }
            }
        }

        if (activity != null && isAdded) {
            val service = FulfillmentService.getService()
            if (service != null) {
                if (resources.getBoolean(R.bool.app_enable_language)){
                    // Languages are requested only when the language flag is on. Results are
                    // applied through the companion callback only while the fragment is still
                    // added, and errors are only logged.
                    service.languages
                        .compose(RxUtils.applySchedulers())
                        .subscribe({ if (isAdded) onLanguagesLoaded(this, it)}, {onLanguagesError(it)})
                }
                // Categories are requested whenever a service exists. The loaded callback also
                // makes rootView visible and restores the page.
                service.categories
                        .compose(RxUtils.applySchedulers())
                        .subscribe({ if (isAdded) onCategoriesLoaded(this, rootView, it) }, {onCategoriesError(it)})
                if (service.mAppConfig != null) {
                    mLogoutEnabled = service.mAppConfig!!.isLogoutEnabled
                    mLogoutType = service.mAppConfig!!.logoutType
                }

            }
        }
        // Guarded so that building the view again does not register twice; unregistering happens
        // only in onDestroy.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        return rootView
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    /**
     * Opens the issue preview dialog for the event's product. The sticky event is removed first,
     * so it is handled once, whether it arrives from the bus or from onViewCreated. With
     * mOnlyThisProduct the focused-only filter is used. Otherwise the filter follows the current
     * page: all issues, entitled issues, or the category fragment's constraint. Any other page
     * falls back to entitled. An event without a product is dropped.
     */
    fun onEventMainThread(event: IssuePreviewEvent) {
        EventBus.getDefault().removeStickyEvent(event)
        if (event.mProduct != null) {
            var fragment: DialogFragment? = null
            if (!event.mOnlyThisProduct) {
                val item: Fragment = mAdapter!!.getItem(mPager!!.currentItem)

                fragment = IssuePreviewFragment.newInstance(IssuePreviewAdapter.FILTER_ENTITLED, event.mProduct!!.id, event.mProduct!!.type)

                if (AllIssueFragment::class.java!!.isInstance(item)) {
                    fragment = IssuePreviewFragment.newInstance(IssuePreviewAdapter.FILTER_ALL, event.mProduct!!.id, event.mProduct!!.type)
                }
                else if (EntitlementsFragment::class.java!!.isInstance(item)) {
                    fragment = IssuePreviewFragment.newInstance(IssuePreviewAdapter.FILTER_ENTITLED, event.mProduct!!.id, event.mProduct!!.type)
                }
                else if (item is CategoryFragment) {
                    fragment = IssuePreviewFragment.newInstance((item as CategoryFragment).getConstraint()!!, event.mProduct!!.id, event.mProduct!!.type)
                }
            } else {
                fragment = IssuePreviewFragment.newInstance(IssuePreviewAdapter.FILTER_ONLY_FOCUSED, event.mProduct!!.id, event.mProduct!!.type)
            }
            if (fragment != null) {
                fragment!!.show(childFragmentManager, "preview")
            }
        }
    }

    /**
     * Logout, restore and manage-subscriptions consume the tap; all other items go to the
     * superclass. When app_enable_initial_page is off, logout does nothing beyond consuming the
     * tap. When it is on, logout deletes every local issue, removes the session token and key, and
     * shows the login dialog if it is not already shown.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == R.id.logout_user) {
            if (resources.getBoolean(R.bool.app_enable_initial_page)) {
                var alvaVexProductsList: ArrayList<ProductInfo>? = null
                if (IssueManager.getInstance()?.getLocalProducts() != null) {
                    // Copied into a new list, so deletion iterates over a fixed snapshot of the
                    // local products.
                    alvaVexProductsList = ArrayList(IssueManager.getInstance()!!.getLocalProducts()!!)
                }
                if (alvaVexProductsList != null && alvaVexProductsList.size > 0) {
                    deleteAllAccessedIssues(alvaVexProductsList)
                }
                mLoginPreferences!!.removeSessionTokenKey()
                mLoginPreferences!!.removeSessionToken()

                val mpldi = AlvaVexLoginDialogInterface()

                if (!AlvaVexLoginDialogInterface.checkDialogExists(activity?.supportFragmentManager)) {

                    val dialogArgs = Bundle()
                    dialogArgs.putString("alvavex_login_url", null)
                    mpldi.arguments = dialogArgs
                    val transaction = activity?.supportFragmentManager
                    if (transaction != null) {
                        mpldi.show(transaction, "alvavex_login_dialog")
                    }
                }


            }
            return true
        } else if (id == R.id.restore) {
            IssueManager.getInstance()?.restorePurchases()
            return true
        } else if (id == R.id.manage_subscriptions) {
            // Opens the subscription page through ACTION_VIEW, usually in the browser or the store
            // app.
            val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(IssuesFragment.PLAY_STORE_SUBSCRIPTION_URL))
            startActivity(browserIntent)
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Every text change and every submit re-filters products through IssueManager. A submit also
     * clears focus from the search field.
     */
    private val mOnQueryTextListener = object : SearchView.OnQueryTextListener {
        override fun onQueryTextSubmit(query: String): Boolean {
            IssueManager.getInstance()!!.filterProducts(query)
            if (mSearchView != null) {
                mSearchView!!.clearFocus()
            }
            return true
        }

        override fun onQueryTextChange(newText: String): Boolean {
            IssueManager.getInstance()!!.filterProducts(newText)
            return true
        }
    }

    /**
     * Both callbacks return true, which lets the search action view expand and collapse.
     */
    private val mOnActionExpandListener = object : MenuItem.OnActionExpandListener {
        override fun onMenuItemActionExpand(item: MenuItem): Boolean {
            return true
        }

        override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
            return true
        }
    }

    /**
     * Search is shown only when the brand enables it and a connection is available, and it reopens
     * with the text saved in mSearchedstring. Logout is shown only when the app config enables it
     * with type 1. Settings is shown only for the google flavor with show_store_menu. The reader
     * actions listed below are always hidden on this screen.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        mSearchMenuItem = menu.findItem(R.id.search)
        mLogoutMenuItem = menu.findItem(R.id.logout_user)
        mSettingsMenuItem = menu.findItem(R.id.app_settings)

        val playListMenuItem = menu.findItem(R.id.playlistActionItem)
        val shareMenuItem = menu.findItem(R.id.shareActionItem)
        val tocMenuItem = menu.findItem(R.id.tocActionItem)
        val refreshMenuItem = menu.findItem(R.id.refresh)
        val bookMarksMenuItem = menu.findItem(R.id.bookmarksActionItem)
        val logoutMenuItem = menu.findItem(R.id.logoutActionItem)

        val searchMenuItem = menu.findItem(R.id.searchActionItem)
        if (mSearchMenuItem != null) {
            if (resources.getBoolean(R.bool.brand_search_enabled)) {
                if (NetworkUtils.isConnectionAvailable(activity!!)) {
                    mSearchView = mSearchMenuItem!!.getActionView() as SearchView
                    mSearchMenuItem!!.setOnActionExpandListener(mOnActionExpandListener)
                    mSearchView!!.setOnQueryTextListener(mOnQueryTextListener)
                    mSearchView!!.setQueryHint(resources.getText(R.string.issues_search_hint))

                    // A null or empty saved query leaves the search view collapsed.
                    if (mSearchedstring != null) {
                        if (mSearchedstring!!.length != 0) {
                            mSearchMenuItem!!.expandActionView()
                            // Passing true submits the query, so the listener runs filterProducts
                            // again with the restored text.
                            mSearchView!!.setQuery(mSearchedstring, true)
                            mSearchView!!.clearFocus()
                        }
                    }
                    mSearchMenuItem!!.isVisible = true
                    mSearchMenuItem!!.isEnabled = true

                } else {
                    mSearchMenuItem!!.isVisible = false
                    mSearchMenuItem!!.isEnabled = false

                }
            } else {
                mSearchMenuItem!!.isVisible = false
                mSearchMenuItem!!.isEnabled = false
            }
        }

        if (mLogoutMenuItem != null) {
            if (mLogoutEnabled && mLogoutType == 1) {
                mLogoutMenuItem!!.isVisible = true
            } else {
                mLogoutMenuItem!!.isVisible = false
            }
        }

        if (mSettingsMenuItem != null) {
            mSettingsMenuItem!!.isVisible = BuildConfig.FLAVOR == "google" && activity != null && activity!!.resources != null && activity!!.resources.getBoolean(R.bool.show_store_menu)
        }

        searchMenuItem?.isVisible = false
        shareMenuItem?.isVisible = false
        tocMenuItem?.isVisible = false
        playListMenuItem?.isVisible = false
        bookMarksMenuItem?.isVisible = false
        refreshMenuItem?.isVisible = false
        logoutMenuItem?.isVisible = false
    }

    /**
     * Turns pull-to-refresh back on and reloads the products. It does a plain update when neither
     * OAuth nor OpenID is enabled, and a role-scoped update when ManageOAuth reports a role.
     * Otherwise it falls back to a plain update.
     */
    override fun onResume() {
        super.onResume()
        showPullToRefresh(true)
        if(!activity?.resources!!.getBoolean(R.bool.app_enable_oauth) && !activity?.resources!!.getBoolean(R.bool.app_enable_open_id)){
            IssueManager.getInstance()!!.updateProductList(true)
        }
        else{
            if(ManageOAuth.getInstance(activity?.applicationContext).oAuthUserRole() != null){
                IssueManager.getInstance()!!.updateProductListWithRole(ManageOAuth.getInstance(activity?.applicationContext).oAuthUserRole(), null, null)
            }
            else{
                IssueManager.getInstance()!!.updateProductList(true)
            }
        }
    }

    override fun onPause() {
        super.onPause()
    }

    /**
     * Saves the adapter state, the current page and the search text. The text is also kept in the
     * companion field, so a rebuilt menu can restore it even without this bundle.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable(ADAPTER_STATE_KEY, mAdapter!!.saveState())
        outState.putInt(SaveViewPagerPosition, mPager!!.currentItem)
        if (mSearchView != null) {
            mSearchedstring = mSearchView!!.getQuery().toString()
            if (mSearchedstring != null) {
                outState.putString(SEARCH_STRING_STATE_KEY, mSearchedstring)
            }
        }
    }

    /**
     * The last page is remembered only while the AlvaVex activity is active; otherwise it resets
     * to 0 so the next load starts on the first page.
     */
    override fun onStop() {
        super.onStop()
        if (AlvaVexActivity.isMagActivityActive()) {
            AlvaVexActivity.pagerItemLastPos = mPager!!.currentItem
        } else {
            AlvaVexActivity.pagerItemLastPos = 0
        }
    }

    /**
     * The getter is renamed for the JVM, because its default name would clash with the
     * isSearchOpen() function below.
     */
    val isSearchOpen: Boolean @JvmName("searchOpenValue") get() = isSearchOpen()

    /**
     * True only while the search action view is expanded. It is false before the menu has been
     * prepared.
     */
    fun isSearchOpen(): Boolean {
        return if (mSearchMenuItem != null) {
            mSearchMenuItem!!.isActionViewExpanded()
        } else false
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Handles a sticky preview event that was posted before this fragment's view existed.
        val event = EventBus.getDefault().getStickyEvent(IssuePreviewEvent::class.java)
        if (event != null) {
            onEventMainThread(event)
        }
    }

    /**
     * Casts the host to AlvaVexActivity, so this fragment must be hosted by one.
     */
    override fun showPullToRefresh(show: Boolean) {
        (activity as AlvaVexActivity).enablePullTORefresh(show)
    }

    /**
     * On phones in portrait without the language section, the title is applied after the next
     * layout pass, so categoryTxt.width is known. Titles of 20 or more characters are left-aligned
     * and pushed past the button plus 90 px; shorter titles are centered with no margin. For
     * example, a 120 px wide button gives leftMargin 210. In every other case the text is set at
     * once.
     */
    fun setCategoryTitle(title: CharSequence?) {
        val isTablet = MIBUtils.isTablet(context)
        if (resources.configuration.orientation != Configuration.ORIENTATION_LANDSCAPE && !isTablet && !enableLanguageSection) {
            categoryTxt!!.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    // The listener removes itself at once, so the adjustment runs for a single
                    // layout pass.
                    categoryTxt!!.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    if (title!!.length >= 20) {
                        categoryTypeTxt!!.gravity = Gravity.LEFT
                        val parms = categoryTypeTxt!!.layoutParams as RelativeLayout.LayoutParams
                        parms.leftMargin = categoryTxt!!.width + 90
                        categoryTypeTxt!!.layoutParams = parms
                    } else {
                        categoryTypeTxt!!.gravity = Gravity.CENTER
                        val parms = categoryTypeTxt!!.layoutParams as RelativeLayout.LayoutParams
                        parms.leftMargin = 0
                        categoryTypeTxt!!.layoutParams = parms
                    }
                    categoryTypeTxt!!.text = title
                }
            })
        } else {
            categoryTypeTxt!!.text = title
        }
    }

    /**
     * Resets the filters when event.update is true. With the category section enabled, the pager
     * returns to page 0 with its title. With languages enabled and loaded, the default language
     * label is shown and saved, and that language's issue ids are stored, or the empty flag is set
     * when it has none. If no language is named like the default label, the stored ids stay
     * unchanged.
     */
    fun onEventMainThread(event: UpdateCategoryLanguageEvent) {
        if(event.update){
            if(resources.getBoolean(R.bool.enable_category_section)){
                if(mPager != null){
                    mPager?.setCurrentItem(0, false)
                    if(mAdapter != null){
                        setCategoryTitle(mAdapter?.getPageTitle(0))
                    }
                }
            }
            if(resources.getBoolean(R.bool.app_enable_language)){
                if(languages != null){
                    setLanguageTitle(resources.getString(R.string.default_language))
                    activity?.applicationContext?.let { SharedPrefManager.getInstance(it).saveLanguageTitle(resources.getString(R.string.default_language)) }
                    val languageIssuesList: MutableSet<String> = LinkedHashSet()
                    for (eachLanguage in languages?.languages!!){
                        if(eachLanguage.name == SharedPrefManager.getInstance(activity?.applicationContext!!).languageTitle){
                            if(eachLanguage.issue_ids != null && eachLanguage.issue_ids!!.isNotEmpty()){
                                for (eachIssue in eachLanguage.issue_ids!!){
                                    languageIssuesList.add(eachIssue.toString())
                                }
                                SharedPrefManager.getInstance(activity?.applicationContext!!).clearLanguageIssues()
                                activity?.applicationContext?.let {
                                    SharedPrefManager.getInstance(it).saveLanguageIssues(languageIssuesList)
                                }
                                activity?.applicationContext?.let { SharedPrefManager.getInstance(it).saveLanguageEmpty(false) }
                                break
                            }
                            else{
                                SharedPrefManager.getInstance(activity?.applicationContext!!).clearLanguageIssues()
                                activity?.applicationContext?.let { SharedPrefManager.getInstance(it).saveLanguageEmpty(true) }
                                break
                            }
                        }
                    }
                }
            }
        }
    }


    companion object {
        private val LOG_TAG = "IssuesFragment"

        private val ADAPTER_STATE_KEY = "adapter-state"
        private val SEARCH_STRING_STATE_KEY = "search-string-state"
        private val PREFS_PAN_AMERICANO_SEARCH_FILE = "search_file"
        private val PREFS_PAN_AMERICANO_SEARCHED_DATA = "searched_data"
        /**
         * Shared by all instances. Set in onCreateView and used by deleteAllAccessedIssues to
         * remove the saved search data.
         */
        private var mSharedPreferences: SharedPreferences? = null
        private var mEditor: SharedPreferences.Editor? = null
        /**
         * Search text that survives view rebuilds. It is written in onSaveInstanceState and
         * onCreateView and read in onPrepareOptionsMenu.
         */
        internal var mSearchedstring: String? = null
        /**
         * Last selected page, shared across instances. The page listener writes it and
         * onCategoriesLoaded reads it.
         */
        var pagerPosition = 0
        private val SaveViewPagerPosition = "pager_position"
        private val PLAY_STORE_SUBSCRIPTION_URL = "https://play.google.com/store/account/subscriptions"
        /**
         * Opens the category dialog of the given fragment when the header button is clicked.
         */
        fun openCategoryDialog(issuesFragment: IssuesFragment, view: View) {
            issuesFragment.categoryAlert()
        }

        /**
         * Applies loaded categories: the adapter gets its pages, categoryList is rebuilt, and the
         * brand picker is updated. When the picker is enabled, the pager jumps to the saved
         * category. The root view is made visible if it was hidden, and then a remembered page may
         * be restored as described below.
         */
        fun onCategoriesLoaded(issuesFragment: IssuesFragment, rootView: View, result: Categories) {
            issuesFragment.mAdapter!!.setCategories(result)
            issuesFragment.categories = result
            issuesFragment.initCategoryList(result)
            issuesFragment.updateCategoryOnLib()
            issuesFragment.skipCategoryOnLib()
            if (rootView!!.visibility == View.GONE) {
                rootView.visibility = View.VISIBLE
            }
            // A saved position is restored only when it fits in the adapter, and page 0 is used
            // otherwise. For example, with 5 pages (count - 1 = 4), a saved position of 7 falls
            // back to page 0, while 3 is kept. AlvaVexActivity.pagerItemLastPos takes precedence
            // over pagerPosition, and only when the category section is shown.
            if (issuesFragment.showNewCategory && AlvaVexActivity.pagerItemLastPos > 0) {
                if (issuesFragment.mAdapter!!.count - 1 < AlvaVexActivity.pagerItemLastPos) {
                    issuesFragment.mPager!!.setCurrentItem(0, false)
                } else {
                    issuesFragment.mPager!!.setCurrentItem(AlvaVexActivity.pagerItemLastPos, false)
                }
                issuesFragment.setCategoryTitle(issuesFragment.mAdapter!!.getPageTitle(issuesFragment.mPager!!.currentItem))
            } else if (pagerPosition > 0) {
                if (issuesFragment.mAdapter!!.count - 1 < pagerPosition) {
                    issuesFragment.mPager!!.setCurrentItem(0, false)
                } else {
                    issuesFragment.mPager!!.setCurrentItem(pagerPosition, false)
                }
                issuesFragment.setCategoryTitle(issuesFragment.mAdapter!!.getPageTitle(issuesFragment.mPager!!.currentItem))
            } else if (pagerPosition > 0) {
                issuesFragment.mPager!!.setCurrentItem(pagerPosition, false)
                issuesFragment.setCategoryTitle(issuesFragment.mAdapter!!.getPageTitle(issuesFragment.mPager!!.currentItem))
            }
        }

        /**
         * Opens the language dialog of the given fragment when the language button is clicked.
         */
        fun openLanguageDialog(issuesFragment: IssuesFragment, view: View){
            issuesFragment.languageAlert()
        }

        /**
         * Stores the languages result, then re-applies the saved language title. The all-languages
         * label clears the stored ids with the empty flag false. A matching language stores its
         * issue ids, or sets the empty flag true when it has none. No match leaves the stored ids.
         * Finally the picker rows and the saved names are rebuilt. A null result only sets the
         * languages field.
         */
        fun onLanguagesLoaded(issuesFragment: IssuesFragment, allLanguages: Languages?) {
            issuesFragment.languages = allLanguages
            if(allLanguages != null){
                val issuesList: MutableSet<String> = LinkedHashSet()
                for (eachLanguage in allLanguages.languages!!){
                    if(SharedPrefManager.getInstance(issuesFragment.activity?.applicationContext!!).languageTitle == issuesFragment.resources.getString(R.string.all_languages)){
                        SharedPrefManager.getInstance(issuesFragment.activity?.applicationContext!!).clearLanguageIssues()
                        issuesFragment.activity?.applicationContext?.let { SharedPrefManager.getInstance(it).saveLanguageEmpty(false) }
                        break
                    }
                    if(eachLanguage.name == SharedPrefManager.getInstance(issuesFragment.activity?.applicationContext!!).languageTitle){
                        if(eachLanguage.issue_ids != null && eachLanguage.issue_ids!!.isNotEmpty()){
                            for (eachIssue in eachLanguage.issue_ids!!){
                                issuesList.add(eachIssue.toString())
                            }
                            SharedPrefManager.getInstance(issuesFragment.activity?.applicationContext!!).clearLanguageIssues()
                            issuesFragment.activity?.applicationContext?.let {
                                SharedPrefManager.getInstance(it).saveLanguageIssues(issuesList)
                            }
                            issuesFragment.activity?.applicationContext?.let { SharedPrefManager.getInstance(it).saveLanguageEmpty(false) }
                            break
                        }
                        else{
                            SharedPrefManager.getInstance(issuesFragment.activity?.applicationContext!!).clearLanguageIssues()
                            issuesFragment.activity?.applicationContext?.let { SharedPrefManager.getInstance(it).saveLanguageEmpty(true) }
                            break
                        }
                    }
                }
                issuesFragment.initLanguageList(allLanguages)
            }
        }

        /**
         * Failures are only logged; the picker keeps whatever list it already had.
         */
        fun onCategoriesError(throwable: Throwable) {
            LogUtils.e(LOG_TAG, "Unable to get categories", throwable)
        }

        fun onLanguagesError(throwable: Throwable) {
            LogUtils.e(LOG_TAG, "Unable to get languages", throwable)
        }

        /**
         * Closes the category dialog from its cancel button without changing the page.
         */
        fun dismissCategoryDialog(categoryDialog: AlertDialog, view: View){
            categoryDialog.dismiss()
        }

        /**
         * Closes the language dialog from its cancel button without changing the title or the
         * stored issue ids.
         */
        fun dismissLanguageDialog(languageDialog: AlertDialog, view: View){
            languageDialog.dismiss()
        }
    }
}
