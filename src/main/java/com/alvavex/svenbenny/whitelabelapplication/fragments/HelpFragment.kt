/*
 * Shows a help issue that ships as an archive in the app's demo assets. On first display, a
 * background AsyncTask copies the archive into internal files storage, and a MIBDecompressor
 * unpacks it into a folder named after it. The decompressor is set to report with
 * HelpDecompressEvent, which the fragment receives on the main thread through EventBus; it
 * registers in onCreate and unregisters in onDestroy. Progress events update a bar and a
 * percentage, and a finished event either shows an error or parses issue.xml and adds the view
 * that MIBKit builds. When the folder already exists, onCreateView shows the issue at once.
 */
package com.alvavex.svenbenny.whitelabelapplication.fragments

import android.content.Context
import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import com.alvavex.svenbenny.applib.AlvaVexActivity
import com.alvavex.svenbenny.applib.comparators.AssetMibComparator
import com.alvavex.svenbenny.applib.fragments.BaseFragment
import com.alvavex.svenbenny.mibkit.MIBKit
import com.alvavex.svenbenny.mibkit.db.tables.AppEvents
import com.alvavex.svenbenny.mibkit.events.DecompressEvent
import com.alvavex.svenbenny.mibkit.events.AlvaVexAnalyticsEvents
import com.alvavex.svenbenny.mibkit.eventsTracker.PushEventInDB
import com.alvavex.svenbenny.mibkit.model.MIBIssue
import com.alvavex.svenbenny.mibkit.parsers.IssueParser
import com.alvavex.svenbenny.mibkit.utils.LogUtils
import com.alvavex.svenbenny.mibkit.utils.MIBDecompressor
import com.alvavex.svenbenny.whitelabelapplication.R
import de.greenrobot.event.EventBus
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.Collections
import org.apache.commons.io.FileUtils
import org.apache.commons.io.IOUtils
import org.xml.sax.SAXException

class HelpFragment : BaseFragment() {
	/**
	 * A separate subtype, so that onEventMainThread, which subscribes by this type, does not
	 * receive other DecompressEvent posts.
	 */
	class HelpDecompressEvent : DecompressEvent()

	private var mDecompressor: MIBDecompressor? = null

	override fun onActivityCreated(savedInstanceState: Bundle?) {
		super.onActivityCreated(savedInstanceState)
		showPullToRefresh(false)
		val appEvent = AppEvents()
		appEvent.analytics_event_id= AlvaVexAnalyticsEvents().getEventId("View menu help")
		PushEventInDB.getInstance().insertInDB(activity, appEvent)
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		EventBus.getDefault().register(this)
		val applicationContext = activity!!.applicationContext
		mDecompressor = MIBDecompressor(applicationContext)
		mDecompressor!!.setEventClass(HelpDecompressEvent::class.java)
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		changeActionBar(R.string.help_title)
		val layout = inflater.inflate(R.layout.help_fragment, container, false) as ViewGroup
		// Three cases. If the folder is missing, show an indeterminate bar and start copying. If
		// the decompressor is shut down, show the error text. Otherwise show the issue, unless
		// unpacking is still running or the fragment is leaving; while unpacking runs, the events
		// fill the view later.
		if (!File(getHelpMIBPath(activity)).exists()) {
			val pb = layout.findViewById<ProgressBar>(R.id.progress_bar)
			pb.isIndeterminate = true
			val ptext = layout.findViewById<TextView>(R.id.progress_text)
			ptext.setText(R.string.loading_help_mib)
			copyHelpMIB()
		} else if (mDecompressor!!.isShutdown) {
			val ptext = layout.findViewById<TextView>(R.id.progress_text)
			ptext.setText(R.string.decompress_error_notification_message)
		} else if (!mDecompressor!!.isDecompressing && !this.isDetached && !this.isRemoving) {
			showMib(layout)
		}

		return layout
	}

	override fun onDestroy() {
		super.onDestroy()
		EventBus.getDefault().unregister(this)

		// Stops an unpacking job that is still running once the fragment is destroyed.
		if (mDecompressor != null && mDecompressor!!.isDecompressing) {
			mDecompressor!!.cancel()
		}
	}


	fun onEventMainThread(event: HelpDecompressEvent) {
		// Events can arrive after the view is gone; in that case view is null and the event is
		// dropped.
		val layout = view as ViewGroup? ?: return

		val pBar = layout.findViewById<ProgressBar>(R.id.progress_bar)
		val pText = layout.findViewById<TextView>(R.id.progress_text)
		if (event.isDone) {
			if (!event.result) {
				pText.setText(R.string.decompress_error_notification_message)
				return
			} else {
				showMib(layout)
				return
			}
		}

		// A start event carries no progress, so the bar and text are left as they were.
		if (event.isStarted) {
			return
		}

		pBar.progress = event.mProgress
		pBar.max = event.mNumOfEntries
		pBar.isIndeterminate = false
		// The percentage is truncated: 37 of 200 entries gives 37*100/200.0 = 18.5, which is shown
		// as " 18 %" after the title.
		pText.text = getString(R.string.decompressProgressBarTitle) + String.format(" %d", (event.mProgress * 100 / (event.mNumOfEntries * 1.0f)).toInt())  + " %"
	}

