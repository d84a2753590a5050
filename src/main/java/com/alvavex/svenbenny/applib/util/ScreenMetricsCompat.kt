/*
 * Returns the full screen size in pixels. The resolver is chosen once, when the object is first
 * used: the window-metrics subclass on API 30 and later, and the display-based class before that.
 * getScreenSize only delegates to the chosen resolver.
 */
package com.alvavex.svenbenny.applib.util

import android.content.Context
import android.content.res.Resources
import android.os.Build
import android.util.DisplayMetrics
import android.util.Size
import android.view.WindowManager
import androidx.annotation.RequiresApi

object ScreenMetricsCompat {
  private val api: DisplayScreenSizeResolver =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) WindowMetricsScreenSizeResolver() else DisplayScreenSizeResolver()

  @RequiresApi(Build.VERSION_CODES.M)
  fun getScreenSize(context: Context): Size {
    return api.resolveSize(context)
  }

  open class DisplayScreenSizeResolver {

    @RequiresApi(Build.VERSION_CODES.M)
    open fun resolveSize(context: Context): Size {
      val display =
        context.getSystemService(WindowManager::class.java).defaultDisplay
      // getRealMetrics gives the whole display, including system bar areas. If there is no default
      // display, the system resource metrics are used instead.
      val dm = display?.let {
        DisplayMetrics().apply {
          it.getRealMetrics(this)
        }
      } ?: Resources.getSystem().displayMetrics

      return Size(dm.widthPixels, dm.heightPixels)
    }
  }

  @RequiresApi(30)
  class WindowMetricsScreenSizeResolver : DisplayScreenSizeResolver() {
    override fun resolveSize(context: Context): Size {
      // These bounds describe the current window, which can be smaller than the physical display,
      // for example in multi-window mode.
      val metrics =
        context.getSystemService(WindowManager::class.java).currentWindowMetrics
      return Size(metrics.bounds.width(), metrics.bounds.height())
    }
  }
}
