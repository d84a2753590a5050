/*
 * Draws one dot per item of an attached RecyclerView and fills the dot of the selected item. After
 * attachToRecyclerView, every time scrolling comes to rest, the SnapHelper's snapped view sets the
 * selection. The dot count is read from the adapter at each draw, so adding or removing items
 * shows up on the next redraw.
 */
package com.alvavex.svenbenny.applib.pageindicators

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SnapHelper

/**
 * A row of dots, one per page of a paged RecyclerView; the dot of the page snapped into view is
 * filled.
 */
class CircleIndicator @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private val mPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * 4 dp, which is 8 px at density 2.0.
     */
    private val mRadius = 4 * resources.displayMetrics.density
    private var mRecyclerView: RecyclerView? = null
    /**
     * Index of the filled dot; a value outside the item range fills none.
     */
    private var mSelected = 0

    fun attachToRecyclerView(recyclerView: RecyclerView, snapHelper: SnapHelper) {
        mRecyclerView = recyclerView
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(rv: RecyclerView, newState: Int) {
                // The selection changes only once scrolling has settled, not while the list is
                // being dragged.
                if (newState != RecyclerView.SCROLL_STATE_IDLE) return
                // If no view has snapped, the previous selection stays.
                val snapView = snapHelper.findSnapView(rv.layoutManager) ?: return
                animatePageSelected(rv.getChildAdapterPosition(snapView))
            }
        })
        // Redraws at once so the dots appear as soon as the list is attached.
        invalidate()
    }

    /**
     * Sets the filled dot and redraws right away, without a transition.
     */
    fun animatePageSelected(position: Int) {
        mSelected = position
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The width follows the parent. The height wants two dot diameters (16 dp), within what
        // the parent allows.
        setMeasuredDimension(getDefaultSize(suggestedMinimumWidth, widthMeasureSpec), resolveSize((4 * mRadius).toInt(), heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        val count = mRecyclerView?.adapter?.itemCount ?: 0
        // Nothing is drawn with zero or one item, since a single dot tells nothing.
        if (count <= 1) return
        val step = 4 * mRadius
        // Centres the row of dots. Example: 3 dots, radius 8 px, step 32 px, width 200 px → x =
        // (200 − 64) / 2 = 68, so the dots sit at 68, 100 and 132.
        var x = (width - step * (count - 1)) / 2f
        for (i in 0 until count) {
            mPaint.style = if (i == mSelected) Paint.Style.FILL else Paint.Style.STROKE
            mPaint.color = 0xFF808080.toInt()
            canvas.drawCircle(x, height / 2f, mRadius, mPaint)
            x += step
        }
    }
}
