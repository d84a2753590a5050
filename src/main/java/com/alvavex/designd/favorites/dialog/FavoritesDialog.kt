/*
 * Shows the current issue's favorites in a full-screen dialog and lets the user jump to one or add
 * the page being read. onCreateDialog takes the issue key from whichever reader fragment is
 * present. onStart binds to FavoritesService; once connected, the dialog registers its Messenger,
 * takes a cursor loader from the service and restarts it, and rows reach the adapter through
 * onLoadFinished. Add or remove messages from the service make the handler force a reload, and
 * onStop unregisters and unbinds.
 */
package com.alvavex.designd.favorites.dialog

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.database.Cursor
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Message
import android.os.Messenger
import android.os.RemoteException
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.ListView
import android.widget.Toast
import androidx.loader.content.Loader
import com.commonsware.cwac.loaderex.acl.SQLiteCursorLoader
import com.alvavex.designd.favorites.adapter.FavoritesAdapter
import com.alvavex.designd.favorites.service.FavoritesService
import com.alvavex.designd.favorites.util.FavoritesDatabaseHelper
import com.alvavex.designd.reader.activity.ContentReaderActivity
import com.alvavex.designd.reader.activity.MibReaderActivity
import com.alvavex.designd.reader.fragment.MibContentFragment
import com.alvavex.svenbenny.applib.R
import com.alvavex.svenbenny.applib.fragments.ShowPdfContentFragment
import com.alvavex.svenbenny.mibkit.adapters.IssueViewerAdapter
import com.alvavex.svenbenny.mibkit.adapters.PDFViewAdapter
import com.alvavex.svenbenny.mibkit.db.tables.VerticalEvents
import com.alvavex.svenbenny.mibkit.events.FavoriteEvent
import com.alvavex.svenbenny.mibkit.events.JumpEvent
import com.alvavex.svenbenny.mibkit.events.AlvaVexAnalyticsEvents
import com.alvavex.svenbenny.mibkit.eventsTracker.IssueIdFromPath
import com.alvavex.svenbenny.mibkit.eventsTracker.PushEventInDB
import com.alvavex.svenbenny.mibkit.views.IssueViewPager
import com.alvavex.svenbenny.mibkit.views.PdfViewPager
import de.greenrobot.event.EventBus
import java.lang.ref.WeakReference
import androidx.loader.app.LoaderManager
import android.app.Dialog

