package com.alvavex.svenbenny.whitelabelapplication

import android.os.AsyncTask
import java.io.File
import java.io.IOException
import org.apache.commons.io.FileUtils

/**
 *
 * Creates a download marker file in every vertical directory
 * of the issues found in the library directory.
 *
 */
internal class ProgressiveMigrator : AsyncTask<Void?, Void?, Void?> {
    /**
     * Root directory whose issue subdirectories get markers.
     */
    private val mLibraryPath: String

    constructor(mLibraryPath: String) {
        this.mLibraryPath = mLibraryPath
    }

    private val localIssueDirectories: Array<File>?
        get() {
            val library = File(mLibraryPath)
            // Null when the library path is missing or not a directory, so the task then does
            // nothing.
            return if (library.exists() && library.isDirectory) {
                library.listFiles { pathname -> isIssueDirectory(pathname) }
            } else {
                null
            }
        }

    /**
     * creates a download marker file in each vertical directory of the issue
     * @param issueDirectory The directory of the issue.
     */
    fun createVerticalDownloadMarkers(issueDirectory: File) {
        // A missing verticals directory makes listFiles return null, and that issue is skipped.
        val verticalsDir = File(issueDirectory, "verticals")
        val verticals = verticalsDir.listFiles { file -> acceptDirectory(file) }
        verticals?.let {
            for (vertical in it) {
                try {
                    // touch creates an empty marker or updates its timestamp, so running the
                    // migration again does no harm.
                    FileUtils.touch(File(vertical, ".downloaded"))
                } catch (e: IOException) {
                    // Skip verticals whose marker can't be created
                }
            }
        }
    }

    /**
     * Creates the vertical download markers of every local issue.
     * @return null for Void
     */
    override fun doInBackground(vararg params: Void?): Void? {
        val issueDirectories = localIssueDirectories
        if (issueDirectories == null) {
            return null
        }
        for (issue in issueDirectories) {
            createVerticalDownloadMarkers(issue)
        }
        return null
    }

    companion object {
        fun acceptDirectory(directory: File): Boolean {
            return directory.isDirectory
        }

        fun isIssueDirectory(directory: File): Boolean {
            return if (directory.exists() && directory.isDirectory) {
                // A directory counts as an issue only if it holds an issue.xml file.
                File(directory.path + File.separator + "issue.xml").exists()
            } else {
                false
            }
        }
    }
}
