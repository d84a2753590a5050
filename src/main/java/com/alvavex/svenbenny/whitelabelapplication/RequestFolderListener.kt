/*
 * Called back by the fulfillment service's folder request. It stores the folder list on
 * IssueManager and rebuilds folderList from it together with productList.
 */
package com.alvavex.svenbenny.whitelabelapplication

import com.alvavex.svenbenny.serviceplus.Listeners
import com.alvavex.svenbenny.serviceplus.pojos.Folders

/**
 * Receives the library folders: keeps them and fills the folder library (subscriptions, folders,
 * then the issues outside any folder). Without an answer no folders are shown.
 */
internal class RequestFolderListener(
    private val issueManager: IssueManager
) : Listeners.FoldersRequestListener {
    override fun onResult(folders: Folders?) {
        // A null answer becomes an empty list, so folderAllData is always given a list.
        issueManager.foldersData = folders?.folders ?: ArrayList()
        issueManager.folderList.setData(issueManager.folderAllData(issueManager.productList, issueManager.foldersData))
    }
}
