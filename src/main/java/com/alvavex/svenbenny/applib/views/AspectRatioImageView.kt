/*
 * An image view whose height follows its measured width by a ratio (height = width × ratio). The
 * ratio is read from the ari_ratio XML attribute and defaults to 1.
 */
package com.alvavex.svenbenny.applib.views

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import com.alvavex.svenbenny.applib.R

class AspectRatioImageView @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null,
  defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {
  /**
   * Assigning this at runtime does not trigger a new measure by itself.
   */
  var ratio: Float = DEFAULT_RATIO

  init {
    if (attrs != null) {
      val array = context
        .obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView)
      ratio = array.getFloat(R.styleable.AspectRatioImageView_ari_ratio, DEFAULT_RATIO)
      array.recycle()
    }
  }

  override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    var measuredWidth = measuredWidth
    var measuredHeight = measuredHeight
    // Width takes priority: a width of 300 with a ratio of 0.5 gives a height of 150. If only the
    // height is known, a height of 200 with a ratio of 0.5 gives a width of 400.
    if (measuredWidth > 0) {
      measuredHeight = (measuredWidth * ratio).toInt()
    } else if (measuredHeight > 0) {
      measuredWidth = (measuredHeight / ratio).toInt()
    } else {
      // When both sizes are zero, the parent's measurement is kept unchanged.
      return
    }
    setMeasuredDimension(measuredWidth, measuredHeight)
  }

  companion object {
    const val DEFAULT_RATIO: Float = 1.0f
  }
}
