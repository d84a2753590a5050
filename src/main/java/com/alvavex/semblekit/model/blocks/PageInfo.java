/*
 * Holds one page's entry from grid.json as Gson-filled private fields.
 */
package com.alvavex.semblekit.model.blocks;

import com.alvavex.semblekit.GridAppContentType;
import com.alvavex.semblekit.model.Tags;

import java.util.Map;

/**
 * A page's entry in grid.json: its type ("GeckoPage" or "PDFPage"), the PDF file of a PDF page,
 * its tags and its links (link id to target page id).
 */
public class PageInfo {
    private String pageType;
    private String pdfFileName;
    private Tags tags;
    /**
     * Link id to target page id; null when the page has no links key.
     */
    private Map<String, String> links;
    /**
     * Gson matches the enum constant by name; an unknown name or an absent key leaves it null.
     */
    private GridAppContentType gridAppContentType;

    public String getPageType() {
        return pageType;
    }

    public String getPdfFileName() {
        return pdfFileName;
    }

    public Tags getTags() {
        return tags;
    }

    public Map<String, String> getLinks() {
        return links;
    }

    public GridAppContentType getGridAppContentType() {
        return gridAppContentType;
    }
}
