/*
 * Covers the issue readers other than the classic library view: a PDF issue downloaded from the
 * library, HTML-zip issues, grid issues, and the web, PDF view, download and share-preview
 * activities. Renderer and RendererPage replace PdfRenderer and its Page with PDFBox. Renderer
 * loads the whole file into one PDDocument; openPage makes a Page whose shadow holds that document
 * and the page index, and render draws into the caller's Bitmap. MainThreadCallbacks makes
 * Retrofit deliver its callbacks on the main looper. launch() records every activity it starts so
 * that @After can unregister each one from the default EventBus. Tests that need the server start
 * it and stop it in try/finally.
 */
package com.alvavex.svenbenny.whitelabelapplication

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.alvavex.stubserver.FulfillmentStubServer
import com.alvavex.svenbenny.applib.fragments.ShowPdfContentFragment
import com.alvavex.svenbenny.applib.fragments.ZipReaderFragment
import com.alvavex.svenbenny.applib.gridfragments.GridPageFragment
import com.alvavex.svenbenny.mibkit.activities.AlvaVexSharePreviewActivity
import com.alvavex.svenbenny.mibkit.activities.PDFViewActivity
import com.alvavex.svenbenny.mibkit.activities.WebViewActivity
import com.alvavex.svenbenny.mibkit.utils.AlvaVexDownloadFile
import com.alvavex.svenbenny.mibkit.views.PdfViewPager
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.rendering.PDFRenderer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast
import es.voghdev.pdfviewpager.library.PDFViewPager
import de.greenrobot.event.EventBus
import java.io.File
import java.io.FileInputStream
import java.util.concurrent.Executor

/** PDF, HTML-zip and grid issues opened from the library, and the web, download and share-preview activities. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", instrumentedPackages = ["retrofit2"],
    shadows = [AndroidHost.SystemDownloads::class, OtherReadersTest.Renderer::class, OtherReadersTest.RendererPage::class, OtherReadersTest.MainThreadCallbacks::class])
/**
 * NATIVE graphics gives Bitmaps real pixels for the drawable checks, and retrofit2 is instrumented
 * so that MainThreadCallbacks can shadow retrofit2.Platform.
 */
class OtherReadersTest {

    /** Android's PdfRenderer (pdfium, which Robolectric lacks), drawn with PDFBox. */
    @Implements(PdfRenderer::class)
    class Renderer {
        /**
         * Set by the constructor shadow, shared with every page from openPage, and closed by
         * close().
         */
        private lateinit var document: PDDocument

        @Implementation
        fun __constructor__(input: ParcelFileDescriptor) {
            // Reads the descriptor's whole content into memory and parses it with PDFBox.
            document = PDDocument.load(FileInputStream(input.fileDescriptor).readBytes())
        }

        @Implementation
        fun getPageCount() = document.numberOfPages

        @Implementation
        fun openPage(index: Int): PdfRenderer.Page {
            // Valid indices run from 0 to pages - 1: a 5-page file accepts 0..4, and any other
            // index throws IllegalArgumentException.
            require(index in 0 until document.numberOfPages) { "Invalid page index" }
            // newInstanceOf builds the Page without its real constructor; its RendererPage shadow
            // is then given the document and the index.
            return Shadow.newInstanceOf(PdfRenderer.Page::class.java).also {
                Shadow.extract<RendererPage>(it).let { page -> page.document = document; page.index = index }
            }
        }

        @Implementation
        fun close() = document.close()
    }

    /** On Android (known to Retrofit by its Dalvik VM, which Robolectric's is not) Retrofit calls back on the main thread. */
    @Implements(className = "retrofit2.Platform", isInAndroidSdk = false)
    class MainThreadCallbacks {
        @Implementation
        fun defaultCallbackExecutor() = Executor { Handler(Looper.getMainLooper()).post(it) }
    }

    @Implements(PdfRenderer.Page::class)
    class RendererPage {
        lateinit var document: PDDocument
        /**
         * The zero-based page number inside document, set by openPage.
         */
        var index = 0

