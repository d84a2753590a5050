/*
 * Button that replaces its background with a brand-colour rounded drawable when
 * enableNewUI(context) returns true. Each constructor calls decideView after the superclass has
 * applied XML attributes, so the drawable overrides any background set in layout.
 */
package com.alvavex.svenbenny.whitelabelapplication.views

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatButton
import androidx.core.content.ContextCompat
import com.alvavex.svenbenny.applib.util.enableNewUI
import com.alvavex.svenbenny.whitelabelapplication.R

class AlvaVexSubscribeButton : AppCompatButton {
    constructor(context: Context) : super(context) {
        decideView(context)
    }

    /**
     * When the check returns false, the background from layout or theme is kept.
     */
    internal  fun decideView(context: Context) {
        // Change button drawable
        if (enableNewUI(context)) {
            background = ContextCompat.getDrawable(context,R.drawable.button_brand_color_rounded)
        }
    }
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        decideView(context)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        decideView(context)
    }
}
