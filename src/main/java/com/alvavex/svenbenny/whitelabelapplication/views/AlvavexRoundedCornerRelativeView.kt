/*
 * Clips a RelativeLayout's children to a rounded rectangle the size of the canvas. The radius and
 * a software layer are set up at construction only when enableNewUI is true for the context.
 * Otherwise the radius stays 0, and dispatchDraw clips to a plain rectangle.
 */
package com.alvavex.svenbenny.whitelabelapplication.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Region
import android.os.Build
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.widget.RelativeLayout

import com.alvavex.svenbenny.applib.util.enableNewUI

class AlvavexRoundedCornerRelativeView : RelativeLayout {

    /**
     * Radius in pixels, which stays 0 until init runs. For example, 4dp at density 2.0 gives 8px.
     */
    private var cornerRadius = 0.0f

    constructor(context: Context) : super(context) {
        this.decideView(context, null, 0)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        this.decideView(context, attrs, 0)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        this.decideView(context, attrs, defStyleAttr)
    }

    private fun init(context: Context, attrs: AttributeSet?, defStyle: Int) {
        val scale = context.resources.displayMetrics
        cornerRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, CORNER_RADIUS, scale)
        // A software layer is used so that the path clip is drawn on a software canvas.
        this.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
    }

    internal fun decideView(context: Context, attrs: AttributeSet?, defStyleAttr: Int) {
        if(context.enableNewUI()){
            this.init(context, attrs, defStyleAttr)
        }
    }

    public override fun dispatchDraw(canvas: Canvas) {
        val count = canvas.save()
        val path2 = Path()
        path2.addRoundRect(RectF(0.0f, 0.0f, canvas.width.toFloat(), canvas.height.toFloat()), cornerRadius,
                cornerRadius, Path.Direction.CW)
        // From API 28, clipPath with Region.Op.REPLACE is not allowed, so the overload without an
        // op, which intersects, is used there instead.
        if (Build.VERSION.SDK_INT >= 28) {
            canvas.clipPath(path2)
        } else {
            canvas.clipPath(path2, Region.Op.REPLACE)
        }
        super.dispatchDraw(canvas)
        // Restores the saved state so that the clip does not carry over into later drawing by the
        // parent.
        canvas.restoreToCount(count)
    }

    companion object {
        private val CORNER_RADIUS = 4.0f
    }

}
