/*
 * Keeps grid state for the whole process in one lazily created instance. Hosts and page fragments
 * reach it through getInstance(). The fields are plain public ones that any caller reads and
 * writes directly.
 */
package com.alvavex.semblekit;

import androidx.fragment.app.Fragment;

import com.alvavex.semblekit.model.blocks.AppContent;

/**
 * The grid content loaded last (grid.json) and the state of its page stack, shared by the hosts
 * and the page fragments.
 */
public class GridAppContentSingleton {
    /**
     * Created on the first getInstance() call; synchronized makes that first creation happen once.
     */
    private static GridAppContentSingleton sInstance;

    /**
     * Starts as an empty AppContent, so getGrid() returns null until real content replaces it.
     */
    public AppContent appContent = new AppContent();
    public Fragment gridFragment;
    /** 1 once a PDF page was handed to an outside viewer */
    public int pdfToIssue;
    /** set by a pull-to-refresh so the next restore does not rebuild the grid */
    public boolean pullToRefresh;
    /** enter, exit, pop enter and pop exit animations of the last page transition */
    public int[] transitionType;
    public String startPage;

    public static synchronized GridAppContentSingleton getInstance() {
        if (sInstance == null) {
            sInstance = new GridAppContentSingleton();
        }
        return sInstance;
    }

    public void setStartPage(String startPage) {
        this.startPage = startPage;
    }

    public void setTransitionType(int[] transitionType) {
        this.transitionType = transitionType;
    }
}