        /**
         * Size in PDF points from the media box, truncated to Int: a 200x300 pt page gives 200 by
         * 300.
         */
        @Implementation
        fun getWidth() = document.getPage(index).mediaBox.width.toInt()

        @Implementation
        fun getHeight() = document.getPage(index).mediaBox.height.toInt()

        @Implementation
        fun render(destination: Bitmap, clip: Rect?, transform: Matrix?, mode: Int) {
            // Scale is the bitmap width over the page width: a 200 pt page into a 400 px bitmap
            // renders at 2.0, giving 400x600. clip, transform and mode are ignored.
            val image = PDFRenderer(document).renderImage(index, destination.width.toFloat() / getWidth())
            val w = minOf(image.width, destination.width)
            val h = minOf(image.height, destination.height)
            // Only the overlap of image and bitmap is copied, from the top-left; getRGB and
            // setPixels both use ARGB ints with row stride w.
            destination.setPixels(image.getRGB(0, 0, w, h, null, 0, w), 0, w, 0, 0, w, h)
        }

        /**
         * Nothing is held per page; the shared document is closed by Renderer.close.
         */
        @Implementation
        fun close() {}
    }

    /**
     * Every activity started through launch(), unregistered from the EventBus after the test.
     */
    private val launched = mutableListOf<Activity>()

    /** The app as started from its launcher; the event bus outlives a test, so its activities leave it after. */
    private fun launch() = AndroidHost.launch().also { launched += it }

    @After
    fun leaveEventBus() = launched.forEach { EventBus.getDefault().unregister(it) }

    /**
     * The id is appended straight to getStoragePath() with no separator added; getService() must
     * already be set, so this is called after launch().
     */
    private fun issueDir(id: Long) =
        File(FulfillmentService.getService()!!.getStoragePath() + id).apply { mkdirs() }

    /**
     * Only id and title are filled; title reads "Issue 32" for id 32.
     */
    private fun product(activity: Activity, id: Long) = ProductInfo(activity).apply { this.id = id; title = "Issue $id" }

    private fun <T : Fragment> fragment(activity: Activity, cls: Class<T>): T? =
        (activity as FragmentActivity).supportFragmentManager.fragments.filterIsInstance(cls).lastOrNull { it.isResumed && it.view != null }

    /**
     * Pages are matched by the image's tag, which holds the page index; null while that page's
     * view is not yet made.
     */
    private fun pageImage(pager: View, page: Int) = (0 until (pager as PdfViewPager).childCount)
        .map { pager.getChildAt(it).findViewById<ImageView>(com.alvavex.svenbenny.mibkit.R.id.pdf_img) }.firstOrNull { it.tag == page }