	internal fun showMib(layout: ViewGroup) {
        val helpMibDir = getHelpMIBPath(activity)
        val fileIssueXMLHelp =helpMibDir+File.separator+"issue.xml"
        // An unpacked folder without issue.xml is treated as not ready and left alone.
        if (!File(fileIssueXMLHelp).exists()) {
            return
        }

		var issue: MIBIssue? = null
		try {
            issue = IssueParser.parse(helpMibDir, resources)

        } catch (e: SAXException) {
            e.printStackTrace()
        } catch (e: NullPointerException) {
            LogUtils.e("HelpFragment", "Unable to display help mib", e)
        }

        // A parse failure caught above leaves issue null, so the error text is shown instead of
        // the issue.
        if (issue == null) {
            layout.findViewById<TextView>(R.id.progress_text).setText(R.string.decompress_error_notification_message)
            return
        }

        layout.findViewById<View>(R.id.progress_container).visibility = View.GONE

        val mibKit = MIBKit()
		layout.addView(mibKit.createIssueView(this, null, 0, issue!!, false))
	}

	fun copyHelpMIB() {
		// Runs off the main thread. The fragment state is checked again here because the fragment
		// may detach before the task starts.
		object : AsyncTask<Void?, Void?, Void?>() {
			override fun doInBackground(vararg params: Void?): Void? {
				if (activity == null) {
					return null
				}
				val appContext = activity!!.applicationContext ?: return null

				if (isDetached || isRemoving) {
					return null
				}

				try {
					val filesContext = appContext.applicationContext
					val helpMIBName = getHelpMibFromAssets(appContext)
					copyHelpMIBFromAssets(filesContext, helpMIBName)
					if (isCancelled) {

						return null
					}

                    if (mDecompressor != null && !mDecompressor!!.isShutdown) {
                        // The copied archive lies under filesDir at the same relative asset path,
                        // and it is unpacked to that path minus its last four characters.
                        val zipFileName = appContext.filesDir.toString() + File.separator + getHelpMibFromAssets(appContext)
                        val mibDest = getHelpMIBPath(appContext)
                        mDecompressor!!.extractMibToFolder(zipFileName, mibDest, false, true)
                    }
				} catch (e: IOException) {
                    LogUtils.e("HelpFragment", "Unable to copy mib from assets", e)
                }
				return null
			}
		}
				.execute()
	}

	@Throws(IOException::class)
	internal fun copyHelpMIBFromAssets(context: Context, sourceMIB: String?) {
		var source: InputStream? = null
		var destination: FileOutputStream? = null

		try {
			source = sourceMIB?.let { context.assets.open(it) }
			val filesDirectory = context.filesDir
			val destinationMib = File(filesDirectory, sourceMIB!!)

			// Creates the demo subfolder under filesDir, because FileOutputStream does not create
			// missing directories.
			FileUtils.forceMkdir(destinationMib.parentFile)

			destination = FileOutputStream(destinationMib)

			IOUtils.copy(source!!, destination)
		} finally {
			IOUtils.closeQuietly(source)
			IOUtils.closeQuietly(destination)
		}
	}

    internal fun getHelpMIBPath(context: Context?): String {
        val helpMIB = getHelpMibFromAssets(context)
        var mibDest = context!!.filesDir.toString() + File.separator + helpMIB
        // Cuts the last four characters, so a path ending in demo/help.zip becomes one ending in
        // demo/help, the folder the archive is unpacked into.
        mibDest = mibDest.substring(0, mibDest.length - 4)
        return File(mibDest).absolutePath
    }

    internal fun getHelpMibFromAssets(context: Context?): String? {
        var listAssetFiles = arrayOf<String>()

        try {
            listAssetFiles = context?.assets?.list("demo") as Array<String>
        } catch (e: IOException) {
            e.printStackTrace()
        }

        val files = listAssetFiles.toMutableList()

        // The comparator below reads the fragment's resources, so a fragment that is not added
        // returns null here instead.
        if(!isAdded || isDetached || isRemoving){
            return null
        }
        Collections.sort<String>(files, AssetMibComparator(resources))

        // After sorting with AssetMibComparator, the first entry is used, prefixed with its asset
        // folder.
        return "demo/" + files.get(0)
    }

    /**
     * Ignores visible and always turns pull-to-refresh off on the host AlvaVexActivity.
     */
    override fun showPullToRefresh(visible: Boolean) {
        (activity as AlvaVexActivity).enablePullTORefresh(false)
    }
}
