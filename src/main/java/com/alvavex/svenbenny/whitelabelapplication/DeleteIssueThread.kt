/*
 * Deletes one directory on its own thread once start is called. It then clears IssueManager's
 * auto-delete flag and posts a RemoveIssuesEvent with mRemoveIssuesButton set to 1 on the default
 * EventBus.
 */
package com.alvavex.svenbenny.whitelabelapplication

import com.alvavex.svenbenny.whitelabelapplication.events.RemoveIssuesEvent
import de.greenrobot.event.EventBus
import org.apache.commons.io.FileUtils
import java.io.File

/**
 * Removes a downloaded issue folder off the main thread, then ends the auto-delete run and tells
 * the library screens (which hide the archive button once nothing is left).
 */
internal class DeleteIssueThread(
    private val directory: File,
    private val issueManager: IssueManager
) : Thread() {
    override fun run() {
        // deleteQuietly swallows failures, so the flag is cleared and the event is posted even
        // when the folder stays on disk.
        FileUtils.deleteQuietly(directory)
        issueManager.setAutoDeleteExecuting(false)
        val event = RemoveIssuesEvent()
        event.mRemoveIssuesButton = 1
        EventBus.getDefault().post(event)
    }
}
