/*
 * Shows the favorites saved for whichever issue or PDF is open, and lets the user jump to one or
 * bookmark the current page. onCreateDialog picks the ID of the open content and onStart binds to
 * FavoritesService. Once connected, the dialog registers its Messenger, gets a cursor loader for
 * that ID from the service and restarts it, so the cursor fills the list adapter. Add and remove
 * messages from the service make IncomingHandler force a reload, and onStop unregisters and
 * unbinds. Row taps post a JumpEvent, and the plus button adds a favorite through the activity and
 * logs events.
 */
package com.alvavex.svenbenny.applib.favorites

import android.app.Dialog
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
import android.widget.AdapterView.OnItemClickListener
import android.widget.ImageView
import android.widget.ListView
import android.widget.Toast

import androidx.fragment.app.DialogFragment
import androidx.loader.app.LoaderManager
import androidx.loader.content.Loader

import com.commonsware.cwac.loaderex.acl.SQLiteCursorLoader
import com.alvavex.designd.reader.activity.MibReaderActivity
import com.alvavex.svenbenny.applib.R
import com.alvavex.svenbenny.applib.fragments.ContentFragment
import com.alvavex.svenbenny.applib.fragments.ShowPdfContentFragment
import com.alvavex.svenbenny.applib.services.FavoritesService
import com.alvavex.svenbenny.mibkit.adapters.IssueViewerAdapter
import com.alvavex.svenbenny.mibkit.adapters.PDFViewAdapter
import com.alvavex.svenbenny.mibkit.db.tables.VerticalEvents
import com.alvavex.svenbenny.mibkit.events.FavoriteEvent
import com.alvavex.svenbenny.mibkit.events.JumpEvent
import com.alvavex.svenbenny.mibkit.events.AlvaVexAnalyticsEvents
import com.alvavex.svenbenny.mibkit.eventsTracker.IssueIdFromPath
import com.alvavex.svenbenny.mibkit.eventsTracker.PushEventInDB
import com.alvavex.svenbenny.mibkit.fragments.VerticalFragment
import com.alvavex.svenbenny.mibkit.interfaces.FavoriteCallbacks
import com.alvavex.svenbenny.mibkit.model.MIBIssue
import com.alvavex.svenbenny.mibkit.utils.LoginPreferences
import com.alvavex.svenbenny.mibkit.views.IssueViewPager
import com.alvavex.svenbenny.mibkit.views.PdfViewPager

import de.greenrobot.event.EventBus

import java.lang.ref.WeakReference

class FavoritesDialog : DialogFragment(), LoaderManager.LoaderCallbacks<Cursor> {
    private var mAdapter: FavoritesAdapter? = null
    private var mLoginPreferences: LoginPreferences? = null
    private var mCursorLoader: SQLiteCursorLoader? = null
    /**
     * Holds the PDF path or MIB path of the open content, set in onCreateDialog;
     * onServiceConnected and the plus button dereference it with !!, so both need it set.
     */
    private var mIssueID: String? = null
    internal var mFavoritesService: Messenger? = null
    internal var mBound: Boolean = false
    /**
     * Sent as replyTo so the service can post favorite changes back to IncomingHandler.
     */
    internal val mMessenger = Messenger(IncomingHandler(this))

    /** Defines callbacks for service binding, passed to bindService()  */
    private val mConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            mFavoritesService = Messenger(service)
            mBound = true
            // Registers this dialog as a client so later add and remove notices reach mMessenger.
            val msg = Message.obtain(null, FavoritesService.MSG_ADD_CLIENT)
            msg.replyTo = mMessenger
            try {
                mFavoritesService!!.send(msg)
            } catch (e: RemoteException) {
                // service has crashed, there is nothing to do
            }

