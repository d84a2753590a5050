/*
 * Drives ContentReaderActivity under Robolectric with each kind of content it opens: an html
 * folder, a grid of pages, a PDF as downloaded, and a folder of pre-rendered PDF pages. Each test
 * writes its content into the app's files directory, starts the activity through open, finds the
 * fragment by its tag and checks what it loaded. It polls with AndroidHost.runUntil where a view
 * or file appears only after setup.
 */
package com.alvavex.designd.reader.activity

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.view.ViewGroup
import com.alvavex.svenbenny.applib.fragments.ShowPdfContentFragment
import com.alvavex.svenbenny.applib.fragments.ZipReaderFragment
import com.alvavex.svenbenny.applib.gridfragments.GridPageFragment
import com.alvavex.svenbenny.applib.services.FavoritesService
import com.alvavex.svenbenny.mibkit.adapters.PDFViewAdapter
import com.alvavex.svenbenny.mibkit.services.download.PDFContentUnziper
import com.alvavex.svenbenny.mibkit.views.PdfViewPager
import com.alvavex.svenbenny.whitelabelapplication.AndroidHost
import com.alvavex.svenbenny.whitelabelapplication.OtherReadersTest
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ContentReaderActivityTest {
    /**
     * JUnit builds a new instance per test, so FavoritesService is bound again before every test.
     */
    private val app = RuntimeEnvironment.getApplication().also { AndroidHost.bindServices(FavoritesService::class.java) }

    /**
     * Passes the content type, path and start page as extras and runs setup, which takes the
     * activity through create, start and resume. The path defaults to the folder itself.
     */
    private fun open(type: String, dir: File, page: Int = 0, path: String = dir.path) = Robolectric.buildActivity(ContentReaderActivity::class.java,
        Intent(app, ContentReaderActivity::class.java).putExtra(ContentReaderActivity.CONTENT_TYPE, type)
            .putExtra(ContentReaderActivity.FILE_PATH, path).putExtra(ContentReaderActivity.FILE_PAGE_POS, page)).setup().get()

    /** The first activity of a fresh process (no app activity ran before it): the html folder's index.html loads. */
    @Test
    fun opensHtmlAsTheProcesssFirstActivity() {
        val dir = File(app.filesDir, "html").apply { mkdirs() }
        File(dir, "index.html").writeText("<html><body>Issue</body></html>")
        // The html path is given with a trailing slash, and the loaded URL is expected to be the
        // folder's index.html.
        val activity = open("html", dir, path = dir.path + "/")
        val html = activity.supportFragmentManager.findFragmentByTag(ContentReaderActivity.HTML_CONTENT_FRAGMENT_TAG) as ZipReaderFragment
        // startsWith is used because a query string follows the question mark.
        assertTrue(shadowOf(html.mWebView).lastLoadedUrl.startsWith("file://${dir.path}/index.html?"))
    }

    @Test
    fun opensAGridOnItsStartPage() {
        val dir = File(app.filesDir, "grid")
        // grid.json names home as the start page; that page's own description lives in
        // home/page.json.
        File(dir, "grid.json").apply { parentFile!!.mkdirs() }.writeText("""{"appInfo":{"startPage":"home"},"grid":{"home":{"pageType":"GeckoPage"}}}""")
        File(dir, "home/page.json").apply { parentFile!!.mkdirs() }.writeText("""{"id":"home","title":"Home","blocks":[]}""")
        val activity = open("grid", dir)
        val page = { activity.supportFragmentManager.findFragmentByTag(ContentReaderActivity.GRID_CONTENT_FRAGMENT_TAG) as GridPageFragment? }
        // The grid page fragment is added after setup returns, so the test polls until its view
        // exists.
        assertTrue(AndroidHost.runUntil { page()?.view != null })
        assertEquals("home", page()!!.pageId)
    }

    /** A PDF as its download leaves it; the reader's share action sends the page shown, whose screenshot is written beside it. */
    @Test
    @Config(shadows = [OtherReadersTest.Renderer::class, OtherReadersTest.RendererPage::class])
    fun opensAPdfOnItsPageAndMakesThePagesShareScreenshot() {
        val dir = File(app.filesDir, "pdf").apply { mkdirs() }
        // Three 200 by 300 point pages are saved as the single data file that a download leaves.
        PDDocument().use { pdf -> repeat(3) { pdf.addPage(PDPage(PDRectangle(200f, 300f))) }; pdf.save(File(dir, "data")) }
        // unZipPDF turns the data file into the folder layout the reader expects.
        PDFContentUnziper(File(dir, "data").path, app).unZipPDF(dir.path)
        val activity = open("pdf", dir, page = 1)
        val pdf = activity.supportFragmentManager.findFragmentByTag(ContentReaderActivity.PDF_CONTENT_FRAGMENT_TAG) as ShowPdfContentFragment
        // page = 1 asks for the second page, so the pager's current item must be index 1.
        assertEquals(1, pdf.requireView().findViewById<PdfViewPager>(com.alvavex.svenbenny.applib.R.id.pdf_view_pager).currentItem)
        // File.length is 0 for a missing file, so this waits for the screenshot to exist and to
        // hold data.
        assertTrue(AndroidHost.runUntil { File(dir, "screenshots/1.png").length() > 0 })
        // single() also fails if the share intent carries more than one stream URI.
        assertEquals("1.png", activity.shareIntent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!.single().lastPathSegment)
    }

    /** A PDF whose pages were all rendered before (its data file then deleted) counts every page, up to the last. */
    @Test
    fun aFullyRenderedPdfCountsAllItsPages() {
        val dir = File(app.filesDir, "rendered")
        // Only rendered page files and their thumbnails exist, with no data file, yet three pages
        // are expected.
        for (name in listOf("0", "1", "2", "thumbnails/0", "thumbnails/1", "thumbnails/2")) File(dir, name).apply { parentFile!!.mkdirs() }.writeText("page")
        assertEquals(3, PDFViewAdapter(app, dir.path, null, "rendered", null, null, null, null).count)
    }

    /** A grid link to a page of PDF type hands the PDF to a viewer app with the grant to read it. */
    @Test
    fun aGridLinkToAPdfPageLetsTheViewerReadIt() {
        val dir = File(app.filesDir, "gridpdf")
        File(dir, "grid.json").apply { parentFile!!.mkdirs() }.writeText("""{"appInfo":{"startPage":"home"},"grid":{
            "home":{"pageType":"GeckoPage","links":{"toDoc":"doc"}},"doc":{"pageType":"PDFPage","pdfFileName":"doc.pdf"}}}""")
        File(dir, "home/page.json").apply { parentFile!!.mkdirs() }.writeText("""{"id":"home","blocks":[{"id":"toDoc","type":"image","rect":[0,0,100,50]}]}""")
        val viewer = ComponentName("com.example.pdfviewer", "com.example.pdfviewer.ViewerActivity")
        // Registers a viewer activity with a filter for viewing application/pdf in the default
        // category, so the click's intent has an activity to resolve to.
        shadowOf(app.packageManager).addActivityIfNotPresent(viewer)
        shadowOf(app.packageManager).addIntentFilterForActivity(viewer, IntentFilter(Intent.ACTION_VIEW, "application/pdf").apply { addCategory(Intent.CATEGORY_DEFAULT) })
        val activity = open("grid", dir)
        val page = { activity.supportFragmentManager.findFragmentByTag(ContentReaderActivity.GRID_CONTENT_FRAGMENT_TAG) as GridPageFragment? }
        assertTrue(AndroidHost.runUntil { page()?.view != null })
        page()!!.requireView().findViewById<ViewGroup>(com.alvavex.svenbenny.applib.R.id.grid_page_blocks).getChildAt(0).performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals("application/pdf", started.type)
        // The flags are the failure message, so a missing read grant shows which flags were set.
        assertTrue(started.flags.toString(), started.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }
}
