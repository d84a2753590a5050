package com.alvavex.svenbenny.whitelabelapplication.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.util.AttributeSet
import android.widget.CheckBox
import com.alvavex.svenbenny.whitelabelapplication.R

/**
 * FavoriteStarView
 *
 * This is our implementation of a favorite-button. It's a button that can be marked with a little star...
 */
class FavoriteStarView
    @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0)
    : CheckBox(context, attrs, defStyle) {

    companion object {
        private const val LOG_TAG = "FavoriteStarView"
    }

    // Ten star vertices as fractions of the content box, alternating outer tips and inner corners,
    // clockwise from the top tip.
    private val mPoints = arrayOf(
            PointF(.5f, 0f),
            PointF(.63f, .36f),
            PointF(1f, .4f),
            PointF(.71f, .65f),
            PointF(.79f, 1f),
            PointF(.5f, .76f),
            PointF(.22f, 1f),
            PointF(.32f, .65f),
            PointF(0f, .4f),
            PointF(.36f, .36f)
    )

    // Filled once in init and reused on every resize, so layout allocates no new points.
    private val mScaledPoints: Array<PointF?> = arrayOfNulls(mPoints.size)

    private val mOutlinePaint = Paint(Paint.ANTI_ALIAS_FLAG)

    private val mFillPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    private val mPath = Path()

    init {
        if (isInEditMode) {
            mOutlinePaint.color = Color.LTGRAY
            mFillPaint.color = Color.BLUE
        } else {
            // The default colors come from the app's color resources
            val defaultFillColor = resources.getColor(R.color.default_favoritestarcolor_fillColor)
            val defaultOutlineColor = resources.getColor(R.color.default_favoritestarcolor_outlineColor)

            // Index 0 of FavoriteStarColor is the fill color and index 1 the outline color; a
            // missing attribute falls back to the resource default.
            val retrieveAttributes =
                    context.obtainStyledAttributes(attrs, R.styleable.FavoriteStarColor, defStyle, 0)

            // Sets fill color, or use default if no fill color is given
            mFillPaint.color = retrieveAttributes.getColor(0, defaultFillColor)
            mOutlinePaint.color = retrieveAttributes.getColor(1, defaultOutlineColor)

            retrieveAttributes.recycle()
        }

        mOutlinePaint.style = Paint.Style.STROKE
        mOutlinePaint.strokeWidth = 1.0f
        mFillPaint.style = Paint.Style.FILL

        // Initialize PointF array for later use
        for (i in mScaledPoints.indices) {
            mScaledPoints[i] = PointF()
        }

        // Needed so onDraw runs and the star gets drawn.
        setWillNotDraw(false)

        // Without the platform checkbox style (and its check box image) a tap toggles the star
        // only when the view is clickable.
        isClickable = true
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // The outline is drawn first and the fill on top when checked, so the fill covers the
        // inner half of the 1px stroke.
        canvas.drawPath(mPath, mOutlinePaint)
        if (isChecked) {
            canvas.drawPath(mPath, mFillPaint)
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)

        // Each vertex maps into the padded area, e.g. w=100 with 10 padding on each side puts
        // x=.63 at 10 + 80*.63 = 60.4.
        for (i in mPoints.indices) {
            val scaledPoint = mScaledPoints[i]
            scaledPoint!!.set(paddingLeft + ((w - paddingLeft - paddingRight) * mPoints[i].x),
                    paddingTop + ((h - paddingTop - paddingBottom) * mPoints[i].y))
        }
        // The path is rebuilt only on size change, so padding changed later does not move the star
        // until the next resize.
        mPath.reset()
        mPath.moveTo(mScaledPoints[0]!!.x, mScaledPoints[0]!!.y)
        for (i in 1 until mScaledPoints.size) {
            mPath.lineTo(mScaledPoints[i]!!.x, mScaledPoints[i]!!.y)
        }
        mPath.close()
    }

    override fun setChecked(checked: Boolean) {
        super.setChecked(checked)
        // The base state change does not redraw the star, so the view is invalidated here.
        postInvalidate()
    }

    override fun toggle() {
        super.toggle()
        postInvalidate()
    }
}
