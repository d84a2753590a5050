/*
 * Abstracts page lookup over unpacked grid content, so views need not read files themselves. Page
 * ids select the entries in grid.json and the folders holding each page.json. getPageId resolves a
 * link through the source page's links map.
 */
package com.alvavex.semblekit;

import com.alvavex.semblekit.model.blocks.PageInfo;
import com.alvavex.semblekit.model.pages.Page;

import java.io.File;

/**
 * Host of unpacked grid content (grid.json plus one folder with a page.json per page): finds pages
 * and follows the links between them.
 */
public interface SemblePageNavigator {
    PageInfo getPageInfo(String pageId);

    Page getPage(String pageId);

    File getGridContentDirectory();

    File getPageContentDirectory(String pageId);

    /**
     * Tells whether a page shows a link back.
     */
    boolean hasBackLink(String pageId);

    /**
     * Finds a page by tag, for internal links.
     */
    String getFirstPageWithTag(String tag);

    boolean isPageAvailable(String pageId);

    /** @return the page a link of the source page points at, or null */
    String getPageId(String linkId, String sourcePageId);
}
