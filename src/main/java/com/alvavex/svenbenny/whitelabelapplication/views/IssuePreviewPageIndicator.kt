/*
 * Draws one dot per page of an attached ViewPager and fills the dot of the selected page.
 * setViewPager moves its page-change listener onto the new pager and copies its current page, and
 * onPageSelected keeps that page current afterwards. Each dot takes a slot three radii wide, so
 * with the 4 dp radius five pages need 60 dp plus padding.
 */
package com.alvavex.svenbenny.whitelabelapplication.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager
import com.alvavex.svenbenny.whitelabelapplication.R

/** A row of dots under the preview images of an issue: one per page, the current one filled in the brand color. */
class IssuePreviewPageIndicator @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) :
    View(context, attrs, defStyle), ViewPager.OnPageChangeListener {
    private var mViewPager: ViewPager? = null
    private var mCurrentPage = 0
    /**
     * 4 dp in pixels, e.g. 12 px at density 3.
     */
    private val mRadius = 4 * resources.displayMetrics.density
    private val mPaintSelected = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = ContextCompat.getColor(context, R.color.brand_color) }
    /**
     * Same colour at alpha 80 of 255, about 31 % opacity.
     */
    private val mPaintUnselected = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = mPaintSelected.color; alpha = 80 }

    fun setViewPager(viewPager: ViewPager) {
        // Detaching from any previous pager stops that pager from moving this view's dots.
        mViewPager?.removeOnPageChangeListener(this)
        mViewPager = viewPager
        viewPager.addOnPageChangeListener(this)
        mCurrentPage = viewPager.currentItem
        // The page count may have changed, so both size and drawing are redone.
        requestLayout()
        invalidate()
    }

    /**
     * 0 when there is no pager or adapter, in which case onDraw draws nothing.
     */
    private val pageCount get() = mViewPager?.adapter?.count ?: 0

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = (pageCount * 3 * mRadius + paddingLeft + paddingRight).toInt()
        // One dot diameter plus padding. The extra pixel makes up for truncating to Int.
        val height = (2 * mRadius + paddingTop + paddingBottom).toInt() + 1
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val count = pageCount
        if (count == 0) return
        val step = 3 * mRadius
        // Centres the row by taking half the leftover width, then adds half a step to reach the
        // first dot's centre. For example, with width 100, no padding and 3 pages of step 12: 100
        // − 36 = 64, halved is 32, plus 6 gives 38, and the next dots fall at 50 and 62.
        var x = paddingLeft + (width - paddingLeft - paddingRight - count * step) / 2 + step / 2
        val y = paddingTop + (height - paddingTop - paddingBottom) / 2f
        for (i in 0 until count) {
            canvas.drawCircle(x, y, mRadius, if (i == mCurrentPage) mPaintSelected else mPaintUnselected)
            x += step
        }
    }

    override fun onPageSelected(position: Int) {
        mCurrentPage = position
        invalidate()
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

    override fun onPageScrollStateChanged(state: Int) {}
}