class FavoritesDialog : androidx.fragment.app.DialogFragment(), LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Issue key set in onCreateDialog from the PDF path or the MIB path; the loader, the duplicate
     * check and all posted events use it.
     */
    private lateinit var mIssueID: String
    /**
     * Created only in onServiceConnected; onCreateLoader and the handler dereference it with !!,
     * so nothing may start the loader before the service connects.
     */
    private var mCursorLoader: SQLiteCursorLoader? = null
    private var mAdapter: FavoritesAdapter? = null
    internal var mFavoritesService: Messenger? = null
    internal var mBound: Boolean = false
    /**
     * Sent as replyTo so the service can send messages back to IncomingHandler.
     */
    internal val mMessenger = Messenger(IncomingHandler(this))

    /**
     * Holds the dialog weakly so queued messages do not keep a closed dialog alive; once the
     * reference is cleared, messages are dropped.
     */
    class IncomingHandler(dialog: FavoritesDialog) : Handler() {
        var dialog: WeakReference<FavoritesDialog> = WeakReference(dialog)

        override fun handleMessage(msg: Message) {
            val dialog = this@IncomingHandler.dialog.get() ?: return

            when (msg.what) {
                // Both add and remove force a reload, so the list reflects changes made from any
                // client.
                FavoritesService.MSG_REMOVE_FAVORITE, FavoritesService.MSG_ADD_FAVORITE -> dialog.mCursorLoader!!.forceLoad()
                else -> super.handleMessage(msg)
            }
        }
    }

    /** Defines callbacks for service binding, passed to bindService()  */
    private val mConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            mFavoritesService = Messenger(service)
            mBound = true
            // We want to monitor the service for as long as we are
            // connected to it.
            val msg = Message.obtain(null, FavoritesService.MSG_ADD_CLIENT)
            msg.replyTo = mMessenger
            try {
                mFavoritesService?.send(msg)
            } catch (e: RemoteException) {
                // The service has died; nothing to register with.
            }

            // Built here because it needs both the running service instance and mIssueID;
            // restartLoader rather than initLoader drops any earlier loader under the same id, so
            // a reconnect queries afresh.
            mCursorLoader = FavoritesService.service!!.createVerticalSQLiteCursorLoader(mIssueID)
            loaderManager.restartLoader(VFAV_LOADER_ID, Bundle.EMPTY, this@FavoritesDialog)
        }

        override fun onServiceDisconnected(name: ComponentName) {
            mFavoritesService = null
            mBound = false
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // Applies the bookmarks animation and hides the status bar before the dialog is shown.
        dialog.window?.attributes?.windowAnimations = R.style.BookmarksAnimationStyle
        dialog.window?.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)

        val mibFragment = fragmentManager!!.findFragmentByTag("mib-content-fragment") as MibContentFragment?
        val txtFragment = fragmentManager!!.findFragmentByTag("pdf-content-fragment") as ShowPdfContentFragment?

        if (txtFragment != null && txtFragment.isVisible) {
            mIssueID = txtFragment.pdfPath!!
        } else if (mibFragment != null) {
            val issueObj = mibFragment.mibIssue!!
            mIssueID = issueObj.getMIBPath()
        } else {
            // Without a reader fragment there is no issue key, so the dialog closes itself; the
            // state-loss variant tolerates running after state is saved.
            this.dismissAllowingStateLoss()
            return dialog
        }

        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        // Inflate layout for the dialog 
        val rootView = inflater.inflate(R.layout.dialog_favorites, container, false)

        // set up the adapter 
        val from = arrayOf(FavoritesDatabaseHelper.COLUMN_BOOKMARK_NAME)
        val to = intArrayOf(R.id.vertical_name)

        // Maps the bookmark name column onto the vertical_name view; the cursor starts null until
        // the loader delivers one.
        mAdapter = FavoritesAdapter(activity!!, R.layout.favorites_item, null, from, to, FavoritesDatabaseHelper.BOOKMARKS_MASK)

        val listView = rootView.findViewById<ListView>(R.id.bookmarksListView)

        listView.adapter = mAdapter

        // Click on the list item ---> "Jump to fav page". 
        listView.setOnItemClickListener { _, _, position, _ ->
          // Get the cursor, position to selected item
          val cursor = mAdapter!!.cursor
          // Moving the shared cursor is required so getInt reads the clicked row.
          cursor.moveToPosition(position)

          val verticalNumIndex = cursor.getColumnIndexOrThrow(FavoritesDatabaseHelper.COLUMN_VERTICAL_NUM)
          val verticalPos = cursor.getInt(verticalNumIndex)
          val event = JumpEvent()
          event.mVerticalPosition = verticalPos
          // Subscribers to JumpEvent receive the saved vertical number; the dialog then closes.
          de.greenrobot.event.EventBus.getDefault().post(event)

          dismiss()
        }

        rootView.findViewById<ImageView>(R.id.favorites_plus_button).setOnClickListener{ this.onPlusButtonClick(it) }

        return rootView
    }


    override fun onStart() {
        super.onStart()
        // Bind to the service
        activity!!.bindService(Intent(activity, FavoritesService::class.java), mConnection,
                Context.BIND_AUTO_CREATE)
    }

    override fun onStop() {
        super.onStop()
        // Unbind from the service
        val msg = Message.obtain(null, FavoritesService.MSG_REMOVE_CLIENT)
        // Unregisters before unbinding, since the message needs the still-open connection; if the
        // service never connected, mFavoritesService is null and nothing is sent.
        msg.replyTo = mMessenger
        try {
            mFavoritesService?.send(msg)
        } catch (e: RemoteException) {
            // The service has died; nothing to unregister from.
        }

        activity!!.unbindService(mConnection)
    }

    /** Response for favorite "+" button click.
     * The favorite title is taken from the current page of the issue or PDF pager */
    internal fun onPlusButtonClick(@Suppress("UNUSED_PARAMETER") v: View) {
        // Looked up on every click but read only when no PDF pager is found.
        val pager = activity!!.window.findViewById<IssueViewPager>(R.id.pager)

        var vFavId: String
        var title: String
        var page = 0
        var type = "issue"

        val pdfPager = activity!!.window.findViewById<View>(R.id.pdf_view_pager)

        // The is check is false for a null lookup, so without a PDF pager the issue pager branch
        // runs.
        if (pdfPager is PdfViewPager) {
            val adapter = pdfPager.adapter as PDFViewAdapter?
            vFavId = pdfPager.currentItem.toString()
            title = adapter!!.fileName + ", page " + (pdfPager.currentItem + 1)
            page = pdfPager.currentItem
            type = "pdf"
        } else {
            val adapter = pager.adapter as IssueViewerAdapter
            // Stops quietly if the adapter has no fragment for the current page.
            val currentFragment = adapter.getFragment(pager.currentItem) ?: return
            vFavId = currentFragment.getVerticalId()
            title = currentFragment.getVerticalName()
            page = currentFragment.getPosition()
        }


        // Matches on issue key and vertical id; a page already saved only shows a toast and
        // nothing is recorded.
        if (FavoritesService.service!!.isVerticalFavorite(mIssueID, vFavId)) {
          Toast.makeText(activity, R.string.favorites_already_added, Toast.LENGTH_SHORT).show() 
          return
        }

        // Let the hosting reader activity record the new favorite
        when (activity) {
            is MibReaderActivity -> (activity as MibReaderActivity)
                    .onFavoriteAdded(mIssueID, vFavId, title, page, 2, type, true, false, null)
            is ContentReaderActivity -> (activity as ContentReaderActivity)
                    .onFavoriteAdded(mIssueID, vFavId, title, page, 2, type, true, false, null)
        }

        // Posts the issue key, vertical id and page so other subscribers learn of the added
        // favorite.
        val favEvent = FavoriteEvent()
        favEvent.mType = 1
        favEvent.mIssueID = mIssueID
        favEvent.mVerticalID = vFavId
        favEvent.mVerticalPosition = page
        EventBus.getDefault().post(favEvent)

        // Save Event in DB
        val verticalEvents = VerticalEvents()
        // Records an analytics row for the "Add bookmark" event, with the issue id extracted from
        // the stored path.
        verticalEvents.analytics_event_id = AlvaVexAnalyticsEvents().getEventId("Add bookmark")
        verticalEvents.vertical_id = vFavId
        verticalEvents.issue_id = IssueIdFromPath.getIssueID(mIssueID)
        PushEventInDB.getInstance().insertInDB(activity, verticalEvents)
    }

    override fun onLoadFinished(loader: Loader<Cursor>, data: Cursor) {
        // Hands the fresh cursor to the adapter so the list refreshes.
        if (mAdapter != null) mAdapter!!.swapCursor(data)
    }

    override fun onCreateLoader(id: Int, bundle: Bundle?): Loader<Cursor> {
        // Returns the service-built loader whatever id is passed.
        return mCursorLoader!!
    }

    override fun onLoaderReset(loader: Loader<Cursor>) {
        // Clears the cursor so the adapter stops using one the loader is about to release.
        if (mAdapter != null) mAdapter!!.swapCursor(null)
    }

    companion object {
        /** Loader ID. */
        const val VFAV_LOADER_ID = 42

        fun newInstance(): FavoritesDialog {
            val fragment = FavoritesDialog()

            // No title bar; theme 0 lets DialogFragment choose its default theme.
            fragment.setStyle(STYLE_NO_TITLE, 0)

            return fragment
        }
    }
}
