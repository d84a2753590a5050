package com.alvavex.svenbenny.applib

import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import com.alvavex.semblekit.ExternalLinkHandler
import com.alvavex.semblekit.GridAppContentSingleton
import com.alvavex.semblekit.SemblePageNavigator
import com.alvavex.semblekit.activities.PageTransition
import com.alvavex.svenbenny.applib.fragments.ContentFragment
import com.alvavex.svenbenny.applib.gridfragments.ArticleGridPageFragment
import com.alvavex.svenbenny.applib.gridfragments.GridPageFragment
import com.alvavex.svenbenny.applib.hacks.AlvaVexShareActionProvider
import com.alvavex.svenbenny.applib.util.SystemUiHider
import com.alvavex.svenbenny.mibkit.interfaces.FavoriteCallbacks
import com.alvavex.svenbenny.mibkit.model.Vertical
import com.alvavex.svenbenny.mibkit.model.VerticalListElement
import com.alvavex.svenbenny.mibkit.parsers.VerticalParser
import com.alvavex.svenbenny.mibkit.utils.IssueSize
import com.alvavex.svenbenny.mibkit.utils.LogUtils
import com.alvavex.svenbenny.mibkit.utils.MIBUtils
import com.alvavex.svenbenny.mibkit.utils.RenderUtils
import com.alvavex.svenbenny.mibkit.views.ScrubberDrawer
import com.alvavex.svenbenny.mibkit.views.ScrubberView
import com.alvavex.svenbenny.mibkit.views.SlidingDrawer
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import com.alvavex.svenbenny.serviceplus.pojos.AppConfig
import com.pkmmte.pkrss.Article
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.util.ArrayList
import org.xml.sax.SAXException

/**
 * Base activity for the magazine reader: opens grid and PDF pages, toggles the ActionBar with the
 * scrubber, and builds share intents for the vertical being read.
 */
