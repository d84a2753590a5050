package com.alvavex.designd.reader.activity

import android.content.Intent
import com.alvavex.svenbenny.applib.gridfragments.GridPageFragment
import com.alvavex.svenbenny.applib.services.FavoritesService
import com.alvavex.svenbenny.whitelabelapplication.AndroidHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ContentReaderActivityTest {
    private val app = RuntimeEnvironment.getApplication().also { AndroidHost.bindServices(FavoritesService::class.java) }

    private fun open(type: String, dir: File) = Robolectric.buildActivity(ContentReaderActivity::class.java,
        Intent(app, ContentReaderActivity::class.java).putExtra(ContentReaderActivity.CONTENT_TYPE, type)
            .putExtra(ContentReaderActivity.FILE_PATH, dir.path)).setup().get()

    @Test
    fun opensAGridOnItsStartPage() {
        val dir = File(app.filesDir, "grid")
        File(dir, "grid.json").apply { parentFile!!.mkdirs() }.writeText("""{"appInfo":{"startPage":"home"},"grid":{"home":{"pageType":"GeckoPage"}}}""")
        File(dir, "home/page.json").apply { parentFile!!.mkdirs() }.writeText("""{"id":"home","title":"Home","blocks":[]}""")
        val activity = open("grid", dir)
        val page = { activity.supportFragmentManager.findFragmentByTag(ContentReaderActivity.GRID_CONTENT_FRAGMENT_TAG) as GridPageFragment? }
        assertTrue(AndroidHost.runUntil { page()?.view != null })
        assertEquals("home", page()!!.pageId)
    }
}
