/*
 * Shows one of three kinds of content in a full-screen reader, picked by the launch intent's
 * content type: a PDF fragment, an HTML-zip fragment, or a "grid" of pages described by grid.json
 * and per-page page.json files. For grid content, grid.json is parsed into appContent, and
 * startPage then stacks a fragment per page on the back stack. Link and internal-link events from
 * the event bus are resolved through a page's links map or a tag lookup, and each ends in another
 * startPage call. The activity also answers the page-navigator queries that grid fragments make,
 * binds to the favorites service between onStart and onStop to send it add and remove messages,
 * and rebuilds a share intent for the visible PDF page each time a vertical is selected. The grid
 * path and current page id are carried across recreation in the saved instance state.
 */
package com.alvavex.designd.reader.activity

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Message
import android.os.Messenger
import android.os.RemoteException
import android.text.TextUtils
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.ShareActionProvider
import androidx.appcompat.widget.Toolbar
import androidx.core.content.FileProvider
import androidx.core.view.MenuItemCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.viewpager.widget.ViewPager

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.alvavex.svenbenny.applib.favorites.FavoritesDialog
import com.alvavex.svenbenny.applib.services.FavoritesService
import com.alvavex.svenbenny.applib.fragments.ContentFragment as MibContentFragment
import com.alvavex.semblekit.ExternalLinkHandler
import com.alvavex.semblekit.GridAppContentSingleton
import com.alvavex.semblekit.InternalLinkEvent
import com.alvavex.semblekit.SemblePageNavigator
import com.alvavex.semblekit.activities.PageTransition
import com.alvavex.semblekit.events.LinkEvent
import com.alvavex.semblekit.model.Tags
import com.alvavex.semblekit.model.blocks.AppContent
import com.alvavex.semblekit.model.blocks.Block
import com.alvavex.semblekit.model.blocks.PageInfo
import com.alvavex.semblekit.model.deserializer.BlockDeserializer
import com.alvavex.semblekit.model.deserializer.DateTypeAdapter
import com.alvavex.semblekit.model.deserializer.RectDeserializer
import com.alvavex.semblekit.model.deserializer.TagsDeserializer
import com.alvavex.semblekit.model.pages.Page
import com.alvavex.semblekit.utils.Rect
import com.alvavex.svenbenny.applib.R
import com.alvavex.svenbenny.applib.fragments.ShowPdfContentFragment
import com.alvavex.svenbenny.applib.fragments.ZipReaderFragment
import com.alvavex.svenbenny.applib.gridfragments.ArticleGridPageFragment
import com.alvavex.svenbenny.applib.gridfragments.GridPageFragment
import com.alvavex.svenbenny.applib.util.PrefsHelper
import com.alvavex.svenbenny.mibkit.events.AnalyticsEvent
import com.alvavex.svenbenny.mibkit.events.LongPressEvent
import com.alvavex.svenbenny.mibkit.events.VerticalSelectedEvent
import com.alvavex.svenbenny.mibkit.interfaces.FavoriteCallbacks
import com.alvavex.svenbenny.mibkit.model.MIBIssue
import com.alvavex.svenbenny.mibkit.utils.ClickableAreaSingleton
import com.alvavex.svenbenny.mibkit.utils.LogUtils
import com.alvavex.svenbenny.mibkit.utils.AlvaVexSingletonManager
import com.alvavex.svenbenny.mibkit.utils.RenderUtils
import com.alvavex.svenbenny.mibkit.utils.ReviewerPreferences
import com.alvavex.svenbenny.mibkit.utils.SlideShowObjectStateHandler
import com.alvavex.svenbenny.mibkit.views.ScrubberDrawer
import com.alvavex.svenbenny.mibkit.views.ScrubberView
import com.nostra13.universalimageloader.core.ImageLoader
import com.pkmmte.pkrss.Article

import de.greenrobot.event.EventBus

import java.io.File
import java.io.FileNotFoundException
import java.io.FileReader
import java.util.ArrayList
import java.util.Date

import org.apache.commons.io.IOUtils

/**
 * Registered on the default EventBus in onCreate and unregistered in onDestroy. The bus finds the
 * onEvent and onEventMainThread methods below by name and parameter type, and onEventMainThread
 * handlers run on the main thread.
 */
