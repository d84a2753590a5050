/*
 * Supports a single issue that ships with the app. It runs a Google Play licence check and reports
 * the result as one of three integer codes. It finds the downloaded main expansion file whose
 * number is closest to the installed version code without going over it. It also picks the first
 * asset in the "singleissue" folder after sorting. getExpansionFilePath and
 * isExpansionFilesDelivered both depend on getAppVersion, so the installed version code decides
 * which expansion file counts. The expected file size is read from a private preferences file, and
 * -1 means none was stored.
 */
package com.alvavex.svenbenny.whitelabelapplication.singleissue

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.provider.Settings
import com.google.android.vending.expansion.downloader.Helpers
import com.google.android.vending.licensing.AESObfuscator
import com.google.android.vending.licensing.APKExpansionPolicy
import com.google.android.vending.licensing.LicenseChecker
import com.google.android.vending.licensing.LicenseCheckerCallback
import com.alvavex.svenbenny.applib.comparators.AssetMibComparator
import com.alvavex.svenbenny.whitelabelapplication.R
import java.io.File
import java.io.IOException
import java.util.Arrays
import java.util.Collections
import java.util.regex.Pattern

object SingleIssueHelper {
    private const val PREF_EXP_FILE = "Single_issue_file"
    private const val PREF_EXP_FILENAME = "Single_issue_file_name"
    private const val PREF_EXP_FILESIZE = "Single_issue_file_size"

    /**
     * Reads the version code of the installed package. A missing package is rethrown as an
     * unchecked RuntimeException, so callers never get a fallback value.
     */
    private fun getAppVersion(context: Context): Int {
        return try {
            val packageInfo =
                context.packageManager.getPackageInfo(context.packageName, 0)
            packageInfo.versionCode
        } catch (e: PackageManager.NameNotFoundException) {
            throw RuntimeException("Could not get package name: $e")
        }
    }

    fun checkGooglePlayLicense(
        appContext: Context,
        listener: LicenseCheckListener
    ) {
        // The ANDROID_ID, together with the salt and the package name, ties the policy's stored
        // licence data to this app and this device.
        val deviceId = Settings.Secure.getString(
            appContext.contentResolver,
            Settings.Secure.ANDROID_ID
        )

        val aesObfuscator = AESObfuscator(
            SingleIssueDownloadService.SALT,
            appContext.packageName,
            deviceId
        )
        val policy = APKExpansionPolicy(appContext, aesObfuscator)
        val licenceCheckApplicationKey = appContext.resources.getString(R.string.brand_google_public_key)
        val checker = LicenseChecker(appContext, policy, licenceCheckApplicationKey)
        // The library calls this callback when the check is done.
        checker.checkAccess(object : LicenseCheckerCallback {
            // Each callback maps to one LicenseCheckListener code and drops the library's reason
            // or error code, so the listener cannot tell why access was denied or failed.
            override fun allow(reason: Int) {
                listener.licenseCheckCompleted(LicenseCheckListener.LICENCE_CHECK_ALLOW)
            }

            override fun dontAllow(reason: Int) {
                listener.licenseCheckCompleted(LicenseCheckListener.LICENCE_CHECK_DISALLOW)
            }

            override fun applicationError(errorCode: Int) {
                listener.licenseCheckCompleted(LicenseCheckListener.LICENCE_CHECK_APP_ERROR)
            }
        })
    }

    /**
     * Lists the "singleissue" asset folder, sorts the names with AssetMibComparator and returns
     * the first one. Returns null when listing throws IOException or the folder is empty.
     */
    fun getAmazonSingleIssueMibFromAssets(activity: Activity): String? {
        val singleIssueFiles: Array<String>
        try {
            singleIssueFiles = activity.assets.list("singleissue") as Array<String>
        } catch (e: IOException) {
            return null
        }

        // Arrays.asList wraps the array without copying it, so sorting the list reorders
        // singleIssueFiles in place; a fixed-size list still supports sort.
        val singleIssueFileList = Arrays.asList(*singleIssueFiles)
        if (singleIssueFileList.isEmpty()) {
            return null
        }
        val resources = activity.resources
        Collections.sort(singleIssueFileList, AssetMibComparator(resources))
        return singleIssueFileList[0]
    }

    /**
     * Scans the expansion save directory for names like main.<number>.<package>.obb. A number
     * equal to the version code is returned at once; otherwise the highest number below it wins
     * and higher numbers are ignored. Example: version 12 with main.10, main.11 and main.14
     * returns the main.11 path; with only main.14 it returns null.
     */
    fun getExpansionFilePath(context: Context): String? {
        val storageDirectory = File(Helpers.getSaveFilePath(context))
        val files = storageDirectory.listFiles() ?: return null
        val expansionFileNamePattern =
            Pattern.compile("^main\\.(\\d+)\\." + context.packageName + "\\.obb$")
        // Starts at -1 so the first match at or below the version always replaces it.
        var maxBelowOrEqual = -1
        var maxBelowOrEqualFile: String? = null
        val version = getAppVersion(context)
        for (file in files) {
            val matcher = expansionFileNamePattern.matcher(file.name)
            if (matcher.matches()) {
                val groupString = matcher.group(1)
                // Group 1 is required by the pattern, so it is always present after a successful
                // match.
                val group = groupString!!.toInt()
                if (group == version) {
                    // Exactly the correct version.
                    // This is the best we can have, so return directly.
                    return file.absolutePath
                } else if (group <= version) {
                    if (maxBelowOrEqual < group) {
                        maxBelowOrEqual = group
                        maxBelowOrEqualFile = file.absolutePath
                    }
                }
            }
        }
        return maxBelowOrEqualFile
    }

    fun getExpansionFileSize(context: Context): Long {
        val prefs = context.getSharedPreferences(PREF_EXP_FILE, Context.MODE_PRIVATE)
        return prefs.getLong(PREF_EXP_FILESIZE, -1)
    }

    /**
     * Checks whether the main expansion file named for the current version code exists with the
     * stored size. The last argument, false, is the library's deleteFileOnMismatch flag.
     */
    fun isExpansionFilesDelivered(context: Context): Boolean {
        return Helpers.doesFileExist(
            context,
            Helpers.getExpansionAPKFileName(context, true, getAppVersion(context)),
            getExpansionFileSize(context),
            false
        )
    }

    /**
     * Receives the result of checkGooglePlayLicense as one of the three codes defined in the
     * companion object.
     */
    interface LicenseCheckListener {
        fun licenseCheckCompleted(resultCode: Int)

        companion object {
            val LICENCE_CHECK_ALLOW = 0
            val LICENCE_CHECK_DISALLOW = 1
            val LICENCE_CHECK_APP_ERROR = 2
        }
    }
}
