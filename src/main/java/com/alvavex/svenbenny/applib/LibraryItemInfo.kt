/*
 * Describes one issue folder: fillFromPath reads the folder's issue.xml for the brand name and the
 * first vertical link, builds a thumbnail path from that link, and uses the file's last-modified
 * time as the upload date. populateIssueName must run first, because its result is the link that
 * parseThumbNailPath needs. The fields travel through a Parcel and are written and read in the
 * same order.
 */
package com.alvavex.svenbenny.applib

import android.os.Parcel
import android.os.Parcelable
import android.text.format.Time
import org.apache.commons.io.IOUtils
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import org.xmlpull.v1.XmlPullParserFactory
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream

class LibraryItemInfo: android.os.Parcelable {

    /**
     * Folder of the issue; issue.xml and the verticals subfolder are found under it.
     */
    var issuePath: String? = null
        private set
    /**
     * Text of the brand element, or "Error!" when reading or parsing issue.xml fails.
     */
    var issueName: String? = null
        private set
    /**
     * Stays null when issue.xml is missing or has no vertical link.
     */
    var thumbNailPath: String? = null
        private set

    ////save a time data as long in millis
    private var mUploadDate = Time()

    override fun describeContents() = 0

    constructor() {

    }

    constructor(source: Parcel): this() {
        readFromParcel(source)
    }

    /**
     * The field order here must match readFromParcel exactly: path, name, thumbnail, then the date
     * in millis.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(this.issuePath)
        dest.writeString(this.issueName)
        dest.writeString(this.thumbNailPath)
        dest.writeLong(mUploadDate.toMillis(false))
    }

    private fun readFromParcel(source: Parcel) {
        this.issuePath = source.readString()
        this.issueName = source.readString()
        this.thumbNailPath = source.readString()
        mUploadDate = Time()
        mUploadDate.set(source.readLong())
    }

    /**
     * If issue.xml is missing, lastModified gives 0, so the date becomes the epoch, and the name
     * and thumbnail are left unset.
     */
    fun fillFromPath(path: String) {
        this.issuePath = path
        val issuePath = "${this.issuePath}${File.separator}issue.xml"
        val file = File(issuePath)
        ////latest modified as upload
        mUploadDate.set(file.lastModified())

        var fs: FileInputStream? = null

        try {
            fs = FileInputStream(file)
            val firstVerticalPath = populateIssueName(fs)
            parseThumbNailPath(firstVerticalPath)
        } catch (e: FileNotFoundException) {

        } finally {
            IOUtils.closeQuietly(fs)
        }
    }

    internal fun parseThumbNailPath(firstVerticalPath: String?) {
        if( null == firstVerticalPath)
            return

        val builder = StringBuilder()
        builder.append(this.issuePath)
                .append(File.separator).append("verticals").append(File.separator).append(firstVerticalPath)

        // The builder already holds the vertical folder, so this extends it: issuePath /lib/a with
        // link v1 gives /lib/a/verticals/v1/thumbnails/v1.
        val path = builder.append(File.separator)
                .append("thumbnails").append(File.separator).append(firstVerticalPath).toString()
        // The suffixes are tried as .jpg, then @2x.jpg, then @3x.jpg, and the first file that
        // exists wins.
        thumbNailPath = when {
            File(path + THUMBNAIL_SUFFIX_JPG).exists() -> {
                path + THUMBNAIL_SUFFIX_JPG
            }
            File(path + THUMBNAIL_SUFFIX_IOS_2X_JPG).exists() -> {
                path + THUMBNAIL_SUFFIX_IOS_2X_JPG
            }
            File(path + THUMBNAIL_SUFFIX_IOS_3X_JPG).exists() -> {
                path + THUMBNAIL_SUFFIX_IOS_3X_JPG
            }
            else -> {
                // The .png path is returned without checking that the file exists.
                path + THUMBNAIL_SUFFIX_PNG
            }
        }
    }

    /**
     * Sets issueName from the brand element and returns the link attribute of the first start tag
     * after verticals, or null if there is none.
     */
    internal fun populateIssueName(issueFd: InputStream): String? {
        var parser: XmlPullParser

        var firstVerticalPath: String? = null
        try {
            val factory = XmlPullParserFactory.newInstance()
            parser = factory.newPullParser()
            parser.setInput(issueFd, null)

            //1 is END_DOCUMENT; the loop stops there or once the first vertical is found
            var event = parser.eventType
            travelParser@ while (event != 1) {
                when (event) {
                    // 2 is XmlPullParser.START_TAG.
                    2 -> {
                        when {
                            "brand".equals(parser.name, ignoreCase = true) -> issueName = parser.nextText()
                            "verticals".equals(parser.name, ignoreCase = true) -> {
                                // Skips to the next start tag after verticals, which is normally
                                // its first child, or to the end of the document.
                                while (parser.next().let { it != XmlPullParser.START_TAG && it != XmlPullParser.END_DOCUMENT }) {}
                                //gather the first vertical name
                                if (parser.eventType == XmlPullParser.START_TAG)
                                    firstVerticalPath = parser.getAttributeValue(null, "link")
                                // Parsing stops here whether or not a link was found, so a brand
                                // element after verticals is never read.
                                break@travelParser
                            }
                        }
                    }
                }
                event = parser.next()
            }

        } catch (e: XmlPullParserException) {
            // Any read or parse failure sets this marker name, and the link found so far is still
            // returned.
            issueName = "Error!"
        } catch (e: FileNotFoundException) {
            issueName = "Error!"
        } catch (e: IOException) {
            issueName = "Error!"
        }

        return firstVerticalPath
    }

    companion object {
        private val THUMBNAIL_SUFFIX_PNG = "_stwt_00.png"
        private val THUMBNAIL_SUFFIX_IOS_3X_JPG = "_stwt_00@3x.jpg"
        private val THUMBNAIL_SUFFIX_IOS_2X_JPG = "_stwt_00@2x.jpg"
        private val THUMBNAIL_SUFFIX_JPG = "_stwt_00.jpg"

        @JvmField
        val CREATOR = object : Parcelable.Creator<LibraryItemInfo> {
            override fun createFromParcel(source: Parcel): LibraryItemInfo = LibraryItemInfo(source)
            override fun newArray(size: Int): Array<LibraryItemInfo?> = arrayOfNulls(size)
        }
    }
}
