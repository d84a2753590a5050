/*
 * Moves issues left by an older app, listed in its SQLite database and stored as folders under the
 * external MIBs directory, into this app's issue directory. migrate() checks that the database
 * exists and the app config has arrived, then reads slug-to-(GUID, title) rows into issueMap and
 * asks the user to confirm. On confirmation, IssueMigrationTask works through each issue in the
 * background, checks it against the remote issue.xml, downloads the remaining XML entries, moves
 * the folder and marks the slug ready. On cancel or when the task ends, finish() deletes the old
 * database and MIBs folder and unlocks the orientation that migrate() locked.
 */
package com.alvavex.svenbenny.whitelabelapplication.elmorro

import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.database.SQLException
import android.database.sqlite.SQLiteDatabase
import android.os.AsyncTask
import android.text.TextUtils
import android.util.Log
import android.util.Pair

import com.alvavex.svenbenny.applib.events.SwitchFragmentEvent
import com.alvavex.svenbenny.applib.util.ScreenLockUtils
import com.alvavex.svenbenny.mibkit.utils.LogUtils
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo
import com.alvavex.svenbenny.whitelabelapplication.R
import com.alvavex.svenbenny.whitelabelapplication.WhiteLabelActivity
import com.alvavex.svenbenny.whitelabelapplication.adapters.BaseIssueGridViewAdapter

import de.greenrobot.event.EventBus

import guru.benson.pinch.Pinch

import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.lang.ref.WeakReference
import java.net.MalformedURLException
import java.net.URL
import java.util.ArrayList
import java.util.HashMap

import org.apache.commons.io.FileUtils
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import org.xmlpull.v1.XmlPullParserFactory

/**
 * Provides functions for migrating the issues of ElMorro to sven benny.
 */
