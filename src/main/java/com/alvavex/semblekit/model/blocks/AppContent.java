/*
 * Mirrors grid.json. Gson fills the private fields, and the getters return null for keys the file
 * lacks.
 */
package com.alvavex.semblekit.model.blocks;

import java.util.Map;

/**
 * grid.json: the app's start page and the info of every page, keyed by page id.
 */
public class AppContent {
    private AppInfo appInfo;
    /**
     * Keys are page ids, the same ids SemblePageNavigator takes.
     */
    private Map<String, PageInfo> grid;

    public AppInfo getAppInfo() {
        return appInfo;
    }

    public Map<String, PageInfo> getGrid() {
        return grid;
    }

    public static class AppInfo {
        private String startPage;

        public String getStartPage() {
            return startPage;
        }
    }
}
