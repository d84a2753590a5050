package com.alvavex.svenbenny.applib.apprater

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.SharedPreferences.Editor
import android.net.Uri
import android.os.Handler
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.alvavex.svenbenny.applib.AlvaVexActivity
import com.alvavex.svenbenny.applib.R

class AppRater
/**
 * Constructor
 *
 * @param activity The activity of the app
 */(
    /**
     * The activity of the app
     */
    var activity: Activity
) {
    var prefs: SharedPreferences = activity.getSharedPreferences(APP_RATER_PREFERENCE, 0)

    /**
     * Show the rate us pop up
     */
    private fun rateUsPopUp(editor: Editor) {
        isPopUpShowing = true
        val builder = AlertDialog.Builder(activity, R.style.AlertDialogRateReview)
        val inflater = activity.layoutInflater
        val layout = inflater.inflate(R.layout.dialog_rate_review, null)

        val tv_title = layout.findViewById<TextView>(R.id.rate_review_title)
        val img = layout.findViewById<ImageView>(R.id.rate_review_img)
        tv_title.text = "${tv_title.text} ${getApplicationName(activity)}?"
        img.setImageResource(R.drawable.app_icon)

        builder.setView(layout)
        builder.setCancelable(false)
        builder.setPositiveButton(
            R.string.rate_us_positive_btn
        ) { dialog, which ->
            editor.putBoolean(DONT_SHOW_AGAIN, true).apply()
            rateAction()
            isPopUpShowing = false
            dialog.dismiss()
        }
        builder.setNegativeButton(
            R.string.rate_us_negative_btn,
            DialogInterface.OnClickListener { dialog, which ->
                isPopUpShowing = false
                dialog.dismiss()
            })
        // The dialog is not shown on a finishing activity, and the stored data is only cleared
        // when it is shown.
        if (!activity.isFinishing) {
            // The flag is reset when the dialog is dismissed, so while this dialog is open it
            // blocks every check.
            builder.show().setOnDismissListener { isPopUpShowing = false }
            // Clearing the prefs also removes DONT_SHOW_AGAIN and resets the counts and the
            // first-launch date, so the thresholds start over from zero and the dialog can be
            // shown again later.
            clearData(editor)
        }
    }

    /**
     * Clear the data in shared preferences after this library is done
     */
    private fun clearData(editor: Editor) {
        //remove all the data which have been saved
        editor.clear()
        editor.apply()
    }

    /**
     * Method which will open google play service on a device to rate the application
     */
    private fun rateAction() {
        val uri = Uri.parse(URL_1 + activity.packageName)
        var intent = Intent(Intent.ACTION_VIEW, uri)
        intent.addFlags(flags())
        try {
            // Opens the market scheme first. If nothing on the device handles it, the web page for
            // the same package id is opened instead.
            activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            //if no play service found open with web browser
            activity.startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(URL_2 + activity.packageName)
                )
            )
        }
    }

    /**
     * Increment the app launch count
     */
    fun incrementAppLaunchCount() {
        val editor = prefs.edit()
        editor.putLong(APP_LAUNCH_COUNT, prefs.getLong(APP_LAUNCH_COUNT, 0) + 1)
        editor.apply()
    }

    /**
     * Increase the 'hit' when an event happen
     */
    fun incrementEventHit() {
        val editor = prefs.edit()
        editor.putLong(APP_EVENT_COUNT, prefs.getLong(APP_EVENT_COUNT, 0) + 1)
        editor.apply()

        // When all three thresholds are zero, the check is skipped, so the popup never appears
        // until setValues is called with a positive value.
        if (MAX_DAYS_COUNT > 0 || MAX_EVENT_COUNT > 0 || MAX_LAUNCH_COUNT > 0)
            rateUsPopCheck()
    }

    /**
     * Check if all the 'hits' are within the boundary to show the pop
     */
    fun rateUsPopCheck() {
        if (prefs.getBoolean(DONT_SHOW_AGAIN, false)) return
        val editor = prefs.edit()

        val event_count = prefs.getLong(APP_EVENT_COUNT, 0)
        val launch_count = prefs.getLong(APP_LAUNCH_COUNT, 0)

        var date_first_launch = prefs.getLong(APP_LAUNCH_DATE, 0)
        // Zero means no date was stored, so the first check becomes the first-launch date. The
        // days threshold is counted from this check and not from install time.
        if (date_first_launch == 0L) {
            date_first_launch = System.currentTimeMillis()
            editor.putLong(APP_LAUNCH_DATE, date_first_launch)
        }

        // Check if all the parameters are within the boundary and show the pop up
        if (System.currentTimeMillis() >= date_first_launch + MAX_DAYS_COUNT * 24L * 60 * 60 * 1000) {
            if (launch_count >= MAX_LAUNCH_COUNT && event_count >= MAX_EVENT_COUNT)
                // The 2000 ms delay runs on the thread that calls this method, so that thread
                // needs a Looper; the flag is read again when the delay ends, so a popup already
                // open is not opened twice.
                Handler().postDelayed({ if (!isPopUpShowing) rateUsPopUp(editor) }, 2000)
        }
        editor.apply()
    }

    /**
     * This is what sets the values of the rate the pop.
     *
     * @param maxDays        How many days should pass before showing the pop up
     * @param maxLaunchCount How many times the user should open the app
     * @param maxEventCount  How many times that a user have gone to a particular part of the app. How increase this number is on you
     */
    fun setValues(maxDays: Int, maxLaunchCount: Int, maxEventCount: Int) {
        // These values are stored in the companion object, so they apply to every AppRater
        // instance.
        MAX_DAYS_COUNT = maxDays
        MAX_LAUNCH_COUNT = maxLaunchCount
        MAX_EVENT_COUNT = maxEventCount
    }

    private fun flags(): Int {
        val flags = Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_MULTIPLE_TASK
        return flags or Intent.FLAG_ACTIVITY_NEW_DOCUMENT
    }

    fun getApplicationName(context: Context): String {
        val applicationInfo = context.applicationInfo
        val stringId = applicationInfo.labelRes
        // A labelRes of 0 means the label is not a string resource, so the literal label is used.
        return if (stringId == 0) applicationInfo.nonLocalizedLabel.toString() else context.getString(
            stringId
        )
    }

    companion object {
        var isPopUpShowing = false
        private const val URL_1 = "market://details?id="
        private const val URL_2 = "http://play.google.com/store/apps/details?id="
        var mInstance: AppRater? = null

        /**
         * Returns a singleton instance of this class
         *
         * @param activity The activity of the app
         * @return an instance of this class
         */
        @Synchronized
        fun getInstance(activity: AlvaVexActivity): AppRater {
            // A single instance is kept for the whole lifetime of the process. Later calls with
            // another activity return the same instance, now holding the latest activity.
            if (mInstance == null) {
                mInstance = AppRater(activity)

            } else {
                mInstance!!.activity = activity
            }
            return mInstance!!
        }

        /**
         * Sets the minimum number of days that need to pass before popup will be shown
         */
        private var MAX_DAYS_COUNT = 0;
        /**
         * Sets the minimum number of app launches before a popup will be shown
         */
        private var MAX_LAUNCH_COUNT = 0
        /**
         * Sets the minimum number of post launch events before a popup will be shown
         */
        private var MAX_EVENT_COUNT = 0;
        private const val APP_RATER_PREFERENCE = "app_rater_prefs"
        private const val APP_EVENT_COUNT = "event_count"
        private const val APP_LAUNCH_COUNT = "launch_count"
        private const val APP_LAUNCH_DATE = "date_first_launch"
        private const val DONT_SHOW_AGAIN = "dont_show_again"

    }


}