class ElMorroMigrator(private val mContext: Context,
                      private val mSvenBennyIssueDir: String) {

    companion object {
        val LOG_TAG = "ElMorroMigrator"
    }

    /**
     * Shared between migrate() and the task: it is configured once in init, reset and shown by the
     * confirm button, and given a new max for each issue in onProgressUpdate.
     */
    private val mProgressDialog: ProgressDialog = ProgressDialog(mContext)
    private val mUrlTemplate: String
    private val mElMorroMIBDir: String
    /**
     * Set by migrate() before any dialog is shown; keyed by numeric slug, with Pair.first holding
     * the issue GUID and Pair.second the title.
     */
    private var issueMap: Map<Int, Pair<String, String>>? = null

    init {
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
        mProgressDialog.isIndeterminate = false
        mProgressDialog.setMessage(mContext.resources.getString(
                R.string.migrate_progress_msg))
        mProgressDialog.setCancelable(false)
        // Base address; the task appends "v5/issues/<slug>/content" to it, so it must end with a
        // slash.
        mUrlTemplate = mContext.resources.getString(R.string.service_plus_url)
        // Each legacy issue is expected in a hidden folder named "." plus its GUID below this
        // directory.
        mElMorroMIBDir = "${mContext.getExternalFilesDir(null)}${File.separator}" +
			"MIBs"
    }


    /**
     * Returns null when the database cannot be opened or queried (SQLException) and also when the
     * issue table has no rows, because the map is created only after moveToFirst succeeds. Rows
     * with a null slug are skipped. Slugs must be integer text, for example "42" becomes key 42. A
     * duplicate slug replaces the earlier row.
     */
    private fun extractElMorroIssues(): Map<Int, Pair<String, String>>? {
        var toReturn: Map<Int, Pair<String, String>>? = null
        try {
            val db = SQLiteDatabase.openDatabase(
                    mContext.getDatabasePath("elMorro.sqlite").toString(),
                    null, SQLiteDatabase.OPEN_READONLY)
            val cursor = db.rawQuery("select * from issue", null)
            if (cursor.moveToFirst()) {
                toReturn = HashMap<Int, Pair<String, String>>()
                while (!cursor.isAfterLast) {
                    val slug = cursor.getString(cursor.getColumnIndexOrThrow(
                            "slug"))
                    val savedUUID = cursor.getString(
                            cursor.getColumnIndexOrThrow("issueGUID"))
                    val title = cursor.getString(
                            cursor.getColumnIndexOrThrow("title"))
                    slug?.apply {
                        toReturn[slug.toInt()] = Pair(savedUUID, title)
                    }
                    cursor.moveToNext()
                }
            }
            db.close()
        } catch (e: SQLException) {
            Log.e(LOG_TAG, "No migration possible")
        }
        return toReturn
    }

    /**
     * Runs after the task finishes or when the user cancels. Deleting the database makes later
     * migrate() calls return at once, and the whole MIBs folder is removed, including folders of
     * issues that failed to migrate.
     */
    private fun finish() {
        if (killElMorroOnceAndForAll()) {
            Log.i(LOG_TAG, "database deleted")
        }
        FileUtils.deleteQuietly(File(mElMorroMIBDir))

        ScreenLockUtils.unlockScreenOrientation(mContext as Activity?)
    }

    /**
     * True only if the database file was actually deleted.
     */
    private fun killElMorroOnceAndForAll(): Boolean {
        return mContext.getDatabasePath("elMorro.sqlite").delete()
    }


    /**
     * Use this method to start the migration.
     */
    fun migrate() {
        // With no legacy database there is nothing to do, which is also the state after finish()
        // has run.
        if (!mContext.getDatabasePath("elMorro.sqlite").exists()) {
            Log.i(LOG_TAG, "No conversion necessary")
            return
        }
            // Returns without deleting anything, so a later call can migrate once the app config
            // is available.
            if (!FulfillmentService.getService()!!.isAppConfigReceived) {
                Log.i(LOG_TAG,
                        "Do not migrate before getting appconfig.")
                return
            }
        issueMap = extractElMorroIssues()

        // Nothing to migrate, so the database is removed to stop future checks; the screen has not
        // been locked yet, so no unlock is needed.
        if (issueMap == null || issueMap!!.size == 0) {
            killElMorroOnceAndForAll()
            return
        }

        // Locked only after all early returns; finish() is the matching unlock.
        ScreenLockUtils.lockScreenOrientation(mContext as Activity?)

        // Built ahead but shown only from the confirm button when a login is needed. Its OK button
        // switches to the account screen; finish() is not called on this path, so the database
        // stays and migrate() can offer the migration again.
        val loginAlertDialogBuilder = AlertDialog.Builder(mContext)
        loginAlertDialogBuilder.setMessage("You need to log in before " +
                "attempting to migrate issues.")
        loginAlertDialogBuilder.setTitle("Error, login required.")
        loginAlertDialogBuilder.setNeutralButton(android.R.string.ok) { di, which ->
            di.dismiss()
            EventBus.getDefault().post(SwitchFragmentEvent(
                    mContext.resources.getString(
                            R.string.myaccount_title)))
        }

        val alertDialogBuilder = AlertDialog.Builder(mContext)
        // The issue count fills the format argument in migrate_msg, for example 3 for three issue
        // rows.
        alertDialogBuilder.setMessage(String.format(
                mContext.resources.getString(R.string.migrate_msg),
                issueMap!!.size))
        alertDialogBuilder.setTitle(R.string.migrate_title)

        // With the account feature enabled and no session token, the login dialog replaces this
        // one. Otherwise progress starts at 0/0; the real max is set per issue once its entry list
        // is known.
        alertDialogBuilder.setPositiveButton(android.R.string.ok) { di, which ->
            if (WhiteLabelActivity.isMyAccountEnabled() &&
                    FulfillmentService.getService()!!.getSessionToken() == null) {
                //Show the login dialog.
                loginAlertDialogBuilder.setCancelable(false).create().show()
                di.dismiss()
                return@setPositiveButton
            }
            di.dismiss()
            mProgressDialog.progress = 0
            mProgressDialog.max = 0
            mProgressDialog.show()
            IssueMigrationTask(mContext, mProgressDialog, issueMap!!).execute()
        }
        // Cancelling discards the legacy data through finish() without migrating anything.
        alertDialogBuilder.setNegativeButton(android.R.string.cancel
        ) { di, which ->
            finish()
            di.dismiss()
        }
        alertDialogBuilder.setCancelable(false).create().show()
    }

    /**
     * Inner class so it can read the directory and URL fields and call finish(). Context and
     * dialog are held weakly so the task does not keep them alive.
     */
    inner class IssueMigrationTask(
            context: Context,
                            dialog: ProgressDialog,
                            private val issues:
                            Map<Int, Pair<String, String>>
    ) : AsyncTask<Any?, String, Any?>() {

        private val contextRef: WeakReference<Context> = WeakReference(context)
        private val dialogRef: WeakReference<ProgressDialog>
                = WeakReference(dialog)
        /**
         * Filled on the background thread and read in onPostExecute to build the summary.
         */
        private val failedTitles = ArrayList<String>()
        /**
         * Read once when the task is built, on the thread that creates it.
         */
        private val userAgent: String =
                FulfillmentService.getService()!!.getUserAgent()!!

        /**
         * Handles issues one after another. An issue fails if its archive listing is null, its
         * GUID does not match, a later download fails or the move fails.
         */
        protected override fun doInBackground(
                vararg params: Any?): Any? {
            val sessionToken = FulfillmentService.getService()!!.getSessionToken()
            for ((key, value) in issues.entries) {
                val slugId = key.toString()
                val issueGUID = value.first as String
                val title = value.second as String
                Log.d(LOG_TAG, "Entry contains key: " + key + " and value: " + issueGUID)
                // Issues whose legacy folder is missing are skipped silently and are not reported
                // as failed.
                val destDir = File(
                        mElMorroMIBDir + File.separator + "." + issueGUID)
                if (destDir.exists()) {
                    // For example the template plus "v5/issues/42/content?session_token=abc", or
                    // with no query string when there is no token.
                    val url = "$mUrlTemplate" +
                            "v5/issues/$slugId/content" + (
                                if (sessionToken != null) "?session_token=" +
                                    sessionToken else "")
                    val pinch: Pinch
                    try {
                        pinch = Pinch(URL(url), userAgent)
                    } catch (e: MalformedURLException) {
                        e.printStackTrace()
                        continue
                    }
                    val entries = pinch.parseCentralDirectory()

                    var sensibleIssue = false
                    if (entries != null) {
                        val progDialog = dialogRef.get()
                        // The entry count becomes the bar maximum for this issue, for example 120
                        // entries gives max 120.
                        publishProgress("Migrating issue " + title,
                                entries.size.toString())
                        // Only the first entry ending in issue.xml is handled. Removing it from
                        // the list is harmless because the loop always breaks right after. If no
                        // such entry exists, sensibleIssue stays false and the issue fails.
                        outer@ for (e in entries) {
                            if (!e.name.endsWith("issue.xml")) {
                                continue
                            }
                            try {
                                pinch.downloadFile(e, destDir.absolutePath)
                            } catch (ex: IOException) {
                                LogUtils.e(LOG_TAG, "error downloading: " +
                                        e.name, ex)
                            } catch (ex: InterruptedException) {
                                LogUtils.e(LOG_TAG,
                                        "download was canceled", ex)
                            }
                            entries.remove(e)
                            progDialog?.incrementProgressBy(1)
                            // Identify issue
                            val issueXML = File(
                                   destDir.absolutePath + File.separator
                                           + "issue.xml")
                            if (issueXML.exists()) {
                                var issue: FileInputStream? = null
                                var remoteIssueGUID: String? = null
                                try {
                                    issue = FileInputStream(issueXML)
                                    val xpp = XmlPullParserFactory.newInstance()
                                    .newPullParser()
                                    xpp.setInput(issue, null)
                                    var eventType = xpp.eventType

                                    // Scans the whole document; if several issue-guid tags occur,
                                    // the last one wins.
                                    while (eventType != XmlPullParser.END_DOCUMENT) {
                                        if (eventType == XmlPullParser.START_TAG) {
                                            if ("issue-guid".equals(xpp.name,
                                                            ignoreCase = true)) {
                                                //Found the node we wanted.
                                                remoteIssueGUID = xpp.nextText()
                                            }
                                        }
                                        eventType = xpp.next()
                                    }
                                } catch (ex: XmlPullParserException) {
                                    LogUtils.e(LOG_TAG,
                                            "error parsing issue.xml", ex)
                                } catch (ex: IOException) {
                                    LogUtils.e(LOG_TAG,
                                            "error parsing issue.xml", ex)
                                } finally {
                                    try {
                                        issue?.close()
                                    } catch (ignored: IOException) {
                                    }
                                }
                                // The issue counts as valid only when the remote GUID equals the
                                // locally stored one; a missing tag (null) never matches.
                                sensibleIssue = TextUtils.equals(
                                        remoteIssueGUID, issueGUID)
                                LogUtils.d(LOG_TAG, "local issueGUID: " +
                                        issueGUID + " remote issueGUID: " +
                                        remoteIssueGUID)
                            }
                            break@outer
                        }
                        if (sensibleIssue) {
                            //Download the rest.
                            for (e in entries) {
                                if (e.name.endsWith(".xml")) {
                                    try {
                                        pinch.downloadFile(e,
                                                destDir.absolutePath)
                                    } catch (ex: IOException) {
                                        sensibleIssue = false
                                        Log.e(LOG_TAG, "error downloading: " +
                                                e.name)
                                        break
                                    } catch (ex: InterruptedException) {
                                        sensibleIssue = false
                                        LogUtils.e(LOG_TAG,
                                                "download was canceled", ex)
                                        break
                                    }
                                }
                                progDialog?.incrementProgressBy(1)
                            }
                        }
                        // The destination is the issue directory string with the slug appended
                        // directly, so mSvenBennyIssueDir must end with a separator, for example
                        // "/issues/" plus "42".
                        if (sensibleIssue) {
                            try {
                                FileUtils.moveDirectory(destDir,
                                        File(mSvenBennyIssueDir + slugId))
                            } catch (ex: IOException) {
                                LogUtils.e(LOG_TAG, "error moving: " + title, ex)
                                failedTitles.add(title)
                                continue
                            }
                            val context = contextRef.get()
                            // Marks the slug ready under its string key in the adapter's
                            // preferences so the issue grid treats it as available.
                            val settings = context!!.getSharedPreferences(
                                    BaseIssueGridViewAdapter.ADAPTER_SETTINGS, 0)
                            settings.edit().putInt(slugId,
                                    ProductInfo.STATE_READY)
                                    .apply()
                        } else {
                            failedTitles.add(title)
                        }
                    } else {
                        failedTitles.add(title)
                    }
                }
            }
            return null
        }

        /**
         * The summary appears only while the progress dialog is still showing and the context is
         * alive. finish() runs in every case, removing the database and all legacy folders.
         */
        protected override fun onPostExecute(result: Any?) {
            val d = dialogRef.get()
            val c = contextRef.get()
            if (d != null && d.isShowing && c != null) {
                d.dismiss()
                val finalMessage = StringBuilder()
                // Builds the prefix, each failed title quoted on its own line, then the suffix;
                // with no failures only the done text is used.
                if (failedTitles.size != 0) {
                    finalMessage.append(c.resources.getString(
                            R.string.migration_done_failed_prefix))
                    for (failedTitle in failedTitles) {
                        finalMessage.append('"')
                                .append(failedTitle).append('"').append('\n')
                    }
                    finalMessage.append(c.resources.getString(
                            R.string.migration_done_failed_suffix))
                } else {
                    finalMessage.append(c.resources.getString(
                            R.string.migration_done_title))
                }

                val alertDialogBuilder = AlertDialog.Builder(c)
                alertDialogBuilder.setMessage(finalMessage.toString())
                alertDialogBuilder.setTitle(c.resources.getString(
                        R.string.migration_done_title))
                alertDialogBuilder.setCancelable(false)
                alertDialogBuilder.setPositiveButton(android.R.string.ok) { dialogInterface, which ->
                    dialogInterface.dismiss()
                }
                alertDialogBuilder.show()
            }
            finish()
        }

        /**
         * Receives the message and the entry count from doInBackground as strings and restarts the
         * bar at 0 for each issue.
         */
        protected override fun onProgressUpdate(vararg values: String) {
            val title = values[0]
            val size = values[1].toInt()
            val d = dialogRef.get()!!
            d.setMessage(title)
            d.max = size
            d.progress = 0
        }
    }
}
