package com.alvavex.svenbenny.whitelabelapplication.views

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import com.alvavex.svenbenny.applib.AlvaVexActivity
import com.alvavex.svenbenny.mibkit.utils.LogUtils
import com.alvavex.svenbenny.mibkit.views.ScrollableViewPager

/**
 * BannerViewPager
 *
 * This is our implementation of a Banner View for news or anything else. Features:
 * -supports horisontal scrolling
 * -lets a listener schedule or remove its auto-scroll callback on touch
 */
class BannerViewPager @JvmOverloads constructor(context: Context, attrs: AttributeSet) : ScrollableViewPager(context, attrs) {

    companion object {
        private const val OFFSCREEN_PAGE_LIMIT = 2
        private const val LOG_TAG = "BannerViewPager"
    }

    private var mListener: BannerViewPagerTouchListener? = null

    init {
        setOffscreenPageLimit(OFFSCREEN_PAGE_LIMIT)
    }

    /**
     * Any touch other than a lift stops auto-scroll, and only ACTION_UP re-schedules it, so a
     * cancelled gesture (ACTION_CANCEL) leaves auto-scroll stopped.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP) {
            LogUtils.d(LOG_TAG, "adding callback")
            // reset auto-scollable
            mListener?.scheduleCallback()
        } else {
            LogUtils.d(LOG_TAG, "removing callback")
            // stop auto-scrollable
            mListener?.removeCallback()
        }
        // Pull to refresh is switched off on every touch event, and nothing in this class switches
        // it back on.
        if (context is AlvaVexActivity) {
            // disable pull to refresh
            (context as AlvaVexActivity).enablePullTORefresh(false)
        }
        return super.onTouchEvent(event)
    }

    fun setHeight(height: Int) {
        val layoutParams = layoutParams
        // A negative height is MATCH_PARENT or WRAP_CONTENT, so only those get the fixed height;
        // an explicit pixel height is never overridden.
        if (layoutParams.height < 0) {
            layoutParams.height = height
            setLayoutParams(layoutParams)
        }
    }

    /**
     * Only one listener is held; a later call replaces the earlier one.
     */
    fun setListener(listener: BannerViewPagerTouchListener) {
        mListener = listener
    }

    interface BannerViewPagerTouchListener {
        fun scheduleCallback()
        fun removeCallback()
    }
}
