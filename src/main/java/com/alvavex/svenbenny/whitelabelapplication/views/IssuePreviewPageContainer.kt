/*
 * Wraps a ViewPager and turns off child clipping so pages can draw outside their own bounds.
 * Touches that reach this frame are sent to the pager, so a swipe anywhere in the container moves
 * the pages. Scroll callbacks invalidate the container only when needsRedraw is set.
 */
package com.alvavex.svenbenny.whitelabelapplication.views

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.FrameLayout

import androidx.viewpager.widget.ViewPager

class IssuePreviewPageContainer : FrameLayout, ViewPager.OnPageChangeListener {
    private var pager: ViewPager? = null
    private var needsRedraw = false

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        init()
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        if (needsRedraw) invalidate()
    }

    override fun onPageSelected(position: Int) {}
    override fun onPageScrollStateChanged(state: Int) {}

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        return if(pager == null) super.onTouchEvent(ev) else pager!!.dispatchTouchEvent(ev)
    }

    /**
     * setOnPageChangeListener keeps only one listener, so this replaces any listener set the same
     * way before.
     */
    fun setViewPager(pager: ViewPager) {
        this.pager = pager
        pager.setOnPageChangeListener(this)
    }

    private fun init() {
        clipChildren = false
    }
}
