/*
 * Reads the brand's new-UI flag from a boolean resource; the Context extension just delegates to
 * the top-level function.
 */
package com.alvavex.svenbenny.applib.util

import android.content.Context
import com.alvavex.svenbenny.applib.R

/** True when the brand uses the new library UI. */
fun enableNewUI(context: Context): Boolean = context.resources.getBoolean(R.bool.brand_enable_new_ui)
@JvmName("enableNewUIOf") fun Context.enableNewUI(): Boolean = enableNewUI(this)