    /** The stand-in's PDF issue, downloaded from the library (on Wi-Fi, storage mounted) and read. */
    @Test
    fun pdfIssueDownloadedFromTheLibraryOpensOnItsFirstPageAndMovesToTheSecond() {
        val server = FulfillmentStubServer(8765, File(FulfillmentStubServer.DATA)).start()
        try {
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
            shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
            val activity = launch()
            // The download happens through the library's own button, as a user would do it.
            AndroidHost.downloadFromLibrary(activity, "PDF Catalogue")
            AndroidHost.itemButton(activity, "PDF Catalogue", R.id.read_button)!!.performClick()

            assertTrue(AndroidHost.runUntil { fragment(activity, ShowPdfContentFragment::class.java) != null })
            val root = fragment(activity, ShowPdfContentFragment::class.java)!!.requireView()
            val pager = root.findViewById<PdfViewPager>(com.alvavex.svenbenny.applib.R.id.pdf_view_pager)
            assertEquals(0, pager.currentItem)
            // The catalogue has five pages, and the reader opens on index 0.
            assertEquals(5, pager.adapter!!.count)
            // The missing last page is rendered in the background, then the PDF itself goes.
            val dir = File(FulfillmentService.getService()!!.getStoragePath() + 5)
            // Page files are named by zero-based index, so "4" is the fifth and last page; "data"
            // is the downloaded PDF.
            assertTrue(AndroidHost.runUntil { File(dir, "4").exists() && !File(dir, "data").exists() })
            // A long press on the page shows the strip of page thumbnails; the second one turns to page 2.
            assertTrue(AndroidHost.runUntil { pageImage(pager, 0)?.drawable != null })
            // A long press on the first page's image opens the thumbnail strip.
            pageImage(pager, 0)!!.performLongClick()
            val scrubber = root.findViewById<RecyclerView>(com.alvavex.svenbenny.applib.R.id.pdf_scrubber)
            assertTrue(AndroidHost.runUntil { AndroidHost.texts(scrubber).containsAll(listOf("Page 1", "Page 2")) })
            // Adapter position 1 holds the "Page 2" thumbnail.
            scrubber.findViewHolderForAdapterPosition(1)!!.itemView
                .findViewById<View>(com.alvavex.svenbenny.mibkit.R.id.pdf_scrubber_thumbnail_img).performClick()
            // currentItem is zero-based, so 1 is page 2.
            assertEquals(1, pager.currentItem)
            assertTrue(AndroidHost.runUntil { pageImage(pager, 1)?.drawable != null })
        } finally {
            server.stop()
        }
    }

