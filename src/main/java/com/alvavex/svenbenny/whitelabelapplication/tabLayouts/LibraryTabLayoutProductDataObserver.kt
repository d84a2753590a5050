/*
 * Refreshes the library tab whenever the observed product data set changes: on the activity's UI
 * thread it runs the layout's auto-deletion and then recomputes which archive or remove buttons
 * show. Visibility comes from listing the my_issues folder under the app's external downloads
 * directory. Only subfolders that the download service judges downloaded are kept, using the
 * preview and entitlement flags of the local product whose id names the folder. Any such folder
 * shows the buttons, except that with OAuth enabled and a user role present ManageOAuth must also
 * report local issues; otherwise the archive layout is hidden. displayData runs last in every
 * case.
 */
package com.alvavex.svenbenny.whitelabelapplication.tabLayouts

import android.database.DataSetObserver
import android.os.Environment
import android.view.View
import app.util.AppUtils
import com.alvavex.svenbenny.mibkit.services.download.MIBDownloadService
import com.alvavex.svenbenny.whitelabelapplication.IssueManager
import com.alvavex.svenbenny.whitelabelapplication.ManageOAuth
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo
import com.alvavex.svenbenny.whitelabelapplication.R
import java.io.File
import java.io.FileFilter

internal class LibraryTabLayoutProductDataObserver constructor(private val layout : LibraryTabLayout) : DataSetObserver() {
    override fun onChanged() {
        super.onChanged()
        // With no attached activity the change is ignored entirely, including auto-deletion and
        // displayData.
        if (layout.activity != null) {
            // autoDeleteIssues runs before the visibility check so that the folder listing below
            // sees the folder state left after it.
            layout.activity!!.runOnUiThread { layout.autoDeleteIssues(); updateButtonVisibility(layout) }
        }
    }

    companion object {
        private fun updateButtonVisibility(layout: LibraryTabLayout) {
            val instance = IssueManager.getInstance()!!
            // If the fulfillment binder is missing, unbound, or has no app config, button
            // visibility is left unchanged and only displayData runs.
            if (instance.mFulfillmentBinder != null && IssueManager.getInstance()!!.isFulfillmentServiceBound &&
                    IssueManager.getInstance()!!.mFulfillmentBinder!!.service.mAppConfig != null) {

                val preview_enabled = IssueManager.getInstance()!!.mFulfillmentBinder!!.service.mAppConfig!!.preview_enabled

                // list the issue directories that count as downloaded
                var appDirectory = StringBuilder()
                AppUtils.appendExternalFilesPath(layout.activity!!, Environment.DIRECTORY_DOWNLOADS, appDirectory)
                appDirectory.append(File.separator).append("my_issues").append(File.separator)
                var appDirectoryValue = appDirectory.toString()
                // listFiles returns null when the directory does not exist or cannot be read; that
                // case hides the archive layout just like an empty result.
                val currentMagsList = File(appDirectoryValue)
                        .listFiles(FileFilter { file -> isFileDownloaded(layout, preview_enabled, file) })

                if (currentMagsList != null && currentMagsList.isNotEmpty()) {
                    // reveal the archive/remove buttons when downloaded issues exist
                    if (layout.resources.getBoolean(R.bool.app_enable_oauth)
                            && layout.mLoginPreferences?.oauthUserRole != null) {
                        // Only in this branch are local issues consulted; a null result or an
                        // empty list hides the archive layout even though downloaded folders
                        // exist.
                        val localProducts = IssueManager.getInstance()!!.productList.filteredData
                        val localIssues = ManageOAuth.getInstance(layout.activity?.applicationContext).getLocalIssues(localProducts)
                        if (localIssues != null && ManageOAuth.getInstance(layout.activity?.applicationContext).getLocalIssues(localProducts)?.size!! > 0) {
                            if (layout.resources.getBoolean(R.bool.brand_enable_new_ui)) {
                                layout.mRemoveButtonView?.visibility = View.VISIBLE
                            } else {
                                layout.mArchiveButtonLayout?.visibility = View.VISIBLE
                                layout.mArchiveButtonView?.visibility = View.VISIBLE
                            }
                        } else {
                            layout.hideArchiveLayout()
                        }
                    } else {
                        if (layout.resources.getBoolean(R.bool.brand_enable_new_ui)) {
                            layout.mRemoveButtonView?.visibility = View.VISIBLE
                        } else {
                            layout.mArchiveButtonLayout?.visibility = View.VISIBLE
                            layout.mArchiveButtonView?.visibility = View.VISIBLE
                        }
                    }
                } else {
                    layout.hideArchiveLayout()
                }
            }
            layout.displayData()
        }

        // checks whether an issue directory is downloaded, using the matching local product's preview and entitlement state
        private fun isFileDownloaded(layout: LibraryTabLayout, preview_enabled: Boolean, file: File): Boolean {
            var matchingProduct: ProductInfo? = null
            var isEntitled = false
            var isInteractivePreviewEnabled = false

            // If IssueManager or its local products is null, the folder is still judged, with
            // interactive preview off, not entitled, and index 0.
            val iterator = IssueManager.getInstance()?.localProducts?.iterator()
            if (iterator != null) {
                // see if we can find a match in existing products by ID
                for (product in iterator) {
                    val appFullMagazineDirectoryValue: String =
                            StringBuilder().apply {
                                AppUtils.appendExternalFilesPath(layout.activity!!, Environment.DIRECTORY_DOWNLOADS, this)
                                append(File.separator).append("my_issues").append(File.separator).append(product.id)
                            }.toString()

                    val appFileDirectory = File(appFullMagazineDirectoryValue)

                    // Example: a folder ending in my_issues/42 matches only the product whose id
                    // is 42; the first match wins and stops the scan.
                    if (appFileDirectory.absolutePath.equals(file.absolutePath)) {
                        matchingProduct = product
                        isInteractivePreviewEnabled = matchingProduct!!.interactablePreviewEnable
                        isEntitled = matchingProduct.isEntitled
                        break
                    }
                }
                // With no matching product the flags stay false and the vertical preview index
                // falls back to 0.
                return MIBDownloadService.isIssueDownloaded(file.absolutePath, preview_enabled, isInteractivePreviewEnabled, isEntitled,
                        matchingProduct?.verticalPreviewToIndex ?: 0
                )
            } else {
                return MIBDownloadService.isIssueDownloaded(file.absolutePath, preview_enabled, isInteractivePreviewEnabled, isEntitled, 0)
            }
        }
    }
}
