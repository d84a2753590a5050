/*
 * Button that always turns off all-caps text and also swaps in a rounded bordered background when
 * enableNewUI(context) returns true. Each constructor calls decideView after the superclass has
 * applied XML attributes, so both settings override the layout's values.
 */
package com.alvavex.svenbenny.whitelabelapplication.views

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatButton
import androidx.core.content.ContextCompat
import com.alvavex.svenbenny.applib.util.enableNewUI
import com.alvavex.svenbenny.whitelabelapplication.R

class AlvaVexRoundedStrokeButton : AppCompatButton {
    constructor(context: Context) : super(context) {
        decideView(context)
    }

    /**
     * setAllCaps runs whatever the check returns; only the background change depends on it.
     */
    internal  fun decideView(context: Context) {
        // Change button drawable
        setAllCaps(false)
        if (enableNewUI(context)) {
            background = ContextCompat.getDrawable(context,R.drawable.border_button_background_rounded)
        }
    }
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        decideView(context)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        decideView(context)
    }
}
