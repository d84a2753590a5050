/*
 * Grid page that carries an RSS article along: every link it fires includes the article, so the
 * linked page receives it too. The article is stored in the arguments next to the usual page,
 * directory and transition values.
 */
package com.alvavex.svenbenny.applib.gridfragments

import com.alvavex.semblekit.events.LinkEvent
import com.pkmmte.pkrss.Article

/**
 * A grid page opened for an RSS article: the links of the page carry the article on to the page
 * they open.
 */
class ArticleGridPageFragment : GridPageFragment() {
    /**
     * Read from the arguments on every access; null if the argument is missing.
     */
    val article: Article?
        get() = requireArguments().getSerializable(ARG_ARTICLE) as Article?

    override fun createLinkEvent(linkId: String): LinkEvent =
            LinkEvent(-1, transition, linkId, pageId, activity, article)

    companion object {
        private const val ARG_ARTICLE = "article"

        @JvmStatic
        fun newInstance(pageId: String, pageDirectory: String, transition: Int, article: Article): ArticleGridPageFragment {
            val fragment = ArticleGridPageFragment()
            // Extends the base arguments, so onCreate in GridPageFragment still finds the page id,
            // directory and transition.
            fragment.arguments = arguments(pageId, pageDirectory, transition).apply { putSerializable(ARG_ARTICLE, article) }
            return fragment
        }
    }
}
