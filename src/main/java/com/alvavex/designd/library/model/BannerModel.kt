/*
 * Describes a banner entry in the library list, made of a link and an image URL, and carries it
 * across components as a Parcelable. Its id, type and layout are fixed constants rather than
 * stored fields. It writes its two strings in the same order that the Parcel constructor reads
 * them back.
 */
package com.alvavex.designd.library.model

import android.os.Parcel
import android.os.Parcelable
import kotlin.jvm.JvmField

data class BannerModel(
    val link: String?,
    val imageUrl: String?
) : LibraryItem {

    /**
     * Every banner reports id -1 and type 3, so banners cannot be told apart by id.
     */
    override fun getId(): Long = -1L

    override fun getType(): Long = 3L

    /**
     * Layout 0 is the value PublishAdapter maps to the banner row layout.
     */
    override fun getLayoutType(): Int = 0

    override fun toString(): String {
        return "BannerModel(link=$link, imageUrl=$imageUrl)"
    }

    /**
     * Reads link and then imageUrl; this must match the write order in writeToParcel.
     */
    constructor(source: Parcel) : this(
        source.readString(),
        source.readString()
    )

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(link)
        writeString(imageUrl)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<BannerModel> =
            object : Parcelable.Creator<BannerModel> {
                override fun createFromParcel(source: Parcel): BannerModel =
                    BannerModel(source)

                override fun newArray(size: Int): Array<BannerModel?> = arrayOfNulls(size)
            }
    }
}
