/*
 * Implementations are Parcelable, so library items can be written to a Parcel and passed in a
 * Bundle or Intent.
 */
package com.alvavex.designd.library.model

import android.os.Parcelable

/**
 * An entry of a library list: its id, its item type (0 local issue, 1 issue, 2 subscription,
 * 3 banner) and the layout type the adapters use as view type.
 */
interface LibraryItem : Parcelable {
    fun getId(): Long

    fun getType(): Long

    fun getLayoutType(): Int
}
