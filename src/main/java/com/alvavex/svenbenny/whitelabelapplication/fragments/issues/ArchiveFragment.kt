/*
 * Lists downloaded issues with multi-select and deletes the checked ones after the user confirms
 * in a dialog. onCreateView chooses the list contents from one of three sources, based on resource
 * flags and login state, and opens the search preferences that the dialog later clears. The delete
 * menu item turns the checked positions into ProductInfo items and passes them to ArchiveDialog in
 * its arguments bundle. On confirmation, the dialog does the following for each product: stops
 * audio if that issue is open, removes the now-reading fragment, deletes the issue, clears the
 * saved search and stores an analytics event. It then switches to the issues screen and posts
 * ArchiveDeleteEvent. The preferences and editor are kept in the companion object so the nested
 * dialog can reach them, so onCreateView must have run before the dialog's positive button is
 * pressed.
 */
package com.alvavex.svenbenny.whitelabelapplication.fragments.issues

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.view.ActionMode
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.AdapterView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import com.alvavex.svenbenny.applib.AlvaVexActivity
import com.alvavex.svenbenny.applib.fragments.ContentFragment
import com.alvavex.svenbenny.mibkit.db.tables.IssueEvents
import com.alvavex.svenbenny.mibkit.events.AudioPlaylistEvent
import com.alvavex.svenbenny.mibkit.events.AlvaVexAnalyticsEvents
import com.alvavex.svenbenny.mibkit.eventsTracker.PushEventInDB
import com.alvavex.svenbenny.mibkit.utils.LogUtils
import com.alvavex.svenbenny.mibkit.utils.LoginPreferences
import com.alvavex.svenbenny.whitelabelapplication.IssueManager
import com.alvavex.svenbenny.whitelabelapplication.ManageOAuth
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo
import com.alvavex.svenbenny.whitelabelapplication.R
import com.alvavex.svenbenny.whitelabelapplication.WhiteLabelActivity
import com.alvavex.svenbenny.whitelabelapplication.adapters.ArchiveAdapter
import com.alvavex.svenbenny.whitelabelapplication.events.ArchiveDeleteEvent
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener
import de.greenrobot.event.EventBus
import java.lang.reflect.Field

class ArchiveFragment : Fragment(), AdapterView.OnItemClickListener {

    /**
     * Set in onCreateView. Both delete paths read its checked positions and items, so they depend
     * on the view having been created.
     */
    private var mIssuesListView: AbsListView? = null
    /**
     * Built in onCreate from the application context. In onCreateView, a non-null oauthUserRole
     * selects the OAuth-filtered source, but only when OAuth or OpenID is enabled.
     */
    private var mLoginPreferences: LoginPreferences? = null