            // The loader is built here rather than in onCreateLoader because it needs the bound
            // service; onCreateLoader only returns this field, so the assignment must come before
            // restartLoader.
            mCursorLoader = FavoritesService.getService()!!.createVerticalSQLiteCursorLoader(mIssueID!!)
            // restartLoader rather than initLoader, so each new binding (one per onStart) uses the
            // loader just created instead of an older one.
            loaderManager
                .restartLoader(VFAV_LOADER_ID, Bundle.EMPTY, this@FavoritesDialog)
        }

        override fun onServiceDisconnected(name: ComponentName) {
            // Clearing the messenger makes the send in onStop skip through its safe call.
            mFavoritesService = null
            mBound = false
        }
    }

    class IncomingHandler  // Create a weak reference to the dialog so we don't prevent garbage collection
        (dialog: FavoritesDialog) : Handler() {
        var dialog: WeakReference<FavoritesDialog>

        init {
            this.dialog = WeakReference(dialog)
        }

        override fun handleMessage(msg: Message) {
            // Messages that arrive after the dialog has been collected are dropped.
            val dialog = this.dialog.get() ?: return

            when (msg.what) {
                FavoritesService.MSG_ADD_FAVORITE, FavoritesService.MSG_REMOVE_FAVORITE -> {
                    val loader = dialog.mCursorLoader
                    // Re-runs the query so the list shows the change; this relies on mCursorLoader
                    // having been set.
                    loader!!.forceLoad()
                }
                else -> super.handleMessage(msg)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        mLoginPreferences = LoginPreferences(activity?.applicationContext)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog: Dialog = super.onCreateDialog(savedInstanceState)
        // Applies the bookmarks animation and makes the dialog window fullscreen.
        dialog.window!!.attributes.windowAnimations = com.alvavex.svenbenny.applib.R.style.BookmarksAnimationStyle
        dialog.window!!.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )

        // The app's reader tags its ContentFragment with nowreading_title, designd's MibReaderActivity with its own tag.
        val contentFragment: ContentFragment? =
            (requireFragmentManager().findFragmentByTag(resources.getString(com.alvavex.svenbenny.applib.R.string.nowreading_title))
                ?: requireFragmentManager().findFragmentByTag(MibReaderActivity.MIB_CONTENT_FRAGMENT_TAG)) as? ContentFragment
        val showPdfContentFragment: ShowPdfContentFragment? =
            requireFragmentManager().findFragmentByTag(resources.getString(com.alvavex.svenbenny.applib.R.string.pdf_content)) as? ShowPdfContentFragment
        // A visible PDF fragment takes priority and its pdfPath becomes the ID; otherwise the
        // reader's issue path is used, and without an issue the dialog is dismissed, though it is
        // still returned.
        if (showPdfContentFragment != null && showPdfContentFragment.isVisible()) {
            mIssueID = showPdfContentFragment.pdfPath
        } else if (contentFragment == null || contentFragment.mibIssue == null) {
            dismissAllowingStateLoss()
        } else {
            val issue: MIBIssue = contentFragment.mibIssue!!
            mIssueID = issue.getMIBPath()
        }

        return dialog
    }


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val v = inflater.inflate(R.layout.favorites_dialog, null)

        val listView = v.findViewById<View>(R.id.bookmarksListView) as ListView
        // Binds the bookmark name column to the vertical_name view in each row, passing
        // BOOKMARKS_MASK through as the adapter's flag value.
        val from = arrayOf(FavoritesDatabaseHelper.COLUMN_BOOKMARK_NAME)
        val to = intArrayOf(R.id.vertical_name)

        mAdapter = FavoritesAdapter(
            requireActivity(),
            R.layout.favorites_item,
            null,
            from,
            to,
            FavoritesDatabaseHelper.BOOKMARKS_MASK
        )
        listView.adapter = mAdapter
        // Moves the adapter's cursor to the tapped row and reads its vertical number; for example,
        // a row whose COLUMN_VERTICAL_NUM is 5 posts a JumpEvent with position 5, then the dialog
        // closes.
        listView.onItemClickListener = OnItemClickListener { parent, view, position, id ->
            val adapter: FavoritesAdapter = mAdapter!!
            val cursor: Cursor = adapter.cursor
            cursor.moveToPosition(position)
            val verticalPosition = cursor.getInt(
                cursor
                    .getColumnIndexOrThrow(FavoritesDatabaseHelper.COLUMN_VERTICAL_NUM)
            )
            val jumpEvent = JumpEvent()
            jumpEvent.mVerticalPosition = verticalPosition
            EventBus.getDefault().post(jumpEvent)
            dismiss()
        }

        val imageView = v.findViewById<View>(R.id.favorites_plus_button) as ImageView
        imageView.setOnClickListener {
            // Both branches that reach the duplicate check assign these; the issue branch returns
            // early when it has no fragment.
            lateinit var verticalID: String
            lateinit var favoriteName: String
            var verticalPosition = 0
            var viewType = "issue"
            val pagerPdf: PdfViewPager? =
                requireActivity().getWindow().findViewById<View>(R.id.pdf_view_pager) as? PdfViewPager
            val pager: IssueViewPager? =
                requireActivity().getWindow().findViewById<View>(R.id.pager) as? IssueViewPager
            // The PDF pager takes precedence; with current item 3 the name is the file name plus
            // ", page 4", the position is 3 and the vertical ID is "3".
            if (pagerPdf != null) {
                val mPdfViewAdapter = pagerPdf.getAdapter() as PDFViewAdapter?
                viewType = "pdf"
                favoriteName = mPdfViewAdapter!!.fileName + ", page " + (pagerPdf.getCurrentItem() + 1)
                verticalPosition = pagerPdf.getCurrentItem()
                verticalID = verticalPosition.toString()
            } else {
                // Without a PDF pager the issue pager is required and the !! throws if it is
                // absent.
                val adapter = pager!!.getAdapter() as IssueViewerAdapter?
                val fragment: VerticalFragment? = adapter!!.getFragment(pager.currentItem)
                if (fragment != null) {
                    verticalID = fragment.verticalId
                    favoriteName = fragment.verticalName
                    verticalPosition = fragment.position
                } else {
                    // No fragment for the current page means there is nothing to bookmark.
                    return@setOnClickListener
                }
            }
            // A page already saved for this issue shows a toast and stops before any event is
            // posted; otherwise the activity must implement FavoriteCallbacks to store the
            // favorite.
            if (FavoritesService.getService()!!.isVerticalFavorite(mIssueID, verticalID)) {
                Toast.makeText(activity, R.string.favorites_already_added, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            } else {
                (activity as FavoriteCallbacks).onFavoriteAdded(
                    mIssueID!!,
                    verticalID,
                    favoriteName,
                    verticalPosition,
                    2,
                    viewType,
                    true,
                    false,
                    mLoginPreferences?.oauthUserRole
                )
                // Refreshes the PDF pages so the newly added bookmark is reflected.
                if (pagerPdf != null) {
                    val mPdfViewAdapter = pagerPdf.getAdapter() as PDFViewAdapter?
                    mPdfViewAdapter!!.notifyDataSetChanged()
                }
            }
            // Reached only after a new favorite was added, since the duplicate and no-fragment
            // cases return early.
            val favoriteEvent = FavoriteEvent()
            favoriteEvent.mType = 1
            favoriteEvent.mIssueID = mIssueID
            favoriteEvent.mVerticalID = verticalID
            favoriteEvent.mVerticalPosition = verticalPosition
            EventBus.getDefault().post(favoriteEvent)
            // Records an analytics row for "Add bookmark", using the issue ID that IssueIdFromPath
            // derives from the stored path.
            val event = VerticalEvents()
            event.setAnalytics_event_id(
                AlvaVexAnalyticsEvents().getEventId("Add bookmark")
            )
            event.setVertical_id(verticalID)
            event.setIssue_id(IssueIdFromPath.getIssueID(mIssueID))
            PushEventInDB.getInstance().insertInDB(activity, event)
        }

        return v
    }

    override fun onStart() {
        super.onStart()
        // Pairs with the unbind in onStop; BIND_AUTO_CREATE creates the service if it is not
        // running.
        requireActivity().bindService(Intent(activity, FavoritesService::class.java), mConnection, Context.BIND_AUTO_CREATE)
    }

    override fun onStop() {
        super.onStop()

        // Create and send a message to the service, using a supported 'what' value
        val msg = Message.obtain(null, FavoritesService.MSG_REMOVE_CLIENT)
        // Uses the same Messenger that was registered, so the service can match and remove this
        // client.
        msg.replyTo = mMessenger
        try {
            // Skipped when the service never connected or has disconnected.
            mFavoritesService?.send(msg)
        } catch (e: RemoteException) {
            // There is nothing special we need to do if the service
            // has crashed.
        }
        // Unbinds after the removal message is sent; the service connection is re-established on
        // the next onStart.
        requireActivity().unbindService(mConnection)
    }

    override fun onLoadFinished(loader: Loader<Cursor>, data: Cursor) {
        // Shows the new favorites cursor; CursorAdapter.swapCursor hands back the previous cursor
        // rather than closing it.
        mAdapter!!.swapCursor(data)
    }

    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> {
        // Called by LoaderManager from restartLoader in onServiceConnected, which has already set
        // this field.
        return mCursorLoader!!
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onLoaderReset(loader: Loader<Cursor>) {
        // Drops the cursor reference when the loader is reset so the list no longer reads from it.
        mAdapter!!.swapCursor(null)
    }

    companion object {
        /**
         * Identifies the favorites loader within this fragment's LoaderManager.
         */
        val VFAV_LOADER_ID = 42

        fun newInstance(): FavoritesDialog {
            val frag = FavoritesDialog()
            // A theme of 0 keeps the default dialog theme and only removes the title.
            frag.setStyle(STYLE_NO_TITLE, 0)
            return frag
        }
    }
}
