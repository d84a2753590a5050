/*
 * Holds one library subscription entry and lets Android pass it between components as a
 * Parcelable. writeToParcel flattens the eleven fields in a fixed order, and CREATOR rebuilds an
 * instance through the secondary constructor, which must read them back in that same order.
 */
package com.alvavex.designd.library.model

import android.os.Parcel
import android.os.Parcelable

data class SubscriptionModel(
        private val id: Long,
        val issues: List<Long>?,
        val available: Boolean,
        val title: String?,
        val description: String?,
        val coverUrl: String?,
        val showInLibrary: Boolean,
        val imageWidth: Int = -1,
        val imageHeight: Int = -1,
        val price: String? = null,
        val layout: Int = 2)
    : LibraryItem {

    override fun getId(): Long = id

    /**
     * The type code is the fixed value 2 for every instance, unlike id and layout, which come from
     * the fields.
     */
    override fun getType(): Long = 2L

    override fun getLayoutType(): Int = layout

    /**
     * Reads fields in exactly the order writeToParcel writes them, so changing either side alone
     * shifts every later value.
     */
    constructor(source: Parcel) : this(
            source.readLong(),
            (source.createLongArray())?.toList(),
            source.readValue(Boolean::class.java.classLoader) as Boolean,
            source.readString(),
            source.readString(),
            source.readString(),
            source.readValue(Boolean::class.java.classLoader) as Boolean,
            source.readInt(),
            source.readInt(),
            source.readString(),
            source.readInt()
    )

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(id)
        dest.writeLongArray(issues?.toLongArray())
        dest.writeValue(available)
        dest.writeString(title)
        dest.writeString(description)
        dest.writeString(coverUrl)
        dest.writeValue(showInLibrary)
        dest.writeInt(imageWidth)
        dest.writeInt(imageHeight)
        dest.writeString(price)
        dest.writeInt(layout)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<SubscriptionModel> = object : Parcelable.Creator<SubscriptionModel> {
            override fun createFromParcel(source: Parcel): SubscriptionModel {
                return SubscriptionModel(source)
            }

            override fun newArray(size: Int): Array<SubscriptionModel?> {
                return arrayOfNulls(size)
            }
        }
    }
}