    /**
     * The activity is expected to be a AlvaVexActivity; pull to refresh is turned off while the
     * archive is shown and turned back on in onDetach.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        ((activity as AlvaVexActivity).actionBarForRemoveIssues())
        ((activity as AlvaVexActivity).enablePullTORefresh(false))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this call, onCreateOptionsMenu and onOptionsItemSelected are not invoked for
        // this fragment, and the delete item never shows.
        setHasOptionsMenu(true)
        mLoginPreferences = LoginPreferences(activity?.applicationContext)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Clearing first drops the items the activity added, so the bar holds only the delete menu
        // while the archive is visible.
        menu.clear()
        inflater.inflate(R.menu.delete_contextual_menu, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val rootView = inflater.inflate(R.layout.archive_list_view, null)
        mIssuesListView = rootView.findViewById<View>(R.id.archive_list) as AbsListView
        // Generation of new Shared preference or existing one
        mSharedPreferences = activity!!.getSharedPreferences(PREFS_PAN_AMERICANO_SEARCH_FILE, Context.MODE_PRIVATE)
        // Stored in the companion object because ArchiveDialog uses this editor to remove the
        // saved search key after a deletion.
        mEditor = mSharedPreferences!!.edit()
        // Stays null when ManageOAuth returns null, in which case the list is given no adapter.
        var archiveAdapter: ArchiveAdapter? = null
        val filteredData = IssueManager.getInstance()!!.productList.filteredData
        // In this branch, ManageOAuth reduces the filtered product list to local issues. The else
        // branch shows either every local product (full-page cover UI) or only the filtered
        // products in STATE_READY.
        if ((resources.getBoolean(R.bool.app_enable_oauth) || resources.getBoolean(R.bool.app_enable_open_id))
                && mLoginPreferences?.oauthUserRole != null) {
            val productInfoHelpers = ManageOAuth.getInstance(activity?.applicationContext)
                    .getLocalIssues(filteredData)
            if (productInfoHelpers != null) {
                archiveAdapter = ArchiveAdapter(activity!!, 0, productInfoHelpers)
            }
        } else {
            val list = ArrayList<ProductInfo>()
            if (resources.getBoolean(R.bool.app_enable_full_page_issue_cover_ui)) {
                val localProducts = IssueManager.getInstance()?.localProducts
                if (localProducts != null) {
                    for (product in localProducts) {
                        list.add(product)
                    }
                }
            } else {
                // Example: if the filtered data holds four products and two of them are
                // STATE_READY, the list shows two rows in their original order.
                for (product in filteredData) {
                    if (product.state == ProductInfo.STATE_READY) {
                        list.add(product)
                    }
                }
            }
            archiveAdapter = ArchiveAdapter(activity!!, 0, list)
        }

        // Multiple choice makes each tap toggle a row's checked state, which the delete handlers
        // later read through checkedItemPositions.
        mIssuesListView?.choiceMode = AbsListView.CHOICE_MODE_MULTIPLE
        mIssuesListView?.adapter = archiveAdapter
        mIssuesListView?.onItemClickListener = this
        // Image loading continues during normal scrolling but pauses during a fling, which limits
        // work while the list moves quickly.
        val PAUSE_ON_SCROLL = false
        val PAUSE_ON_FLING = true
        mIssuesListView?.setOnScrollListener(PauseOnScrollListener(ImageLoader.getInstance(),
                PAUSE_ON_SCROLL, PAUSE_ON_FLING))

        return rootView
    }

    private val mActionModeListener = object : ActionMode.Callback {
        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            val inflater = mode.menuInflater
            inflater.inflate(R.menu.delete_contextual_menu, menu)
            return true
        }

        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            return false
        }

        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            if (item.itemId == R.id.delete) {

                val adapterItemcount = mIssuesListView!!.count

                val checkedItems = mIssuesListView!!.checkedItemPositions
                var itemsToDelete: MutableList<ProductInfo> = ArrayList()

                for (i in 0 until adapterItemcount) {
                    if (checkedItems.get(i)) {
                        itemsToDelete.add(mIssuesListView!!.getItemAtPosition(i) as ProductInfo)
                    }
                }

                if (itemsToDelete.isNotEmpty()) {
                    val dialog = ArchiveDialog.newInstance(R.string.archive_dialog_title, R.string.archive_dialog_message, itemsToDelete as java.util.ArrayList<ProductInfo>)
                    dialog.show(fragmentManager!!, null)
                    mode.finish()

                }

            }

            return true
        }

        override fun onDestroyActionMode(mode: ActionMode) {
            fragmentManager?.popBackStack()

        }
    }

    /**
     * The title id, message id and product list come only from the arguments bundle set in
     * newInstance. A dialog created any other way has null arguments and fails on the first read.
     */
    class ArchiveDialog : DialogFragment() {
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val title = arguments!!.getInt("title")
            val msg = arguments!!.getInt("msg")
            val products = arguments!!.getParcelableArrayList<ProductInfo>("items")

            // The host is cast to AppCompatActivity for fragment lookups and later to
            // AlvaVexActivity for navigation, so it must be both.
            val context = activity as AppCompatActivity
            val builder = AlertDialog.Builder(context)
                    .setTitle(title)
                    .setMessage(msg)
                    .setPositiveButton(android.R.string.yes) { _, _ ->

                        for (product in products!!) {
                            // The now-reading fragment is found by using the now-reading title
                            // string as its tag.
                            val frag = (context).supportFragmentManager.findFragmentByTag(this.resources.getString(R.string.nowreading_title))

                            val contentFragment = frag as? ContentFragment
                            if (contentFragment != null && !contentFragment.isRemoving && contentFragment.mibIssue != null) {
                                // Audio stops only when the product's issue directory equals the
                                // open issue's mibPath. A product with a null directory never
                                // matches.
                                if (product.issueDirectory != null && product.issueDirectory == contentFragment.mibIssue!!.mibPath) {
                                    // The issue being deleted is open, so stop its audio playback
                                    val audiospeech = AudioPlaylistEvent()
                                    audiospeech.mAction = "stop"
                                    EventBus.getDefault().post(audiospeech)
                                }
                            }
                            // Outside demo mode the now-reading fragment, if any, is removed once
                            // per deleted product.
                            if(!WhiteLabelActivity().getDemoAvailabe()) {
                                val transaction = (context).supportFragmentManager.beginTransaction()
                                val fragment: Fragment? = (context).supportFragmentManager
                                        .findFragmentByTag(this.resources.getString(R.string.nowreading_title))
                                if (fragment != null) transaction.remove(fragment).commit()
                            }
                            // Each confirmed product is deleted through IssueManager in list
                            // order, one per loop pass.
                            IssueManager.getInstance()!!.deleteIssue(product)
                            // The key can only be found on the first pass. The synchronous commit
                            // removes it, so later passes skip this block and the removal happens
                            // at most once per confirmation.
                            if (mSharedPreferences!!.contains(PREFS_PAN_AMERICANO_SEARCHED_DATA)) {
                                mEditor!!.remove(PREFS_PAN_AMERICANO_SEARCHED_DATA)
                                mEditor!!.commit()
                            }
                            //Analytic Event for Delete Issue
                            val issueEvents = IssueEvents()
                            // The analytics id is looked up by the event name, and price, currency
                            // and product id are copied from the deleted product.
                            issueEvents.analytics_event_id = AlvaVexAnalyticsEvents()
                                    .getEventId("Delete issue")
                            issueEvents.price = product.price
                            issueEvents.currency = product.currencyCode
                            issueEvents.product_id = product.id.toString()
                            // The comparison ignores case, so "Subscriptions-API" is recorded as
                            // "subscription". Every other product type is recorded as "issue".
                            if (product.productType.equals("subscriptions-api", ignoreCase = true)) {
                                issueEvents.analytics_type = "subscription"
                            } else {
                                issueEvents.analytics_type = "issue"
                            }
                            PushEventInDB.getInstance().insertInDB(context, issueEvents)
                        }

                        (context as AlvaVexActivity).switchVisibleFragment(resources.getString(R.string.issues_title), 0)
                        (context).enableActionBackButton(false, resources.getString(R.string.issues_title))
                        (context).isArchiveFragment = false
                        // Posted only after every selected product has gone through the loop, so
                        // subscribers run after all deletions and analytics inserts.
                        EventBus.getDefault().post(ArchiveDeleteEvent(true))
                    }
                    .setNegativeButton(android.R.string.no) { di, _ -> di.cancel() }
                    .create()
            return builder
        }