class ContentReaderActivity : AppCompatActivity(), FavoriteCallbacks,
        SemblePageNavigator, ExternalLinkHandler, ShareActionProvider.OnShareTargetSelectedListener {
    /**
     * URIs attached to the share intent. pdfContentShareIntent replaces this with a new list on
     * every call, so it holds at most one screenshot URI.
     */
    private var uris: ArrayList<Uri>? = null
    var shareActionProvider: ShareActionProvider? = null
    var shareMenuItem: MenuItem? = null
    private var appContent: AppContent? = null
    /**
     * Used for both grid.json (AppContent) and page.json (Page). Blocks, dates, rects and tags in
     * those files are read by the registered adapters, not by Gson's reflective defaults.
     */
    private val gson: Gson = GsonBuilder()
            .registerTypeAdapter(Block::class.java, BlockDeserializer())
            .registerTypeAdapter(Date::class.java, DateTypeAdapter())
            .registerTypeAdapter(Rect::class.java, RectDeserializer())
            .registerTypeAdapter(Tags::class.java, TagsDeserializer())
            .create()
    /**
     * Set and cleared by favoritesConnection. While it is null, favorite add and remove messages
     * are dropped without an error.
     */
    private var favoritesServiceMessenger: Messenger? = null
    private var isFavoritesServiceBound: Boolean = false
    /**
     * Assigned in onCreate before the delayed grid load runs. startPage reads and writes
     * "FirstpageContentDirectory" here, and loadGridContent clears the same preferences file.
     */
    private lateinit var gridSharedPreferences: SharedPreferences
    var contentPath: String? = null
    var contentType: String? = null
    var contentName: String? = null
    /**
     * Set from getIntExtra with a default of 0, so the non-null assertion in onCreate holds even
     * when the extra is absent.
     */
    var pagePosition: Int? = 0
    /**
     * The root directory of the grid content. getGridContentDirectory and every per-page path are
     * resolved against it.
     */
    var gridContentPath: String? = null
    /**
     * Updated on every startPage call and saved in onSaveInstanceState, so a recreated activity
     * reopens the last page started instead of the start page.
     */
    var gridContentPageId: String? = null
    /**
     * Stays -1 until the first VerticalSelectedEvent. It names the thumbnail file that is read and
     * is passed as the screenshot index.
     */
    private var currentVertical = -1
    /**
     * A single lazily created intent shared by onCreateOptionsMenu and the vertical-selection
     * handler. pdfContentShareIntent changes its extras in place, so the provider always holds
     * this same instance.
     */
    val shareIntent: Intent by lazy {
        Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*")
    }
    /**
     * The last fragment built by startPage. It is set to null for PDF pages, and then no fragment
     * transaction is made.
     */
    internal var gridContentFragment: Fragment? = null

    /**
     * Read from resources on every access, so the value can differ by configuration qualifier.
     */
    private val isBookMarksFullScreen: Boolean
        get() = resources.getBoolean(R.bool.bookmarks_fullscreen)

    /**
     * Bound in onStart. The messenger it stores is the only channel onFavoriteAdded and
     * onFavoriteRemoved use to reach the service.
     */
    private val favoritesConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            favoritesServiceMessenger = Messenger(service)
            isFavoritesServiceBound = true
        }

        override fun onServiceDisconnected(name: ComponentName) {
            favoritesServiceMessenger = null
            isFavoritesServiceBound = false
        }
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mib_reader)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        val actionBar = supportActionBar
        actionBar?.hide()

        // The intent extras are read before any fragment is created, because the PDF and grid
        // branches below take their arguments from these fields.
        RenderUtils.initRenderer(this)
        val intent = intent
        contentPath = intent.getStringExtra(FILE_PATH)
        contentName = intent.getStringExtra(FILE_NAME)
        pagePosition = intent.getIntExtra(FILE_PAGE_POS, 0)
        contentType = intent.getStringExtra(CONTENT_TYPE)
        instance = this

        ReviewerPreferences.getInstance(this)
        val decorView = window.decorView
        // The layout flags let content draw behind the system bars, and FLAG_FULLSCREEN hides the
        // status bar.
        decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        // Registering here means the event handlers can fire as soon as onCreate returns,
        // including before any grid content has been loaded.
        de.greenrobot.event.EventBus.getDefault().register(this)

        gridSharedPreferences = getSharedPreferences("FontDirectory", Context.MODE_PRIVATE)

        // Kotlin's nullable equals returns false for a null receiver compared with a non-null
        // string. So a null or unrecognised content type adds no fragment at all.
        if (contentType.equals("pdf", ignoreCase = true)) {
            // Show the PDF.
            supportFragmentManager.popBackStack(PDF_CONTENT_FRAGMENT_TAG,
                    FragmentManager.POP_BACK_STACK_INCLUSIVE)
            // The fragment is added without a back-stack entry. The popBackStack call before it
            // removes any entry recorded under the same tag, together with the entries above it.
            supportFragmentManager.beginTransaction().add(R.id.content,
                    ShowPdfContentFragment.newInstance(contentPath, contentName, pagePosition!!),
                    PDF_CONTENT_FRAGMENT_TAG).commit()
        } else if (contentType.equals("html", ignoreCase = true)) {
            // Show the html content.
            supportFragmentManager.popBackStack(HTML_CONTENT_FRAGMENT_TAG,
                    FragmentManager.POP_BACK_STACK_INCLUSIVE)
            supportFragmentManager.beginTransaction().add(R.id.content,
                    ZipReaderFragment.newInstance(contentPath),
                    HTML_CONTENT_FRAGMENT_TAG).commit()
        } else if (contentType.equals("grid", ignoreCase = true)) {
            // Show the grid content.
            if (savedInstanceState != null) {
                // On recreation, the saved path and page id replace the intent values, so
                // loadGridContent resumes at the saved page.
                gridContentPath = savedInstanceState.getString(GRID_CONTENT_PATH)
                gridContentPageId = savedInstanceState.getString(GRID_CONTENT_PAGE_ID)
            } else {
                gridContentPath = contentPath
                gridContentPageId = null
            }
            // The grid load is posted to this thread's looper and runs 1000 ms later, after
            // onCreate has returned and gridSharedPreferences has been assigned.
            Handler().postDelayed({ loadGridContent(gridContentPath) }, 1000)
        }
    }

    /**
     * The share intent is rebuilt before it is handed to the provider. If no PDF fragment is
     * visible, the intent keeps whatever extras it had before, which on first creation is none.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.mib_reader_menu, menu)
        shareMenuItem = menu!!.findItem(R.id.shareActionItem)
        shareActionProvider = MenuItemCompat.getActionProvider(shareMenuItem) as ShareActionProvider?
        pdfContentShareIntent()
        if (shareActionProvider != null) {
            shareActionProvider!!.setShareIntent(shareIntent)
            shareActionProvider!!.setOnShareTargetSelectedListener(this@ContentReaderActivity)
        }
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        // Forces the bookmarks item visible every time the menu is prepared, whatever the menu
        // resource declares.
        val bookMarksMenuItem = menu!!.findItem(R.id.bookmarksActionItem)
        bookMarksMenuItem?.isVisible = true
        return super.onPrepareOptionsMenu(menu)
    }

    /**
     * Acts only when a fragment found under the PDF tag is a ShowPdfContentFragment and is
     * visible. In every other case uris is reset but the share intent is left untouched.
     */
    private fun pdfContentShareIntent() {
        uris = ArrayList<Uri>()
        val fragmentManager = supportFragmentManager
        val fragment = fragmentManager.findFragmentByTag(PDF_CONTENT_FRAGMENT_TAG)
        val showPdfContentFragment: ShowPdfContentFragment?
        if (fragment is ShowPdfContentFragment) {
            showPdfContentFragment = fragment
        } else {
            showPdfContentFragment = null
        }
        val bundle = Bundle()
        if (showPdfContentFragment != null && showPdfContentFragment.isVisible) {
            // Screenshots are written to a "screenshots" folder inside the PDF's own directory,
            // which is created on demand.
            val shareImageDirectory = File(showPdfContentFragment.pdfPath + File.separator + "screenshots")
            var directoryExists = true
            if (!shareImageDirectory.exists()) {
                // If mkdirs fails, nothing is shared and the intent keeps its previous extras.
                directoryExists = shareImageDirectory.mkdirs()
            }
            if (directoryExists) {
                // With a pdfPath of /data/x and currentVertical 3, the path is
                // /data/x/thumbnails/3. loadImageSync blocks the calling thread, here the main
                // thread, while it decodes that file.
                val thumbnailPath = showPdfContentFragment.pdfPath + "/thumbnails/" + currentVertical
                val shareImage = showPdfContentFragment.saveScreenShotToShare(
                        ImageLoader.getInstance().loadImageSync("file://" + thumbnailPath),
                        shareImageDirectory, currentVertical)
                var contentUri: Uri
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    contentUri = FileProvider.getUriForFile(this,
                            this.packageName + ".provider", shareImage)
                } else {
                    contentUri = Uri.fromFile(shareImage)
                }
                uris!!.add(contentUri)
                bundle.putString(Intent.EXTRA_SUBJECT, showPdfContentFragment.pdfName)
                bundle.putString(Intent.EXTRA_TEXT, "http://publisher.example")
                bundle.putParcelableArrayList(Intent.EXTRA_STREAM, uris)
                // replaceExtras drops all earlier extras, so the intent ends up with exactly this
                // subject, text and single-item stream list.
                shareIntent.replaceExtras(bundle)
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle item selection
        when (item.itemId) {
            R.id.bookmarksActionItem -> {
                // Show the bookmarks full screen when the resources ask for it.
                val fragmentManager = supportFragmentManager
                val favoritesDialogFragment = FavoritesDialog.newInstance()
                // In full-screen mode the dialog fragment is added like a plain fragment with a
                // back-stack entry, so Back removes it. commitAllowingStateLoss lets this commit
                // even after state has been saved.
                if (isBookMarksFullScreen) {
                    fragmentManager.beginTransaction()
                            .add(favoritesDialogFragment, BOOKMARKS_TAG)
                            .addToBackStack(null)
                            .commitAllowingStateLoss()
                } else {
                    // Otherwise it is shown as a normal dialog under the same tag.
                    favoritesDialogFragment.show(fragmentManager, BOOKMARKS_TAG)
                }
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    public override fun onSaveInstanceState(outState: Bundle) {
        // Both values are null for PDF and HTML content, and onCreate only reads them back in the
        // grid branch.
        outState.putString(GRID_CONTENT_PATH, gridContentPath)
        outState.putString(GRID_CONTENT_PAGE_ID, gridContentPageId)
        super.onSaveInstanceState(outState)
    }

    public override fun onStart() {
        super.onStart()
        // The service is bound on every start. The connection callbacks, not this call, set the
        // messenger and the bound flag.
        val intent = Intent(applicationContext, FavoritesService::class.java)
        // Should we use BIND_AUTO_CREATE?
        bindService(intent, favoritesConnection, Context.BIND_AUTO_CREATE)
    }

    public override fun onStop() {
        super.onStop()
        // Unbinds only after the connection has reported that it is connected.
        if (isFavoritesServiceBound) {
            unbindService(favoritesConnection)
        }
    }

    public override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
        // During a configuration change the shared reader state is kept, so the recreated activity
        // carries on. It is cleared only when the activity is finishing for good.
        if (!isChangingConfigurations) {
            // Reset the shared reader state when the activity goes away for good.
            ReviewerPreferences.verticalPositions.clear()
            ReviewerPreferences.getVerticalPositions().clear()
            ReviewerPreferences.removeVerticalPositions()
            AlvaVexSingletonManager.getInstance().clearAll()
            ClickableAreaSingleton.getInstance().clearBlock()
            SlideShowObjectStateHandler.getInstance().clear()
            // Resets the stored HTML zip URL, in step with the singleton resets above.
            PrefsHelper.writeUrl("html_zip_content_url", null)
        }
    }

    override fun onBackPressed() {
        // An open start drawer takes the Back press and nothing else happens.
        if (findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerOpen(Gravity.START)) {
            findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(Gravity.START)
        } else {
            val fm = supportFragmentManager
            // Walks the back stack from the top entry down. For each entry named after the
            // grid_content string, it removes the fragment tagged GRID_CONTENT_FRAGMENT_TAG and
            // pops one entry, and then the default Back handling runs.
            for (i in fm.backStackEntryCount downTo 1) {
                if (fm.getBackStackEntryAt(i - 1).name == resources.getString(R.string.grid_content)) {
                    val gridFragment = fm.findFragmentByTag(GRID_CONTENT_FRAGMENT_TAG) as GridPageFragment?
                    if (gridFragment != null) {
                        fm.beginTransaction().remove(gridFragment).commit()
                        fm.popBackStack()
                    }
                }
            }
            super.onBackPressed()
        }
    }

    /**
     * Acts only while the fragment is visible. With backPage set, the removal uses the exit
     * animations at indices 2 and 3 of the transition style that startPage stored in the
     * singleton.
     */
    fun removeGridFragment(gridFragment: GridPageFragment, backPage: Boolean) {
        if (gridFragment.isVisible) {

            if (backPage) {
                if (GridAppContentSingleton.getInstance().transitionType != null) {
                    supportFragmentManager.beginTransaction().setCustomAnimations(
                            GridAppContentSingleton.getInstance().transitionType[2],
                            GridAppContentSingleton.getInstance().transitionType[3]
                    ).remove(gridFragment).commit()
                }
            } else {
                supportFragmentManager.beginTransaction().remove(gridFragment).commit()
            }


            // Pops the back-stack entry that startPage added along with the fragment.
            supportFragmentManager.popBackStack()

            // Shared counter in the companion object, reset whenever a grid fragment is removed
            // here.
            gridFragCount = 0
        }
    }

    /**
     * Returns silently when grid.json is missing from the given directory. The path is stored
     * first, so page lookups use it even in that case.
     */
    private fun loadGridContent(savedGridContentPath: String?) {
        // Sanity check the grid content path.
        gridContentPath = savedGridContentPath
        val gridContentFile = File(savedGridContentPath, "grid.json")
        if (!gridContentFile.exists()) {
            return
        }

        // Read the grid file content.
        var reader: FileReader? = null

        // Clear out the shared prefs var used to hold font locations for customFonts
        val prefs = getSharedPreferences("FontDirectory", Context.MODE_PRIVATE)
        // This is the same preferences file as gridSharedPreferences, so clearing it also removes
        // "FirstpageContentDirectory". startPage then records the first page again for this load.
        val edit = prefs.edit()
        edit.clear()
        // commit writes synchronously, so the cleared state is in place before startPage reads it
        // below.
        edit.commit()

        try {
            reader = FileReader(gridContentFile)
            appContent = gson.fromJson(reader, AppContent::class.java)
            // A restored page id takes priority. Otherwise the start page named in grid.json's app
            // info is opened.
            if (gridContentPageId != null) {
                startPage(gridContentPageId!!, 0, null, true)
            } else {
                val startPageId = appContent!!.appInfo?.startPage
                startPage(startPageId!!, 0, null, true)
            }
        } catch (e: FileNotFoundException) {
            LogUtils.e(TAG, "Unable to load content ", e)
        } finally {
            // closeQuietly accepts the null reader left when the FileReader constructor fails.
            IOUtils.closeQuietly(reader)
        }
    }

    /**
     * The page id is recorded before the page info is checked, so it is saved even when this
     * method returns false. The return value is false only when the page has no entry in the grid
     * map.
     */
    private fun startPage(pageId: String, transition: Int, article: Article?, isStartPage: Boolean): Boolean {
        gridContentPageId = pageId
        val pageDirectory = getPageContentDirectory(pageId)
        // The first page directory is stored only once per preference clear, which means once for
        // each loadGridContent call.
        val firstPageDirectory = gridSharedPreferences.getString("FirstpageContentDirectory", null)
        if (firstPageDirectory == null) {
            val editor = gridSharedPreferences.edit()
            editor.putString("FirstpageContentDirectory", pageDirectory.toString())
            editor.commit()
        }
        val pageInfo = getPageInfo(pageId)
        if (pageInfo == null) {
            LogUtils.w(TAG, "startPage: Unable to get page info")
            return false
        }
        val pageType = pageInfo.pageType
        // An attached article takes priority over the page type and always produces an
        // ArticleGridPageFragment.
        if (article != null) {
            gridContentFragment = ArticleGridPageFragment.newInstance(pageId, pageDirectory.toString(), transition,
                    article)
        } else if ("GeckoPage" == pageType) {
            gridContentFragment = GridPageFragment.newInstance(pageId, pageDirectory.toString(), transition)
        } else if ("PDFPage" == pageType) {
            // PDF pages are not shown in this activity. The PDF is handed to an external viewer
            // and no fragment transaction follows.
            gridContentFragment = null
            val pdfFileContentName = pageInfo.pdfFileName
            val pdFFile = File(pageDirectory, pdfFileContentName!!)
            val pdfFileUri = Uri
                    .parse("content://" + packageName + ".fileprovider" + pdFFile.path)

            val targetShareIntent = Intent(Intent.ACTION_VIEW)
            targetShareIntent.setDataAndType(pdfFileUri, "application/pdf")
            targetShareIntent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_ACTIVITY_NO_HISTORY
            targetShareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // The viewer is started only if some activity can handle the intent. Otherwise the
            // page silently does nothing.
            if (targetShareIntent.resolveActivity(packageManager) != null) {
                startActivity(targetShareIntent)
            }
        }
        if (gridContentFragment != null) {
            val fm = supportFragmentManager
            val transaction = fm.beginTransaction()
            // A transition of 0 means no animation. Any other value applies enter and exit
            // animations from indices 0 and 1 of the style and stores the whole style for the back
            // animations used by removeGridFragment.
            if (transition != 0) {
                val type = PageTransition.getTransitionStyle(transition)
                transaction.setCustomAnimations(type[0], type[1])
                GridAppContentSingleton.getInstance()
                        .setTransitionType(PageTransition.getTransitionStyle(transition))
            }
            // For a start page, each back-stack entry named after the grid_content string triggers
            // an inclusive pop back to the "Grid" entry, so earlier pages do not stay under the
            // new start page.
            if (isStartPage) {
                for (i in fm.backStackEntryCount downTo 1) {
                    if (fm.getBackStackEntryAt(i - 1).name == resources.getString(R.string.grid_content)) {
                        fm.popBackStack(GRID_CONTENT_FRAGMENT_TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE)
                    }
                }
            }
            // Each page is added on top under the "Grid" tag with its own back-stack entry, so
            // Back returns to the previous page. The commit is allowed after state has been saved.
            transaction.add(R.id.content, gridContentFragment!!, GRID_CONTENT_FRAGMENT_TAG)
            transaction.addToBackStack(GRID_CONTENT_FRAGMENT_TAG)
            transaction.commitAllowingStateLoss()
        }
        return true
    }

    fun onEventMainThread(event: LinkEvent) {
        // Type -1 opens the target page together with the event's article.
        if (-1 == event.type) {
            val pageID: String?
            if (event.targetId != null && event.sourcePageId != null) {
                pageID = getPageId(event.targetId!!, event.sourcePageId!!)
            } else {
                pageID = null
            }
            // An unresolved link is ignored without any logging.
            if (pageID != null) {
                startPage(pageID, event.transition, event.article, false)
            }
        } else if (2 == event.type) {
            if (event.targetId != null && event.sourcePageId != null) {
                val targetId = event.targetId
                val sourceId = event.sourcePageId
                val pageId = getPageId(targetId!!, sourceId!!)
                if (pageId != null) {
                    startPage(pageId, event.transition, null, false)
                }
            }
        }
    }

    override fun finish() {
        super.finish()
        // Clears the static reference set in onCreate as soon as finishing starts, before
        // onDestroy runs.
        instance = null
    }

    /**
     * Unlike the handlers above, onEvent runs on the thread that posted the event.
     */
    fun onEvent(event: LongPressEvent) {
        // A long press is ignored when the chrome must stay hidden, unless it was a long press on
        // a PDF image.
        if (!event.isPdfImageLongPress && shouldHideChrome()) {
            return
        }
        toggleActionBar()

    }

    fun onEventMainThread(event: VerticalSelectedEvent) {
        // Refreshes the share intent only after the options menu has created the provider. Before
        // that, only the position is stored.
        currentVertical = event.mPosition
        if (shareActionProvider != null) {
            pdfContentShareIntent()
            shareActionProvider!!.setShareIntent(shareIntent)
        }
    }

    /**
     * Returns true only when the fragment tagged "mib-content-fragment" holds an issue whose
     * navigation type is LinksNoChrome. With no such fragment or no issue, it returns false.
     */
    fun shouldHideChrome(): Boolean {
        // All chrome should be hidden, if the mib is using links but the links don't reference content.
        val manager = supportFragmentManager
        val fragment = manager.findFragmentByTag("mib-content-fragment") as MibContentFragment?

        if (fragment != null) {
            val mibFragment = fragment
            val mibIssue = mibFragment.mibIssue
            if (mibIssue != null) {
                val navigationType = mibIssue.navigationType
                return navigationType === MIBIssue.NavigationType.LinksNoChrome
            }
        }
        return false
    }

    fun toggleActionBar() {
        val scrubberDrawer = findViewById<ScrubberDrawer>(R.id.scrubber_drawer)
        if (scrubberDrawer != null) {
            // The bar and drawer are closed together only when both are showing. Every other
            // combination opens both and syncs the scrubber to the pager's current item.
            if (supportActionBar!!.isShowing && scrubberDrawer.isOpened) {
                scrubberDrawer.animateClose()
                val actionBar = supportActionBar
                actionBar?.hide()
            } else {
                scrubberDrawer.animateOpen()
                val actionBar = supportActionBar
                actionBar?.show()
                // Update the drawer.
                val contentPager = findViewById<ViewPager>(R.id.pager)

                if (contentPager != null) {
                    val scrubberView = findViewById<ScrubberView>(R.id.scrubber)
                    scrubberView?.setSelection(contentPager.currentItem)
                }
            }
        } else {
            // With no scrubber drawer in the layout, only the action bar's visibility is flipped.
            if (supportActionBar!!.isShowing) {
                val actionBar = supportActionBar
                actionBar?.hide()
            } else {
                val actionBar = supportActionBar
                actionBar?.show()
            }
        }
    }

    override fun onFavoriteAdded(issueID: String, verticalID: String,
                                 verticalName: String, verticalNum: Int, type: Int, issueContentType: String,
                                 isLocal: Boolean, readMibBackwards: Boolean, role: String?) {
        // Sends the favorite to the bound service as a message. A RemoteException or a null
        // messenger drops the request silently.
        val msg = Message.obtain(null, FavoritesService.MSG_ADD_FAVORITE)
        val data = Bundle()
        data.putString(FavoritesService.ISSUE_ID_KEY, issueID)
        data.putString(FavoritesService.VERTICAL_ID_KEY, verticalID)
        data.putString(FavoritesService.FAVORITE_NAME_KEY, verticalName)
        data.putInt(FavoritesService.VERTICAL_NUM_KEY, verticalNum)
        data.putInt(FavoritesService.FAVORITE_TYPE_KEY, type)
        data.putBoolean(FavoritesService.IS_LOCAL_KEY, isLocal)
        data.putString(FavoritesService.ISSUE_TYPE, issueContentType)
        msg.data = data
        try {
            if (favoritesServiceMessenger != null) {
                favoritesServiceMessenger!!.send(msg)
            }
        } catch (e: RemoteException) {
        }

        // Only favorites of type 2 post an analytics event, with the vertical id reported under
        // the "article" key.
        if (type == 2) {
            // Post the bookmarked event.
            val analyticsEvent = AnalyticsEvent()
            analyticsEvent.mEventDescription = "Vertical Bookmarked"
            analyticsEvent.mParameters.put("issue", issueID)
            analyticsEvent.mParameters.put("article", verticalID)
            EventBus.getDefault().post(analyticsEvent)
        }
    }

    override fun onFavoriteRemoved(issueID: String, verticalID: String) {
        // Identifies the favorite by issue and vertical id only, matching the keys used by
        // onFavoriteAdded.
        val msg = Message.obtain(null, FavoritesService.MSG_REMOVE_FAVORITE)
        val data = Bundle()
        data.putString(FavoritesService.ISSUE_ID_KEY, issueID)
        data.putString(FavoritesService.VERTICAL_ID_KEY, verticalID)
        msg.data = data
        try {
            if (favoritesServiceMessenger != null) {
                favoritesServiceMessenger!!.send(msg)
            }
        } catch (e: RemoteException) {
        }

    }

    override fun isIssueFavorite(issueID: String): Boolean {
        // Reads the service's static instance directly rather than through the bound messenger,
        // and reports false when no instance exists.
        val favoritesService = FavoritesService.service
        return favoritesService != null && favoritesService.isIssueFavorite(issueID)
    }

    override fun isVerticalFavorite(issueID: String, verticalID: String): Boolean {
        val favoritesService = FavoritesService.service
        return favoritesService != null && favoritesService.isVerticalFavorite(issueID, verticalID)
    }

    /**
     * Requires appContent to have been loaded from grid.json. Returns null when the grid map is
     * missing or has no entry for the id.
     */
    override fun getPageInfo(pageId: String): PageInfo? {
        val pageInfos = appContent!!.grid
        return if (pageInfos == null) {
            null
        } else pageInfos[pageId]
    }

    override fun onExternalIntent(intent: Intent): Boolean {
        // Every external intent is reported as not handled by this activity.
        return false
    }

    /**
     * Reads <grid root>/<pageId>/page.json on every call, with no caching. Returns null when that
     * file is missing.
     */
    override fun getPage(pageId: String): Page? {
        var reader: FileReader? = null
        var page: Page? = null
        try {
            val pageContentDirectory = File(getGridContentDirectory(), pageId)
            reader = FileReader(File(pageContentDirectory, "page.json"))
            page = gson.fromJson(reader, Page::class.java)
        } catch (e: FileNotFoundException) {
            LogUtils.e(TAG, "getPage: Unable to find page.json", e)
        } finally {
            IOUtils.closeQuietly(reader)
        }
        return page
    }

    /**
     * Needs gridContentPath to be set, which only happens for grid content.
     */
    override fun getGridContentDirectory(): File {
        return File(gridContentPath)
    }

    override fun getPageContentDirectory(pageId: String): File {
        return File(getGridContentDirectory(), pageId)
    }

    /**
     * PDF pages report a back link without reading any page.json. Other pages defer to their
     * parsed page, and a missing page.json gives false.
     */
    override fun hasBackLink(pageId: String): Boolean {
        val pageInfo = getPageInfo(pageId)
        pageInfo?.let {
            if ("PDFPage" == pageInfo.pageType) {
                // PDF pages always have a back link.
                return true
            }
        }
        val page = getPage(pageId)
        if (page != null) {
            return page.hasBackLink()
        }
        return false
    }

    /**
     * Returns the key of the first grid entry whose tags contain the tag, in the grid map's
     * iteration order. An empty or null tag gives null.
     */
    override fun getFirstPageWithTag(tag: String): String? {
        if (TextUtils.isEmpty(tag)) {
            return null
        }
        for ((key, value) in appContent!!.grid!!) {
            val tags = value.tags
            if (tags != null && tags.contains(tag)) {
                return key
            }
        }
        return null
    }

    override fun isPageAvailable(pageId: String): Boolean {
        // Checks only that page.json exists, not that it parses.
        val file = File(getPageContentDirectory(pageId), "page.json")
        return file.exists()
    }

    /**
     * Resolves a link inside the source page. For a source page "p1" whose links map "a" to "p2",
     * getPageId("a", "p1") returns "p2". It returns null when the source page, its links map or
     * the entry is missing.
     */
    override fun getPageId(linkId: String, sourcePageId: String): String? {
        var result: String? = null
        val pageInfo: PageInfo?
        pageInfo = getPageInfo(sourcePageId)
        val links = pageInfo?.links
        if (links != null) {
            result = links[linkId]
        }
        return result
    }

    override fun onShareTargetSelected(source: ShareActionProvider, intent: Intent): Boolean {
        return false
    }

    fun onEventMainThread(event: InternalLinkEvent) {
        // Internal links address pages by tag, not by id, and always open without an article.
        val pageId = getFirstPageWithTag(event.pageTag)
        if (pageId == null) {
            LogUtils.d(TAG, "Unable to find page with tag: " + event.pageTag)
            return
        }
        startPage(pageId, event.transition, null, false)
    }

    companion object {
        const val BOOKMARKS_TAG = "bookmarks"
        const val CONTENT_TYPE = "content-type"
        const val FILE_NAME = "file_name"
        const val FILE_PAGE_POS = "file_page_pos"
        const val FILE_PATH = "file_path"
        const val GRID_CONTENT_FRAGMENT_TAG = "Grid"
        const val HTML_CONTENT_FRAGMENT_TAG = "html-content-fragment"
        const val PDF_CONTENT_FRAGMENT_TAG = "pdf-content-fragment"
        private const val TAG = "ContentReaderActivity"
        private const val GRID_CONTENT_PATH = "grid_content_path"
        private const val GRID_CONTENT_PAGE_ID = "grid_content_page_id"
        private const val PROVIDER_PACKAGE = "fileprovider"
        /**
         * Set in onCreate and cleared in finish. It gives other code static access to the running
         * reader.
         */
        var instance: ContentReaderActivity? = null
        /**
         * Reset to 0 by removeGridFragment.
         */
        var gridFragCount = 0
    }
}