    @Test
    fun htmlZipIssueLoadsItsIndexWithTheReadersParametersAndOpensLinksInTheWebView() {
        val activity = launch()
        // The role and consultant id stored here appear as r and c in the loaded URL.
        activity.getSharedPreferences("com.alvavex.svenbenny.whitelabelapplication.ManageOAuth", Context.MODE_PRIVATE).edit()
            .putString("oauth_user_role", "IBC").putString("oauth_consultant_id", "c7").commit()
        // The device id set here appears as d in the loaded URL.
        Settings.Secure.putString(activity.contentResolver, Settings.Secure.ANDROID_ID, "dev1")
        val index = File(issueDir(32), "index.html").apply { writeText("<html><body>Issue 32</body></html>") }
        // Hands the helper the activity before the open call, as the grid test does too.
        ItemViewHelper.setActivity(activity)
        ItemViewHelper.openHTMLContent(product(activity, 32))

        assertTrue(AndroidHost.runUntil { fragment(activity, ZipReaderFragment::class.java) != null })
        val web = fragment(activity, ZipReaderFragment::class.java)!!.mWebView
        // Traced: the index file's path, then r=IBC (role), c=c7 (consultant), i=32 (the product
        // id) and d=dev1 (ANDROID_ID).
        assertEquals("file://${index.path}?r=IBC&c=c7&i=32&d=dev1", shadowOf(web).lastLoadedUrl)

        val link = "http://127.0.0.1:8765/v1/config?type=self"
        // The client is called directly with a web link; it must start WebViewActivity with that
        // URL instead of loading it in the reader.
        shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, link)
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, started.component!!.className)
        assertEquals(link, started.getStringExtra(WebViewActivity.URL))
    }

    @Test
    fun gridOpensItsStartPageAndFollowsALinkAndTheBackLink() {
        val activity = launch()
        val dir = issueDir(33)
        // The start page is home; its link key toStory leads to the page story.
        File(dir, "grid.json").writeText("""{"appInfo":{"startPage":"home"},"grid":{
            "home":{"pageType":"GeckoPage","links":{"toStory":"story"}},"story":{"pageType":"GeckoPage"}}}""")
        File(dir, "home").mkdirs()
        // The block's id equals the link key toStory, so tapping the block follows that link.
        File(dir, "home/page.json").writeText("""{"id":"home","blocks":[{"id":"toStory","type":"image","rect":[0,0,100,50]}]}""")
        File(dir, "story").mkdirs()
        File(dir, "story/page.json").writeText("""{"id":"story","hasBackLink":true,"blocks":[]}""")
        ItemViewHelper.setActivity(activity)
        ItemViewHelper.openGridContent(product(activity, 33))

        assertTrue(AndroidHost.runUntil { fragment(activity, GridPageFragment::class.java)?.pageId == "home" })
        val home = fragment(activity, GridPageFragment::class.java)!!.requireView()
        // The start page has no back link, so its back button is GONE.
        assertEquals(View.GONE, home.findViewById<View>(com.alvavex.svenbenny.applib.R.id.grid_page_back).visibility)
        (home.findViewById<ViewGroup>(com.alvavex.svenbenny.applib.R.id.grid_page_blocks)).getChildAt(0).performClick()

        assertTrue(AndroidHost.runUntil { fragment(activity, GridPageFragment::class.java)?.pageId == "story" })
        val back = fragment(activity, GridPageFragment::class.java)!!.requireView()
            .findViewById<View>(com.alvavex.svenbenny.applib.R.id.grid_page_back)
        // story sets hasBackLink, so its back button is shown, and tapping it returns to home.
        assertEquals(View.VISIBLE, back.visibility)
        back.performClick()
        assertTrue(AndroidHost.runUntil { fragment(activity, GridPageFragment::class.java)?.pageId == "home" })
    }

    @Test
    fun webViewLoadsAStandInPageAndItsMenuGoesOut() {
        val url = "http://127.0.0.1:8765/v1/config"
        val intent = Intent(RuntimeEnvironment.getApplication(), WebViewActivity::class.java)
            .putExtras(WebViewActivity.createBundle(url, true, true))
        // setup() runs the activity through create, start and resume, so the WebView has already
        // been told to load the URL.
        val activity = Robolectric.buildActivity(WebViewActivity::class.java, intent).setup().get()
        val web = activity.findViewById<WebView>(com.alvavex.svenbenny.mibkit.R.id.webview_dialog_webview)
        assertEquals(url, shadowOf(web).lastLoadedUrl)

        activity.onOptionsItemSelected(RoboMenuItem(com.alvavex.svenbenny.mibkit.R.id.web_menu_reload_item))
        // The reload item calls reload exactly once on the WebView.
        assertEquals(1, shadowOf(web).reloadInvocations)
        activity.onOptionsItemSelected(RoboMenuItem(com.alvavex.svenbenny.mibkit.R.id.web_menu_external_browser_item))
        // The external-browser item starts an intent whose data is the page URL.
        assertEquals(url, shadowOf(activity).nextStartedActivity.dataString)
        activity.onOptionsItemSelected(RoboMenuItem(com.alvavex.svenbenny.mibkit.R.id.web_menu_share_item))
        val chooser = shadowOf(activity).nextStartedActivity
        // Share starts a chooser; the URL travels as EXTRA_TEXT of the intent wrapped in its
        // EXTRA_INTENT.
        assertEquals(url, chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
    }

    /** A remote PDF with the external browser allowed (nothing loaded in the page): the menu's external item opens the PDF's URL. */
    @Test
    fun webViewOfARemotePdfOpensItInTheExternalBrowser() {
        val url = "http://127.0.0.1:8765/v1/brochure.pdf"
        val app = RuntimeEnvironment.getApplication()
        // The cache folder path is the last argument, after the flags.
        val intent = Intent(app, WebViewActivity::class.java).putExtras(WebViewActivity.createBundle(url, true, true, false, true, app.cacheDir.path))
        val activity = Robolectric.buildActivity(WebViewActivity::class.java, intent).setup().get()
        // The activity's own platform Toolbar; single throws if there is none or more than one.
        val menu = AndroidHost.views(activity.window.decorView).filterIsInstance<android.widget.Toolbar>().single().menu
        val external = com.alvavex.svenbenny.mibkit.R.id.web_menu_external_browser_item
        // The item is only checked once it is visible, which the test waits for.
        assertTrue("menu item not shown", AndroidHost.runUntil { menu.findItem(external)?.isVisible == true })
        menu.performIdentifierAction(external, 0)
        assertEquals(url, shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun pdfViewActivityShowsALocalPdfsPages() {
        val app = RuntimeEnvironment.getApplication()
        val file = File(app.cacheDir, "brochure.pdf")
        // Writes two blank 200x300 pt pages, so the pager should report two pages.
        PDDocument().use { pdf -> repeat(2) { pdf.addPage(PDPage(PDRectangle(200f, 300f))) }; pdf.save(file) }
        val intent = Intent(app, PDFViewActivity::class.java).putExtras(PDFViewActivity.createBundle(file.path))
        val activity = Robolectric.buildActivity(PDFViewActivity::class.java, intent).setup().get()
        // The PDFViewPager is the first child of rootLayout.
        val pager = activity.findViewById<ViewGroup>(com.alvavex.svenbenny.mibkit.R.id.rootLayout).getChildAt(0) as PDFViewPager
        assertEquals(2, pager.adapter!!.count)
        // The drawable appears once the first page has been rendered through the PDFBox shadows.
        assertTrue(AndroidHost.runUntil { (pager.getChildAt(0) as? ImageView)?.drawable != null })
    }

    /** AlvaVexDownloadFile fetches a file from the stand-in and hands it to the share preview, which shows it. */
    @Test
    fun downloadedImageIsShownInTheSharePreview() {
        val server = FulfillmentStubServer(8765, File(FulfillmentStubServer.DATA)).start()
        try {
            val app = RuntimeEnvironment.getApplication()
            val target = File(app.cacheDir, "share/cover.png")
            val intent = Intent(app, AlvaVexDownloadFile::class.java)
                .putExtras(AlvaVexDownloadFile.createBundle(target.path, server.baseUrl + "issues/1/cover.png"))
            val download = Robolectric.buildActivity(AlvaVexDownloadFile::class.java, intent).setup().get()
            // The download activity closes itself when the fetch is done.
            assertTrue(AndroidHost.runUntil { download.isFinishing })
            val preview = shadowOf(app).nextStartedActivity
            // The intent it starts names the saved file for the share preview.
            assertEquals(target.path, preview.getStringExtra(AlvaVexSharePreviewActivity.FILEPATH))

            // The preview is started from that very intent, so it gets the same file path.
            val activity = Robolectric.buildActivity(AlvaVexSharePreviewActivity::class.java, preview).setup().get()
            val image = activity.findViewById<ImageView>(com.alvavex.svenbenny.mibkit.R.id.image_preview)
            assertTrue(AndroidHost.runUntil { image.drawable != null })
            assertEquals(View.VISIBLE, activity.findViewById<View>(com.alvavex.svenbenny.mibkit.R.id.image_viewer).visibility)
        } finally {
            server.stop()
        }
    }

    @Test
    fun missingPdfShowsTheErrorInsteadOfCrashing() {
        val server = FulfillmentStubServer(8765, File(FulfillmentStubServer.DATA)).start()
        try {
            val app = RuntimeEnvironment.getApplication()
            val intent = Intent(app, AlvaVexDownloadFile::class.java)
                .putExtras(AlvaVexDownloadFile.createBundle(File(app.cacheDir, "share_pdf/gone.pdf").path, server.baseUrl + "issues/1/gone.pdf"))
            val download = Robolectric.buildActivity(AlvaVexDownloadFile::class.java, intent).setup().get()
            assertTrue(AndroidHost.runUntil { download.isFinishing })
            // The failure ends in the loading-error toast; no file is left behind and no preview
            // is started.
            assertEquals(app.getString(com.alvavex.svenbenny.mibkit.R.string.pdf_error_loading), ShadowToast.getTextOfLatestToast())
            assertFalse(File(app.cacheDir, "share_pdf/gone.pdf").exists())
            assertEquals(null, shadowOf(app).nextStartedActivity)
        } finally {
            server.stop()
        }
    }
}
