/*
 * Shows a long toast with the insufficient-space message, using the issue manager's context; any
 * other error code shows nothing.
 */
package runnables

import android.widget.Toast
import com.alvavex.svenbenny.whitelabelapplication.IssueManager
import com.alvavex.svenbenny.whitelabelapplication.R

/**
 * Posted to the main thread to tell the user why a download failed; error 3 is a full storage
 * (MIBDownloadService.ERROR_INSUFFICIENT_SPACE).
 */
class ShowErrorRunnable(private val issueManager: IssueManager, private val error: Int) : Runnable {
    override fun run() {
        // Returns without showing anything when the manager has no context.
        val context = issueManager.mContext ?: return
        if (error == ERROR_INSUFFICIENT_SPACE) {
            Toast.makeText(context, R.string.download_error_insufficient_space, Toast.LENGTH_LONG).show()
        }
    }

    companion object {
        private const val ERROR_INSUFFICIENT_SPACE = 3
    }
}
