/*
 * Builds a page of grid content from the host activity, which must be a SemblePageNavigator. Each
 * block becomes a view placed in a FrameLayout by margins and scaled so that the page fills the
 * screen width. Blocks listed as links post a LinkEvent on EventBus when tapped. The back button
 * shows only when the navigator reports a back link for the page, and it closes the page through
 * the host activity. Subclasses change what a link carries by overriding createLinkEvent.
 */
package com.alvavex.svenbenny.applib.gridfragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.alvavex.semblekit.GridAppContentSingleton
import com.alvavex.semblekit.SemblePageNavigator
import com.alvavex.semblekit.blockviews.BlockView
import com.alvavex.semblekit.blockviews.SembleVideoView
import com.alvavex.semblekit.events.LinkEvent
import com.alvavex.semblekit.model.blocks.Block
import com.alvavex.semblekit.model.blocks.VideoBlock
import com.alvavex.svenbenny.applib.AlvaVexActivity
import com.alvavex.svenbenny.applib.R
import com.alvavex.svenbenny.applib.fragments.BaseFragment
import de.greenrobot.event.EventBus

/**
 * One page of grid (Semble) content: the blocks of its page.json, placed by their frames and
 * scaled to the width of the screen. A block whose id is one of the page's links opens the linked
 * page when tapped; a page with a back link shows a button that closes it.
 */
open class GridPageFragment : BaseFragment() {
    /**
     * pageId and pageDirectory are set in onCreate and must not be read before it.
     */
    lateinit var pageId: String
    lateinit var pageDirectory: String
    /**
     * Passed unchanged into every LinkEvent.
     */
    var transition = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Throws if the fragment was created without these arguments, so instances must come from
        // newInstance or arguments().
        pageId = requireArguments().getString(ARG_PAGE_ID)!!
        pageDirectory = requireArguments().getString(ARG_DIRECTORY)!!
        transition = requireArguments().getInt(ARG_TRANSITION)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_grid_page, container, false)
        val blocksLayout = view.findViewById<FrameLayout>(R.id.grid_page_blocks)
        // Throws ClassCastException if the host activity is not a SemblePageNavigator.
        val navigator = activity as SemblePageNavigator
        val page = navigator.getPage(pageId)
        val links = navigator.getPageInfo(pageId)?.links
        // An unknown page leaves the layout empty instead of failing.
        val blocks = page?.blocks ?: emptyList()
        // The page width is the right edge of the block that reaches furthest right.
        val pageWidth = blocks.maxOfOrNull { it.rect.x + it.rect.width } ?: 0f
        // Example: blocks ending at 768 on a 1536 px wide screen give a scale of 2. A block at x =
        // 100 with width 200 then gets a left margin of 200 px and a width of 400 px. With no
        // blocks, or a width of 0, the scale stays 1 and no division by zero occurs.
        val scale = if (pageWidth > 0) resources.displayMetrics.widthPixels / pageWidth else 1f
        for (block in blocks) {
            val blockView = createBlockView(block)
            val params = FrameLayout.LayoutParams((block.rect.width * scale).toInt(), (block.rect.height * scale).toInt())
            params.leftMargin = (block.rect.x * scale).toInt()
            params.topMargin = (block.rect.y * scale).toInt()
            // Only blocks whose id is a key of the page's links respond to taps; the others get no
            // click listener.
            if (links != null && links.containsKey(block.id)) {
                blockView.setOnClickListener { EventBus.getDefault().post(createLinkEvent(block.id)) }
            }
            blocksLayout.addView(blockView, params)
        }
        val back = view.findViewById<View>(R.id.grid_page_back)
        back.visibility = if (navigator.hasBackLink(pageId)) View.VISIBLE else View.GONE
        back.setOnClickListener {
            val host = activity
            // The reverse animation exists only once a page opened with a transition.
            if (host is AlvaVexActivity) host.removeGridFragment(this, GridAppContentSingleton.getInstance().transitionType != null)
            // ContentReaderActivity takes grid pages off its back stack in onBackPressed.
            else host?.onBackPressed()
        }
        return view
    }

    /**
     * Video blocks need their own view type; every other block uses the plain BlockView.
     */
    private fun createBlockView(block: Block): BlockView =
            if (block is VideoBlock) SembleVideoView(requireContext(), block) else BlockView(requireContext(), block)

    /** The event that follows the link with the given id out of this page. */
    protected open fun createLinkEvent(linkId: String): LinkEvent =
            LinkEvent(2, transition, linkId, pageId, activity)

    /**
     * Grid pages have no pull-to-refresh, so the request is ignored.
     */
    override fun showPullToRefresh(show: Boolean) {}

    companion object {
        const val ARG_PAGE_ID = "page_id"
        const val ARG_DIRECTORY = "page_directory"
        const val ARG_TRANSITION = "transition"

        /**
         * Shared with subclasses, so they can add their own arguments to the same bundle.
         */
        fun arguments(pageId: String, pageDirectory: String, transition: Int) = Bundle().apply {
            putString(ARG_PAGE_ID, pageId)
            putString(ARG_DIRECTORY, pageDirectory)
            putInt(ARG_TRANSITION, transition)
        }

        @JvmStatic
        fun newInstance(pageId: String, pageDirectory: String, transition: Int): GridPageFragment {
            val fragment = GridPageFragment()
            fragment.arguments = arguments(pageId, pageDirectory, transition)
            return fragment
        }
    }
}
