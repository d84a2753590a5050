/*
 * Represents a locally stored issue as a parcelable library item and builds one from an issue
 * directory on disk. modelFromPath first asks getContentType what kind of issue the directory
 * holds. For pdf, html, video and grid content it fills in fixed values. For any other type it
 * parses issue.xml to get a description and the link of the first vertical, then finds a cover
 * thumbnail from that link. The Parcel constructor and writeToParcel must handle the fields in the
 * same order.
 */
package com.alvavex.designd.library.model

import android.os.Parcel
import android.os.Parcelable
import android.util.Log
import com.alvavex.designd.library.R
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.util.Date
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import org.xmlpull.v1.XmlPullParserFactory

/**
 * For pdf, html, video and grid issues, description holds the content-type word itself. For issues
 * read from issue.xml, it holds the parsed description or an empty string.
 */
data class LocalIssueModel(
    val path: String?,
    val title: String?,
    val description: String,
    val dateAdded: String?,
    @JvmField val coverPath: String?,
    @JvmField val coverFallback: Int = R.drawable.cover_fallback,
    val selected: Boolean = false,
    val layout: Int = 1
) : LibraryItem {

    // The layout is not written to the parcel, so it falls back to its default here.
    constructor(source: Parcel) : this(
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.readInt(),
        source.readValue(null) as Boolean
    )

    /**
     * Writes seven fields in exactly the order the Parcel constructor reads them, so reordering
     * either side shifts every later field. selected goes through writeValue, which is why the
     * constructor reads it with readValue and casts it to Boolean.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(path)
        dest.writeString(title)
        dest.writeString(description)
        dest.writeString(dateAdded)
        dest.writeString(coverPath)
        dest.writeInt(coverFallback)
        dest.writeValue(selected)
    }

    override fun describeContents(): Int {
        return 0
    }

    fun getCoverPath(): String? = coverPath

    fun getCoverFallback(): Int = coverFallback

    /**
     * Every local issue reports id -1 and type 0, so neither value tells one local issue from
     * another.
     */
    override fun getId(): Long = -1L

    override fun getLayoutType(): Int = layout

    override fun getType(): Long = 0

    companion object {

        private const val TAG = "LocalIssueModel"

        @JvmField
        val CREATOR: Parcelable.Creator<LocalIssueModel> = object : Parcelable.Creator<LocalIssueModel> {
            override fun createFromParcel(source: Parcel): LocalIssueModel = LocalIssueModel(source)
            override fun newArray(size: Int): Array<LocalIssueModel?> = arrayOfNulls(size)
        }

        /**
         * Returns null when path is not an existing directory, or when an untyped directory has no
         * issue.xml. Each branch derives the title from the directory name with the same regex.
         * For example, "12_Spring" gives "Spring", while "Spring" or "12Spring" fall back to
         * fallbackTitle.
         */
        fun modelFromPath(path: File, fallbackTitle: String = "", layout: Int = 1): LocalIssueModel? {
            return if (path.exists() && path.isDirectory) {
                val contentType = getContentType(path.path)
                if (contentType == "pdf") {
                    val pages = "${path.path}/thumbnails/"
                    val pathPdf = File(pages, "0")
                    return LocalIssueModel(
                        path.path,
                        Regex("^\\d+_(.+)$").matchEntire(path.name)?.groups?.get(1)?.value
                            ?: fallbackTitle,
                        "pdf",
                        Date(path.lastModified()).toString(),
                        pathPdf.path,
                        layout = layout)
                }

                if (contentType == "html" || contentType == "video") {
                    return LocalIssueModel(
                        path.path,
                        Regex("^\\d+_(.+)$").matchEntire(path.name)?.groups?.get(1)?.value
                            ?: fallbackTitle,
                        contentType,
                        Date(path.lastModified()).toString(),
                        "",
                        layout = layout)
                }

                if (contentType == "grid") {
                    return LocalIssueModel(
                        path.path,
                        Regex("^\\d+_(.+)$").matchEntire(path.name)?.groups?.get(1)?.value
                            ?: fallbackTitle,
                        "grid",
                        Date(path.lastModified()).toString(),
                        "",
                        layout = layout)
                }

                // Every other content type, including the default "mib", is described by
                // issue.xml.
                val file = File(path, "issue.xml")
                if (!file.exists()) {
                    return null
                }
                // Reads the link of the first vertical and the issue description from issue.xml
                var firstVertical: String? = null
                var description = ""
                var stream: FileInputStream? = null
                try {
                    stream = FileInputStream(file)
                    val parser: XmlPullParser = XmlPullParserFactory.newInstance().newPullParser()
                    parser.setInput(stream, null)

                    var event = parser.eventType
                    while (event != XmlPullParser.END_DOCUMENT) {
                        if (event == XmlPullParser.START_TAG) {
                            val name = parser.name
                            // Steps forward to the first child start tag of verticals. If the
                            // closing verticals tag comes first, the list is empty and
                            // firstVertical stays null. The outer loop then continues from that
                            // child tag.
                            if (name == "verticals") {
                                var next: Int
                                var isEnd = false
                                do {
                                    next = parser.next()
                                    if (next == XmlPullParser.END_TAG && parser.name == "verticals") {
                                        isEnd = true
                                        break
                                    }
                                } while (next != XmlPullParser.START_TAG)

                                if (!isEnd) {
                                    firstVertical = parser.getAttributeValue(null, "link")
                                }
                            }
                            else if (parser.name == "description") {
                                try {
                                    // A failure to read the text leaves description as the empty
                                    // string and does not stop the parse.
                                    description = parser.nextText()
                                } catch (e: XmlPullParserException) {
                                }
                            }
                        }
                        event = parser.next()
                    }
                } catch (e: XmlPullParserException) {
                    // Errors are only logged. Whatever was read before the failure is kept, and a
                    // model is still returned.
                    Log.e(TAG, "xml error: $e", e)
                } catch (e: FileNotFoundException) {
                    Log.e(TAG, "file not found: $e", e)
                } catch (e: IOException) {
                    Log.e(TAG, "io error: $e", e)
                } finally {
                    // Runs whether or not parsing failed. A failure while closing the stream is
                    // ignored.
                    try {
                        stream?.close()
                    } catch (e: IOException) {
                    }
                }

                val verticalLink = firstVertical
                var cover: String? = null
                if (verticalLink != null) {
                    // For example, a link of "v1" searches path/verticals/v1/thumbnails for files
                    // whose names start with "v1_stwt_00".
                    val coverDir =
                        File(
                            path,
                            "verticals${File.separator}$verticalLink${File.separator}thumbnails")
                    val files = coverDir.listFiles { pathname ->
                        pathname.isFile && pathname.name.startsWith("${verticalLink}_stwt_00")
                    }

                    cover = files?.firstOrNull()?.path?.let { "file://" + it }
                }

                return LocalIssueModel(
                    path.path,
                    Regex("^\\d+_(.+)$").matchEntire(path.name)?.groups?.get(1)?.value
                        ?: fallbackTitle,
                    description,
                    Date(path.lastModified()).toString(),
                    cover,
                    layout = layout)
            } else null
        }

        /**
         * Returns the raw contents of content_type.txt as a string, with no trimming, or "mib"
         * when the file is absent.
         */
        fun getContentType(path: String): String {
            val contentTypeFile = File(path, "content_type.txt")
            if (contentTypeFile.exists()) {
                val data = ByteArray(contentTypeFile.length().toInt())
                FileInputStream(contentTypeFile).use { it.read(data) }
                return String(data)
            }

            return "mib"
        }
    }
}
