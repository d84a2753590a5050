/*
 * Measures an image view whose height follows the drawable's aspect ratio at the width it is
 * given, and falls back to the default measurement when there is no drawable or its intrinsic size
 * is unknown.
 */
package com.alvavex.svenbenny.whitelabelapplication.views

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

class ProportionalImageView : AppCompatImageView {
    constructor(context: Context) : super(context) {
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
    }

    /**
     * Use the measured width and scale the height to keep the drawable's aspect ratio.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val d = getDrawable()
        // Intrinsic sizes are -1 for drawables without one, so this guard also keeps the division
        // below off zero.
        if (d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
            val width =
                MeasureSpec.getSize(widthMeasureSpec)
            // Integer math truncates: width 300 with a 200x450 drawable gives 675, and with
            // 200x333 gives 499.
            val height = (width * d.getIntrinsicHeight()) / d.getIntrinsicWidth()
            setMeasuredDimension(width, height)
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }
}
