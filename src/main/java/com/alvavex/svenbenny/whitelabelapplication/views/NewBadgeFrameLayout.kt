/*
 * Draws a diagonal "new" ribbon across the top-right corner of a FrameLayout. The init block
 * builds the paints, the localized label and a 3dp margin once. On each pass, onDraw rebuilds the
 * paths from the current width and height and draws the ribbon, two small black end triangles, a
 * translucent shadow line and the uppercased label along the ribbon's centre line. View draws
 * children after onDraw, so any children appear over the ribbon.
 */
package com.alvavex.svenbenny.whitelabelapplication.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.FrameLayout

import com.alvavex.svenbenny.whitelabelapplication.R

import java.util.Locale

class NewBadgeFrameLayout @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : FrameLayout(context, attrs, defStyle) {

    private val mBadgePaint: Paint
    private val mTrianglePaint: Paint
    private val mShadowPaint: Paint
    private val mTextPaint: Paint
    private val mBadgePath: Path
    private val mTrianglePath: Path
    private val mTextPath: Path
    private var mNewString: String? = null
    private val mScaledMargin: Float

    init {
        if (isInEditMode) {
        }

        // If this FrameLayout doesn't contain anything, this is the only way it will be displayed.
        setWillNotDraw(false)
        mBadgePath = Path()
        mBadgePaint = Paint(Paint.ANTI_ALIAS_FLAG)
        mBadgePaint.isAntiAlias = true
        mBadgePaint.color = resources.getColor(R.color.brand_color)
        mTrianglePath = Path()
        mTrianglePaint = Paint(Paint.ANTI_ALIAS_FLAG)
        mTrianglePaint.isAntiAlias = true
        mTrianglePaint.color = Color.BLACK
        mShadowPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        mShadowPaint.isAntiAlias = true
        mShadowPaint.color = Color.argb(128, 0, 0, 0)
        mTextPath = Path()
        mTextPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        mTextPaint.isAntiAlias = true
        mTextPaint.color = Color.argb(255, 255, 255, 255)
        mTextPaint.textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12f, resources.displayMetrics)
        mTextPaint.typeface = Typeface.SANS_SERIF
        mTextPaint.textAlign = Paint.Align.CENTER
        setLayerType(LAYER_TYPE_SOFTWARE, mTextPaint)
        mNewString = resources.getString(R.string.new_issue_string)
        if (mNewString == null) {
            mNewString = "new"
        }
        // Margin in pixels for the triangles, the shadow inset and the label inset. For example,
        // 3dp at density 3.0 is 9px.
        mScaledMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3F, resources.displayMetrics)
    }

    public override fun onDraw(canvas: Canvas) {
        // This gives X offsets
        val x1 = width * 0.58F
        val x2 = width * 0.82F

        // This gives Y offsets
        val y1 = height * 0.13F
        val y2 = height * 0.31F
        // Builds the ribbon quad. For a 200x300 view, x1=116, x2=164, y1=39 and y2=93, so the band
        // runs from (116,0)-(164,0) on the top edge to (200,39)-(200,93) on the right edge.
        mBadgePath.moveTo(x1, 0F)
        mBadgePath.lineTo(x2, 0F)
        mBadgePath.lineTo(width.toFloat(), y1)
        mBadgePath.lineTo(width.toFloat(), y2)
        mBadgePath.close()
        canvas.drawPath(mBadgePath, mBadgePaint)
        // Reset after drawing so that the next onDraw does not append to this pass's outline.
        mBadgePath.reset()

        // Draw a triangle.
        mTrianglePath.reset()
        mTrianglePath.moveTo(x1, 0F)
        // Forms a right-angle triangle with legs of mScaledMargin, hanging just below the ribbon's
        // left end at (x1,0).
        mTrianglePath.rLineTo(0F, mScaledMargin)
        mTrianglePath.rLineTo(mScaledMargin, 0F)
        mTrianglePath.close()
        canvas.drawPath(mTrianglePath, mTrianglePaint)

        // ...and another
        mTrianglePath.reset()
        // Mirrors the first triangle at the ribbon's lower end, extending left and up from
        // (width,y2).
        mTrianglePath.moveTo(width.toFloat(), y2)
        mTrianglePath.rLineTo(-mScaledMargin, 0F)
        mTrianglePath.rLineTo(0F, -mScaledMargin)
        mTrianglePath.close()
        canvas.drawPath(mTrianglePath, mTrianglePaint)

        // ...and a shadow
        canvas.drawLine(x1 + mScaledMargin, mScaledMargin, width.toFloat() - mScaledMargin,
                y2 - mScaledMargin, mShadowPaint)
        mTextPath.reset()
        // The label line runs from the midpoint of the ribbon's top edge to the midpoint of its
        // right edge. In the 200x300 example, that is from (140,m) to (200-m,66).
        mTextPath.moveTo(x2 - (x2 - x1) / 2F, mScaledMargin)
        mTextPath.lineTo(width.toFloat() - mScaledMargin, y2 - (y2 - y1) / 2F)
        // Ascent is negative, so -(descent+ascent)/2 moves the text down by half its height and
        // centres it on the path. The !! requires mNewString to be non-null.
        canvas.drawTextOnPath(mNewString!!.uppercase(Locale.getDefault()), mTextPath, 0f, -(mTextPaint.descent() + mTextPaint.ascent()) / 2f, mTextPaint)
        super.onDraw(canvas)
    }
}
