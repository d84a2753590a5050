/*
 * Button that clips whatever super.dispatchDraw draws to a rounded rectangle the size of the
 * canvas. Each constructor goes through decideView, which sets the radius only when
 * enableNewUI(context) returns true. Otherwise cornerRadius stays 0 and the clip is a plain
 * rectangle.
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
import androidx.appcompat.widget.AppCompatButton
import com.alvavex.svenbenny.applib.util.enableNewUI

class AlvavexRoundedButton : AppCompatButton {
    /**
     * Radius in pixels, read by dispatchDraw on every draw; 0 until init runs.
     */
    private var cornerRadius = 0f

    constructor(context: Context) : super(context) {
        decideView(context, null, 0)
    }

    private fun init(context: Context, attrs: AttributeSet?, defStyle: Int) {

        // Convert the corner radius from dp to pixels
        val displayMetrics = context.resources.displayMetrics
        // One dp is scaled by the screen density, so 4dp becomes 8px at density 2.0.
        cornerRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, CORNER_RADIUS, displayMetrics)

        // Forces software rendering for this view, so the software canvas applies the path clip.
        setLayerType(LAYER_TYPE_SOFTWARE, null)
    }

    internal fun decideView(context: Context, attrs: AttributeSet?, defStyleAttr: Int) {
        if (enableNewUI(context)) {
            // Initialize
            init(context, attrs, defStyleAttr)
        }
    }

    override fun dispatchDraw(canvas: Canvas) {
        val checkpoint = canvas.save()
        val path = Path()
        val frame = RectF(0f, 0f, canvas.width.toFloat(), canvas.height.toFloat())
        path.addRoundRect(frame, cornerRadius, cornerRadius, Path.Direction.CW)

        // On newer versions the one-argument clipPath intersects with the current clip. Older
        // versions take the explicit REPLACE op.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            canvas.clipPath(path)
        } else {
            canvas.clipPath(path, Region.Op.REPLACE)
        }

        super.dispatchDraw(canvas)
        // Restores the saved state so the clip ends with this draw pass.
        canvas.restoreToCount(checkpoint)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        decideView(context, attrs, 0)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        decideView(context, attrs, defStyleAttr)
    }

    companion object {
        private val CORNER_RADIUS = 4f
    }
}