abstract class AlvaVexActivity : AppCompatActivity(), AlvaVexShareActionProvider.OnShareTargetSelectedListener,
    FavoriteCallbacks, SwipeRefreshLayout.OnRefreshListener, SemblePageNavigator, ExternalLinkHandler {

    /** Binder to the fulfillment service. */
    private var mFulfillmentBinder: FulfillmentService.FulfillmentBinder? = null

    /** Current Vertical to share. */
    private var mCurrentVertical: Int = -1

    /**
     * The grid page fragment currently being shown.
     */
    private var gridContentFragment: Fragment? = null

    /**
     * Files attached when sharing.
     */
    private var mFiles: ArrayList<File>? = null

    /**
     * SharedPreferences used to store permanent information
     */
    private lateinit var gridSharedPreferences: SharedPreferences

    /**
     * Used to fill mUris, the alternative intent data for messaging and some sharing methods
     */
    private var mUris: ArrayList<Uri>? = null

    /**
     * True while a PDF document is shown; sharing then uses the PDF share intent.
     */
    private var  mPdfContent : Boolean = false

    /**
     * The share intent whose extras are updated for the current content.
     */
    private var mShareIntent: Intent? = null

    /**
     * Hides and shows the system UI together with the ActionBar.
     */
    private var mSystemUiHider: SystemUiHider? = null


    /**
     * Opens the page with the given identifier.
     *
     * @param pageId Id of the page to display
     * @param transition Transition animation type when opening page.
     * @param article Article to show in an article grid page, or null
     * @param type The fragment is only added to the content frame when this is the now-reading title
     *
     * @return false if no page info was found, true otherwise
     */
    fun startPage(pageId: String, transition: Int, article: Article?, type: String?): Boolean {
        // The directory is resolved before the page info, so the first directory is saved even for
        // an id that later turns out to be unknown.
        val pageContentDirectory = getPageContentDirectory(pageId)

        // Save the first pageContentDirectory
        if (gridSharedPreferences.getString("FirstpageContentDirectory", null) == null) {
            val preferencesEditor = gridSharedPreferences.edit()
            preferencesEditor.putString("FirstpageContentDirectory", pageContentDirectory.toString())
            // commit writes synchronously, so the value is on disk before the fragment transaction
            // starts.
            preferencesEditor.commit()
        }

        // Get the page data
        val pageInfo = getPageInfo(pageId) ?: run {
            LogUtils.w(LOG_TAG, "startPage: Unable to get page info")
            return false
        }

        val fragmentManager = supportFragmentManager
        val fragmentTransaction = fragmentManager.beginTransaction()

        // Determine the page type
        val pageType = pageInfo.pageType
        // An article always takes priority over the page type and gives an
        // ArticleGridPageFragment.
        if (article != null) {
            gridContentFragment = ArticleGridPageFragment.newInstance(
                pageId, pageContentDirectory.toString(), transition, article)
        } else if ("GeckoPage" == pageType) {
            gridContentFragment = GridPageFragment.newInstance(pageId, pageContentDirectory.toString(), transition)
        } else if ("PDFPage" == pageType) {
            // A PDF page clears the current fragment, so the call ends at the null check below and
            // nothing is added.
            gridContentFragment =null

            //Open the PDF in an external viewer
            val filePath: File = File(pageContentDirectory, pageInfo.pdfFileName!!)
            // The content URI is built by hand as "<package>.<PROVIDER_PACKAGE><absolute path>",
            // not through FileProvider.
            val getPDFfile : Uri = Uri.parse("content://${packageName}.${PROVIDER_PACKAGE}${filePath.path}")

            val pdfIntent = Intent(Intent.ACTION_VIEW)
            pdfIntent.setDataAndType(getPDFfile, "application/pdf")
            pdfIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    or Intent.FLAG_ACTIVITY_NO_HISTORY)
            // NEW_TASK starts the external viewer in its own task; NO_HISTORY keeps it off the
            // back stack once the user leaves it.
            pdfIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // The singleton flag is set only when a viewer exists. Without one, the PDF page
            // silently does nothing and still returns true.
            if (pdfIntent.resolveActivity(packageManager) != null) {
                startActivity(pdfIntent)
                GridAppContentSingleton.getInstance().pdfToIssue  = 1
            }
        }

        // Make sure we have a fragment to display
        val gridFragment = gridContentFragment ?: return true

        // The singleton gets the fragment and transition even when the type does not match and the
        // fragment is never added.
        GridAppContentSingleton.getInstance().gridFragment = gridFragment
        if (transition != 0) {
            // A transition of 0 means no animation and leaves the stored style as it was.
            GridAppContentSingleton.getInstance().transitionType = PageTransition.getTransitionStyle(transition)
        }

        if(type == resources.getString(R.string.nowreading_title)){
            if (transition != 0) {
                val anim = PageTransition.getTransitionStyle(transition)
                fragmentTransaction.setCustomAnimations(
                    anim[0],
                    anim[1]
                )
            }

            // Add the new fragment to the content frame and go
            fragmentTransaction.add(R.id.content_frame, gridFragment, resources.getString(R.string.grid_content))
            // The back stack entry lets Back pop the grid page off the content frame.
            fragmentTransaction.addToBackStack(resources.getString(R.string.grid_content))
            fragmentTransaction.commit()
        }
        return true
    }

    /**
     * Updates visibility of the ActionBar along with the Scrubber view (if
     * present).<br/>
     * <b>NOTE: </b>If the current view is not also showing a Scrubber then the
     * ActionBar will be toggled on its own.
     */
    fun toggleScrubberActionBar() {
        val ab = supportActionBar
        val scrubber = findViewById<View>(R.id.scrubber_drawer)
        val drawer: SlidingDrawer? = if (scrubber is ScrubberDrawer) scrubber else null

        //if there is no scrubber drawer, just toggle the actionbar
        if (drawer == null) {
            // These branches assume an ActionBar and a SystemUiHider are present and throw if
            // either is null.
            if (ab!!.isShowing) {
                ab.hide()
                mSystemUiHider!!.hide()
            } else {
                ab.show()
                mSystemUiHider!!.show()
            }
            return
        }

        //otherwise toggle both
        if (ab!!.isShowing && drawer.isOpened) {
            ab.hide()
            drawer.animateClose()
            mSystemUiHider!!.hide()
        } else {
            ab.show()
            drawer.animateOpen()

            mSystemUiHider!!.show()

            //sync the scrubber selection with the pager
            val pager = findViewById<View>(R.id.pager) as ViewPager
            val position = pager.currentItem
            val scrubberView = findViewById<View>(R.id.scrubber) as ScrubberView
            scrubberView.setSelection(position)
        }
    }

    /**
     * Updates the ShareIntent's data.
     */
    fun updateShareIntent() {
        //Acquire the current issue
        val fm = supportFragmentManager
        // This cast throws if no ContentFragment carries the now-reading tag.
        val contentFragment = fm.findFragmentByTag(resources.getString(R.string.nowreading_title)) as ContentFragment
        val issue = contentFragment.mibIssue

        //PDF content has its own share intent
        if (mPdfContent)
        {
            // PDF content is checked before any vertical index work, but only after the
            // now-reading fragment has been cast, so that fragment must exist even for PDFs.
            pdfContentShareIntent()
            return
        }

        //Only continue if we have a valid vertical to share.
        if (mCurrentVertical >= 0 && mCurrentVertical <= issue!!.verticalList.size - 1) {
            //Check for a cached screenshot that we've created already.
            val screenshot = File(
                externalCacheDir.toString() + File.separator + "vertical_" + mCurrentVertical + ".jpg")

            // Start adding the extras to the existing share intent.
            val extra = Bundle()
            // Make and cache the screenshot if it doesn't exist.
            if (!screenshot.exists()) {
                // The screenshot is cached per vertical index in the external cache, so a stale
                // image is reused until the file is deleted.
                var streamy: FileOutputStream? = null
                try {
                    val collection = findViewById<View>(R.id.issueViewFrame)
                        ?: return
                    val bitmap = Bitmap.createBitmap(
                        collection.width,
                        collection.height, android.graphics.Bitmap.Config.ARGB_8888
                    )
                    val canvas = Canvas(bitmap)
                    // The view is laid out at its own size before drawing so the canvas matches
                    // the bitmap; requestLayout and invalidate afterwards restore normal drawing.
                    collection.layout(0, 0, collection.width, collection.height)
                    collection.draw(canvas)
                    streamy = FileOutputStream(screenshot)
                    bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 70, streamy)
                    collection.requestLayout()
                    collection.invalidate()
                } catch (ignored: IllegalArgumentException) {
                    // createBitmap throws IllegalArgumentException for a zero width or height, so
                    // a view that has not been measured yet produces no share update.
                    return
                } catch (ignored: FileNotFoundException) {
                    // If the cache file cannot be opened, sharing goes on with a plain text type
                    // and no image.
                    mShareIntent!!.setType("plain/text")
                } catch (ignored: OutOfMemoryError) {
                    return
                } finally {
                    // The stream is flushed and closed even when compress fails. A close failure
                    // also downgrades the share to plain text.
                    try {
                        if (streamy != null) {
                            streamy.flush()
                            streamy.close()
                        }
                    } catch (ignored: IOException) {
                        mShareIntent!!.setType("plain/text")
                    }
                }
            }
            val mibSize = IssueSize(issue.issueHeight, issue.issueWidth)
            val scaleFactor = RenderUtils.calcScaleFactor(resources.displayMetrics, mibSize)

            //Parse the vertical to read its sharing URLs.
            val verticalXmlDir =
                issue.mibPath + "/verticals/" + (issue.verticalList[mCurrentVertical] as VerticalListElement).link
            val vertical: Vertical? = try {
                VerticalParser.parse(
                    verticalXmlDir + "/vertical.xml",
                    resources.configuration.orientation,
                    true, scaleFactor, issue.mibPath, issue.issueGUID
                )
            } catch (e: SAXException) {
                // On a parse error the vertical becomes null, and the non-null assertion just
                // below then throws.
                LogUtils.d(LOG_TAG, e.message)
                null
            }

            //Get the custom sharing URL and add it as an attachment.
            if (vertical!!.verticalCustomSharingURL != null && !TextUtils.isEmpty(vertical.verticalCustomSharingURL)
                && vertical.verticalCustomSharingURL.length > 0
            ) {
                val customURL = File(vertical.verticalCustomSharingURL)

                //Add the important files
                mFiles = ArrayList<File>()
                mFiles!!.add(customURL)
                // The screenshot is attached only if it was actually written; the custom sharing
                // file is always first in the list.
                if (screenshot.exists()) mFiles!!.add(screenshot)

                //Create the Uri's for the intent.
                mUris = ArrayList<Uri>()
                for (file in mFiles!!) {
                    val uri: Uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                        FileProvider.getUriForFile(this, "$packageName.provider", file)
                    else
                        Uri.fromFile(file)

                    mUris!!.add(uri)
                }

                //Add the Uris to the intent.
                extra.putParcelableArrayList(Intent.EXTRA_STREAM, mUris)
            } else if (screenshot.exists()) {
                // With no custom sharing file, the screenshot alone is attached.
                mUris = ArrayList<Uri>()

                //Create the Uri for the intent.
                val uri: Uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    FileProvider.getUriForFile(this, "$packageName.provider", screenshot)
                else
                    Uri.fromFile(screenshot)

                mUris!!.add(uri)

                //Add the Uris to the intent
                extra.putParcelableArrayList(Intent.EXTRA_STREAM, mUris)
            }


            // Prepare the additional information from the vertical
            val subject = StringBuilder()
                .append((issue.verticalList[mCurrentVertical] as VerticalListElement).name)
                .append(" from ")
                .append(issue.brand)
                .append(if (issue.releasedAt != null) ", " + issue.releasedAt else "")
                .toString()
            extra.putString(Intent.EXTRA_SUBJECT, subject)

            //Set the text that accompanies the intent using the following priority:
            //1) Vertical's custom url
            //2) Sharing URL from the app config
            //3) Kindle/Android URL.
            val config: AppConfig? = getMFulfillmentBinder()!!.service.mAppConfig
            if (vertical.sharingURL != null && vertical.sharingURL.toString().length > 0) {
                val data = vertical.sharingURL
                extra.putString(Intent.EXTRA_TEXT, data.toString())
            } else if (config != null && !TextUtils.isEmpty(config.sharingUrl) && config.sharingUrl!!.length > 0) {
                val data = config.sharingUrl
                extra.putString(Intent.EXTRA_TEXT, data)
            } else if (MIBUtils.isKindle())
                extra.putString(Intent.EXTRA_TEXT, "http://www.amazon.com/gp/mas/dl/android?p=$packageName")
            else
                extra.putString(Intent.EXTRA_TEXT, "http://play.google.com/store/apps/details?id=$packageName")

            // Clear the existing extras and add in the new ones.
            mShareIntent!!.replaceExtras(extra)
        }
    }


    fun newContentFragmentFromMIB(
        s: String?, mibUrl: String?, isSingleIssue: Boolean, readMibBackwards: Boolean) {
        // These overloads fill the missing arguments with -1 or null and forward to the full form.
        newContentFragmentFromMIB(
            s, -1, null, null, mibUrl, isSingleIssue, readMibBackwards
        )
    }

    open fun newContentFragmentFromMIB(
        s: String?, startPosition: Int, isSingleIssue: Boolean, readMibBackwards: Boolean) {
        newContentFragmentFromMIB(
            s, startPosition, null, null, isSingleIssue, readMibBackwards
        )
    }

    fun newContentFragmentFromMIB(
        s: String?, startPosition: Int, mibUrl: String?, isSingleIssue: Boolean,
        readMibBackwards: Boolean) {
        // isSingleIssue is passed as false here, whatever the caller gave.
        newContentFragmentFromMIB(
            s, startPosition, null, null, mibUrl, false, readMibBackwards
        )
    }

    fun newContentFragmentFromMIB(
        s: String?, startPosition: Int, verticalId: String?, blockId: String?,
        isSingleIssue: Boolean, readMibBackwards: Boolean) {
        // isSingleIssue is also dropped here, and mibUrl is null.
        newContentFragmentFromMIB(
            s, startPosition, verticalId, blockId, null, false, readMibBackwards
        )
    }
}