        companion object {
            /**
             * The keys "title", "msg" and "items" must match the ones onCreateDialog reads. The
             * product list is stored as Parcelable, so ProductInfo must be Parcelable.
             */
            fun newInstance(title: Int, msg: Int, items: ArrayList<ProductInfo>): ArchiveDialog {
                val bundle = Bundle()
                bundle.putInt("title", title)
                bundle.putInt("msg", msg)
                bundle.putParcelableArrayList("items", items)
                val dialog = ArchiveDialog()
                dialog.arguments = bundle
                return dialog
            }
        }
    }

    override fun onItemClick(parent: AdapterView<*>, itemView: View, position: Int, id: Long) {
        val checkedItems = mIssuesListView!!.checkedItemPositions
    }




    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    /**
     * The delete case does not consume the event; the method always returns the superclass result.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {
            R.id.delete -> {
                // Every position from 0 to count minus 1 is checked in turn. Example: with five
                // rows and positions 1 and 3 checked, itemsToDelete holds those two products in
                // that order.
                val adapterItemcount = mIssuesListView!!.count

                val checkedItems = mIssuesListView!!.checkedItemPositions
                var itemsToDelete: MutableList<ProductInfo> = ArrayList()

                for (i in 0 until adapterItemcount) {
                    if (checkedItems.get(i)) {
                        itemsToDelete.add(mIssuesListView!!.getItemAtPosition(i) as ProductInfo)
                    }
                }

                if (itemsToDelete.isNotEmpty()) {
                    // The cast succeeds because itemsToDelete was created as an ArrayList, and the
                    // Bundle API requires that type.
                    val dialog = ArchiveDialog.newInstance(R.string.archive_dialog_title,R.string.archive_dialog_message, itemsToDelete as java.util.ArrayList<ProductInfo>)
                    // If no row is checked, itemsToDelete is empty and no dialog appears.
                    dialog.show(fragmentManager!!, null)
                }

            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDetach() {
        super.onDetach()
        ((activity as AlvaVexActivity).enablePullTORefresh(true))
    }

    companion object {
        val LOG_TAG = "ArchiveFragment"

        // Shared preference file for search
        private val PREFS_PAN_AMERICANO_SEARCH_FILE = "search_file"

        // Shared preference key for the searched value
        private val PREFS_PAN_AMERICANO_SEARCHED_DATA = "searched_data"

        /**
         * Static so the nested ArchiveDialog, which holds no reference to the fragment, can use
         * them. Each call to onCreateView replaces both values with the current fragment's
         * preferences and editor.
         */
        private var mSharedPreferences: SharedPreferences? = null
        private var mEditor: SharedPreferences.Editor? = null

        @SuppressLint("ObsoleteSdkInt")
        private val sChildFragmentManagerField: Field? = if (Build.VERSION.SDK_INT < 21) try {
            val f = Fragment::class.java.getDeclaredField("mChildFragmentManager")
            f.isAccessible = true
            f
        } catch (e: NoSuchFieldException) {
            LogUtils.e(LOG_TAG, "Error getting mChildFragmentManager field", e)
            null
        }
        else
            null
    }
}
