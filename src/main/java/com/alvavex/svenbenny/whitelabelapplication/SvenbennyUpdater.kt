/*
 * Runs one-time data migrations driven by a version string kept in private shared preferences.
 * update reads the saved version and parses it into a Version. When that version is below 5.4.0,
 * it runs ProgressiveMigrator over the my_issues download folder, then stores 9.0.0 to mark all
 * migrations done. Version orders values by major, minor and maintenance number in turn.
 */
package com.alvavex.svenbenny.whitelabelapplication

import android.content.Context
import android.os.Environment
import java.io.File

/**
 * This object runs one-time migrations of stored data when the app version saved in the
 * preferences is older than a known release.
 * Use the Version class provided to determine in what order different migrations should be run.
 */
internal object SvenbennyUpdater {
    private val VERSION_KEY = "svenbenny_version"
    private val PREFS_FILE = "svenbenny_update_prefs"

    /**
     * Stored versions below this one need the progressive migration.
     */
    private val PROGRESSIVE_RELEASE = Version(5, 4, 0)

    /**
     * Runs the update for any update that hasn't been run already based on version defined above
     */
    internal fun update(context: Context) {
        val prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)
        var currentVersion = prefs.getString(VERSION_KEY, null)
        // A missing version is recorded as done at once but treated as 0.0.0 for this run, so the
        // migration still runs once, and a stored 9.0.0 means nothing is left to do.
        if (currentVersion == null) {
            prefs.edit().putString(VERSION_KEY, "9.0.0").apply()
            currentVersion = "0.0.0"
        } else if (currentVersion == "9.0.0") {
            return
        }
        val current = Version(
            currentVersion
        )
        if (current < PROGRESSIVE_RELEASE) {
            // Without external storage the method returns before recording the version, so a
            // stored older version gets the migration tried again on the next call.
            val downloadDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: return
            (ProgressiveMigrator(
                downloadDir.absolutePath + File.separator + "my_issues"
            )).execute()
        }
        prefs.edit().putString(VERSION_KEY, "9.0.0").apply()
    }

    internal class Version : Comparable<Version> {
        var major: Int = 0
        var minor: Int = 0
        var maintenance: Int = 0

        /**
         * Expects at least three dot-separated integers: "5.4.0" gives 5, 4 and 0, and extra parts
         * are ignored, while fewer parts or non-numeric text throw.
         */
        constructor(version: String) {
            val versionSplit = version.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            major = Integer.valueOf(versionSplit[0])
            minor = Integer.valueOf(versionSplit[1])
            maintenance = Integer.valueOf(versionSplit[2])
        }

        constructor(major: Int, minor: Int, maintenance: Int) {
            this.major = major
            this.minor = minor
            this.maintenance = maintenance
        }

        override fun equals(o: Any?): Boolean {
            if (this === o) return true

            if (o !is Version) return false

            val version = o as Version?

            if (maintenance != version!!.maintenance) return false
            if (major != version.major) return false
            return minor == version.minor

        }

        /**
         * Compares major, then minor, then maintenance: for example, 5.3.9 against 5.4.0 has equal
         * majors and minor 3 < 4, so it returns -1.
         */
        override fun compareTo(another: Version): Int {
            if (major != another.major) {
                return if (major >= another.major) 1 else -1
            }
            if (minor != another.minor) {
                return if (minor >= another.minor) 1 else -1
            }
            return if (maintenance != another.maintenance) {
                if (maintenance >= another.maintenance) 1 else -1
            } else 0
        }
    }
}
