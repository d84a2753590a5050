/*
 * Holds one issue's display and download data and passes it through a Parcel, writing and reading
 * its fields in one fixed order. The LibraryItem overrides take the id and layout from fields and
 * return a constant type. By default an issue has the medium layout 2, an image width and height
 * of -1, no price, and is not selected.
 */
package com.alvavex.designd.library.model

import android.os.Parcel
import android.os.Parcelable
import kotlin.jvm.JvmField

data class IssueModel(
    private val id: Long,
    val title: String?,
    val description: String?,
    val releaseDate: String?,
    val coverUrl: String?,
    val contentUrl: String?,
    val additionalFileUrl: String? = "",
    val imageWidth: Int = -1,
    val imageHeight: Int = -1,
    val price: String? = null,
    val layout: Int = 2,
    val selected: Boolean = false
) : LibraryItem {
    /**
     * id is private, so callers can read it only through getId.
     */
    override fun getId(): Long = id

    override fun getType(): Long = 1L

    override fun getLayoutType(): Int = layout

    /**
     * The reads must follow writeToParcel field by field; swapping two string reads would quietly
     * swap values such as coverUrl and contentUrl.
     */
    constructor(source: Parcel) : this(
        source.readLong(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.readInt(),
        source.readInt(),
        source.readString(),
        source.readInt(),
        source.readValue(null) as Boolean
    )

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeLong(id)
        writeString(title)
        writeString(description)
        writeString(releaseDate)
        writeString(coverUrl)
        writeString(contentUrl)
        writeString(additionalFileUrl)
        writeInt(imageWidth)
        writeInt(imageHeight)
        writeString(price)
        writeInt(layout)
        // writeValue stores a type tag along with the value, so readValue in the constructor
        // returns a boxed Boolean that is then cast.
        writeValue(selected)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<IssueModel> = object : Parcelable.Creator<IssueModel> {
            override fun createFromParcel(source: Parcel): IssueModel = IssueModel(source)

            override fun newArray(size: Int): Array<IssueModel?> = arrayOfNulls(size)
        }
    }
}
