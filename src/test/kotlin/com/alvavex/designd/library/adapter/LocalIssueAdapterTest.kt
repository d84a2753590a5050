/*
 * Writes two issue folders under files/my_issues, each with a content_type.txt, loads them through
 * LocalIssueModel.modelFromPath, and checks that LocalIssueAdapter binds each row. The expected
 * title is the folder name without its numbered prefix, so 1_Spring shows Spring, and the
 * description shows the content type text.
 */
package com.alvavex.designd.library.adapter

import android.widget.FrameLayout
import com.alvavex.designd.library.model.LocalIssueModel
import com.squareup.picasso.Picasso
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LocalIssueAdapterTest {
    @Test
    fun listsTwoDownloadedIssuesOfDifferentContentTypes() {
        val app = RuntimeEnvironment.getApplication()
        // Robolectric starts no content provider, so PicassoProvider does not hand Picasso the context.
        Picasso.setSingletonInstance(Picasso.Builder(app).build())
        val issues = listOf("1_Spring" to "pdf", "2_Summer" to "html").map { (name, type) ->
            val dir = File(app.filesDir, "my_issues/$name").apply { mkdirs() }
            File(dir, "content_type.txt").writeText(type)
            // The !! fails the test right here if a folder is not recognised as an issue.
            LocalIssueModel.modelFromPath(dir)!!
        }
        val adapter = LocalIssueAdapter(issues.toMutableList())

        assertEquals(2, adapter.itemCount)
        val parent = FrameLayout(app)
        listOf("Spring" to "pdf", "Summer" to "html").forEachIndexed { i, (title, type) ->
            val holder = adapter.onCreateViewHolder(parent, adapter.getItemViewType(i))
            adapter.onBindViewHolder(holder, i)
            assertEquals(title, holder.title!!.text.toString())
            assertEquals(type, holder.description!!.text.toString())
        }
    }
}
