/*
 * Shows a PDF issue as a horizontal pager of pages, with a thumbnail scrubber strip below.
 * onCreateView opens the "data" file with PdfRenderer and writes any missing thumbnails. It then
 * builds the page adapter and the scrubber adapter. A page-change listener keeps the scrubber
 * highlight, the scrubber scroll position and a posted VerticalSelectedEvent in step with the
 * pager. JumpEvents arrive on the main thread between onStart and onStop and move the pager to a
 * bookmarked page. onDestroyView hands cleanup to the page adapter.
 */
package com.alvavex.svenbenny.applib.fragments

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.alvavex.svenbenny.applib.R
import com.alvavex.svenbenny.mibkit.adapters.PDFViewAdapter
import com.alvavex.svenbenny.mibkit.adapters.PdfScrubberViewPagerAdapter
import com.alvavex.svenbenny.mibkit.events.JumpEvent
import com.alvavex.svenbenny.mibkit.events.VerticalSelectedEvent
import com.alvavex.svenbenny.mibkit.interfaces.FavoriteCallbacks
import com.alvavex.svenbenny.mibkit.views.PdfViewPager
import de.greenrobot.event.EventBus
import java.io.File
import java.io.FileOutputStream

/**
 * Reader of a PDF issue. Its folder holds the PDF as "data", a "thumbnails" folder with one small
 * PNG per page (made here on first opening) and the full pages, named by index, which
 * PDFViewAdapter renders in the background.
 */
class ShowPdfContentFragment : BaseFragment() {
    /**
     * The folder that holds "data" and "thumbnails"; it is read from the arguments in onCreate.
     */
    var pdfPath: String? = null
    var pdfName: String? = null
    private var pdfAdapter: PDFViewAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both values may be null if newInstance was given null.
        pdfPath = requireArguments().getString(ARG_PATH)
        pdfName = requireArguments().getString(ARG_NAME)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_show_pdf_content, container, false)
        val pager = view.findViewById<PdfViewPager>(R.id.pdf_view_pager)
        val scrubber = view.findViewById<RecyclerView>(R.id.pdf_scrubber)
        scrubber.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        // These stay null when there is no "data" file; the adapter is then built without a
        // renderer.
        var renderer: PdfRenderer? = null
        var descriptor: ParcelFileDescriptor? = null
        val data = File(pdfPath, "data")
        if (data.exists()) {
            descriptor = ParcelFileDescriptor.open(data, ParcelFileDescriptor.MODE_READ_ONLY)
            renderer = PdfRenderer(descriptor)
            // Thumbnails are written synchronously, before either adapter is built.
            writeThumbnails(renderer)
        }
        // The renderer and descriptor are not closed here; they pass to the adapter, whose destroy
        // runs in onDestroyView.
        pdfAdapter = PDFViewAdapter(requireContext(), pdfPath, scrubber, pdfName, activity as? FavoriteCallbacks,
                renderer, null, descriptor)
        pager.adapter = pdfAdapter
        val scrubberAdapter = PdfScrubberViewPagerAdapter(requireContext(), pdfPath, pager, pdfPath)
        scrubber.adapter = scrubberAdapter
        // One listener keeps three things in step for every page change: the highlight, the scroll
        // position and the event.
        pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                scrubberAdapter.setCurrentItemPosition(position)
                scrubber.scrollToPosition(position)
                postSelected(position)
            }
        })
        // Defaults to 0 when the argument is missing.
        val page = requireArguments().getInt(ARG_PAGE)
        pager.currentItem = page
        // The opening page gets its scrubber highlight and its event here, not only through the
        // listener.
        scrubberAdapter.setCurrentItemPosition(page)
        postSelected(page)
        return view
    }

    /** Renders the missing page thumbnails, 200 pixels wide, into thumbnails/<index>. */
    private fun writeThumbnails(renderer: PdfRenderer) {
        val dir = File(pdfPath, "thumbnails")
        dir.mkdirs()
        for (i in 0 until renderer.pageCount) {
            val file = File(dir, i.toString())
            // Existing thumbnails are skipped, so reopening an issue renders only the missing
            // pages.
            if (file.exists()) continue
            val page = renderer.openPage(i)
            // The height keeps the page's aspect ratio: a 600 × 800 page gives 200 × 266 (integer
            // division). maxOf keeps a very wide page from giving a height of 0, which
            // createBitmap rejects.
            val bitmap = Bitmap.createBitmap(200, maxOf(1, 200 * page.height / page.width), Bitmap.Config.ARGB_8888)
            // Without the white fill, unpainted areas of the page would stay transparent in the
            // PNG.
            bitmap.eraseColor(Color.WHITE)
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
            // PdfRenderer allows only one open page at a time, so each page is closed before the
            // next is opened.
            page.close()
            // PNG is lossless, so the quality value of 100 has no effect.
            FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }

    /**
     * Tells event subscribers which page is showing; isPdfContent marks the position as a PDF
     * page.
     */
    private fun postSelected(position: Int) {
        val event = VerticalSelectedEvent()
        event.mPosition = position
        event.isPdfContent = true
        EventBus.getDefault().post(event)
    }

    override fun onStart() {
        super.onStart()
        // Registration follows onStart/onStop, so JumpEvents posted while the fragment is stopped
        // are not received.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        EventBus.getDefault().unregister(this)
        super.onStop()
    }

    override fun onDestroyView() {
        // Null-safe, because onCreateView may have failed before the adapter was assigned.
        pdfAdapter?.destroy()
        super.onDestroyView()
    }

    /** A bookmark picked in the favourites dialog opens its page. */
    fun onEventMainThread(event: JumpEvent) {
        // Negative positions are ignored. If the view is already gone, the lookup yields null and
        // nothing moves.
        if (event.mVerticalPosition >= 0) {
            view?.findViewById<PdfViewPager>(R.id.pdf_view_pager)?.currentItem = event.mVerticalPosition
        }
    }

    /** Writes the page image as <directory>/<page>.png for sharing. */
    fun saveScreenShotToShare(bitmap: Bitmap?, directory: File, page: Int): File {
        // An existing file for the same page is overwritten. A null bitmap leaves an empty file.
        val file = File(directory, "$page.png")
        FileOutputStream(file).use { bitmap?.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }

    /**
     * The reader has no pull-to-refresh, so the request is ignored.
     */
    override fun showPullToRefresh(show: Boolean) {}

    companion object {
        private const val ARG_PATH = "pdf_path"
        private const val ARG_NAME = "pdf_name"
        private const val ARG_PAGE = "pdf_page"

        /**
         * The arguments bundle carries the values, so they come back when the fragment is
         * recreated.
         */
        fun newInstance(pdfPath: String?, pdfName: String?, page: Int): ShowPdfContentFragment {
            val fragment = ShowPdfContentFragment()
            fragment.arguments = Bundle().apply {
                putString(ARG_PATH, pdfPath)
                putString(ARG_NAME, pdfName)
                putInt(ARG_PAGE, page)
            }
            return fragment
        }
    }
}
