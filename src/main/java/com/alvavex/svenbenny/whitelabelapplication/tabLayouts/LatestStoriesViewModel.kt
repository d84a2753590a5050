/*
 * Loading starts in the constructor on a plain thread: it opens the URL, parses the stream, and
 * posts the stories to data, posting an empty list if anything fails. The progress bar is held
 * only weakly, so a bar whose view has gone by then is skipped and not kept alive. The parser
 * walks the pull events once and collects fields only between an item's start and end tags, so the
 * channel's own title and link are ignored.
 */
package com.alvavex.svenbenny.whitelabelapplication.tabLayouts

import android.app.Application
import android.util.Xml
import android.view.View
import android.widget.ProgressBar
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.alvavex.svenbenny.whitelabelapplication.rssFeed.RssFeedModel
import org.xmlpull.v1.XmlPullParser
import java.io.InputStream
import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.net.URL

/**
 * Loads the stories of an RSS feed off the main thread and publishes them in data; the progress
 * bar shows while the feed loads. Without a URL nothing is loaded.
 */
class LatestStoriesViewModel(
    application: Application,
    progressBar: ProgressBar?,
    private val url: String?
) : AndroidViewModel(application) {

    /**
     * ViewModelProvider's default factory uses this constructor; with no URL, no load starts and
     * data stays unset.
     */
    constructor(application: Application) : this(application, null, null)

    val data = MutableLiveData<ArrayList<RssFeedModel>>()

    private val progressBarRef = WeakReference(progressBar)

    init {
        if (url != null) {
            progressBar?.visibility = View.VISIBLE
            Thread {
                val stories = try {
                    val connection = URL(url).openConnection() as HttpURLConnection
                    try {
                        connection.inputStream.use { parse(it) }
                    } finally {
                        connection.disconnect()
                    }
                } catch (e: Exception) {
                    // Network and parse failures alike yield an empty list, so observers cannot
                    // tell an error from an empty feed.
                    ArrayList()
                }
                // The hide is posted to the bar's view, because this code runs on the worker
                // thread.
                progressBarRef.get()?.let { bar -> bar.post { bar.visibility = View.GONE } }
                // postValue is used because setValue would throw off the main thread.
                data.postValue(stories)
            }.start()
        }
    }

    /**
     * Reads the item elements of an RSS document: title, description, link and an image from
     * enclosure, media:content or media:thumbnail.
     */
    private fun parse(input: InputStream): ArrayList<RssFeedModel> {
        val stories = ArrayList<RssFeedModel>()
        val parser = Xml.newPullParser()
        // With namespaces off, prefixed names stay as written, so media:content and
        // media:thumbnail match literally.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
        parser.setInput(input, null)
        var inItem = false
        var title: String? = null
        var description: String? = null
        var link: String? = null
        var image: String? = null
        var event = parser.eventType
        while (event != XmlPullParser.END_DOCUMENT) {
            // name is null for text events; the nullable equals then returns false, so those
            // events fall through.
            val name = parser.name
            if (event == XmlPullParser.START_TAG) {
                when {
                    name.equals("item", true) -> {
                        inItem = true
                        title = null; description = null; link = null; image = null
                    }
                    !inItem -> {}
                    name.equals("title", true) -> title = parser.nextText().trim()
                    name.equals("description", true) -> description = parser.nextText().trim()
                    name.equals("link", true) -> link = parser.nextText().trim()
                    // Only the first image tag in an item counts. A tag without a url attribute
                    // leaves image null, so a later tag can still fill it.
                    name.equals("enclosure", true) || name.equals("media:content", true)
                            || name.equals("media:thumbnail", true) ->
                        if (image == null) image = parser.getAttributeValue(null, "url")
                }
            } else if (event == XmlPullParser.END_TAG && name.equals("item", true)) {
                inItem = false
                // A story is added at every closing item tag, even when its title or link never
                // appeared, which leaves those fields null.
                stories.add(RssFeedModel(title, description, link, image))
            }
            event = parser.next()
        }
        return stories
    }
}
