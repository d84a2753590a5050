package com.alvavex.svenbenny.applib

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.DialogFragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.adcolony.sdk.AdColony
import com.adcolony.sdk.AdColonyInterstitialListener
import com.alvavex.semblekit.ExternalLinkHandler
import com.alvavex.semblekit.SemblePageNavigator
import com.alvavex.svenbenny.applib.events.LoadNewMIBEvent
import com.alvavex.svenbenny.applib.fragments.ContentFragment
import com.alvavex.svenbenny.applib.fragments.AlvaVexAlertDialogFragment
import com.alvavex.svenbenny.applib.hacks.AlvaVexShareActionProvider
import com.alvavex.svenbenny.applib.util.AlvaVexAlertDialogType
import com.alvavex.svenbenny.mibkit.interfaces.FavoriteCallbacks

import de.greenrobot.event.EventBus

abstract class AlvaVexActivity : AppCompatActivity(),
    AlvaVexShareActionProvider.OnShareTargetSelectedListener, FavoriteCallbacks,
    SwipeRefreshLayout.OnRefreshListener, SemblePageNavigator, ExternalLinkHandler {

    /**
     * Each item is (icon resource, title, extra int). Rows are recycled, so every branch must set
     * the visibility of all the optional controls.
     */
    open inner class DrawerListAdapter(context: Context, resource: Int, objects: List<Triple<Int, String, Int>>) : ArrayAdapter<Triple<Int, String, Int>>(context, resource, objects) {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var convertView = convertView
            val item = super.getItem(position)

            if (convertView == null) {
                convertView = layoutInflater!!.inflate(R.layout.nav_drawer_item, parent, false)
            }

            val itemTextView = convertView!!.findViewById(R.id.navigation_drawer_item_title) as TextView
            val itemImageView = convertView!!.findViewById(R.id.navigation_drawer_item_icon) as ImageView
            val helpImageView = convertView!!.findViewById(R.id.navigation_drawer_help_icon) as ImageView
            val autoDeleteEditText: AppCompatEditText = convertView!!.findViewById(R.id.nav_drawer_new_items_days) as AppCompatEditText
            val autoDeleteSwitch: SwitchCompat = convertView!!.findViewById(R.id.nav_drawer_new_items_toggle) as SwitchCompat

            itemImageView!!.setImageResource(item!!.first)
            itemTextView.text = item.second
            // The row's tag is its title, so a clicked row can be found by its text.
            convertView!!.tag = item.second

            // The auto delete controls appear only when this brand flag is on and the row title
            // matches the auto delete string.
            val isAutoDeleteEnabled = this@AlvaVexActivity.resources.getBoolean(R.bool.brand_enable_auto_remove_issue)

            if (item.second == resources.getString(R.string.auto_delete_title) && isAutoDeleteEnabled) {
                val defaultNumberOfDays = 30
                // Reads the shared preference file that ContentFragment names, through the static
                // mContext, which must be set before the drawer is built.
                val autoRemovePref = mContext!!.getSharedPreferences(ContentFragment.PREFERENCE_FILE, Context.MODE_PRIVATE)
                val prefEditor = autoRemovePref.edit()
                val inputManager = this@AlvaVexActivity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

                val isDeleteEnabled = autoRemovePref.getBoolean("isAutoDeleteEnabled", false)
                val autoDeleteDefaultDays = autoRemovePref.getString("numberOfDays", defaultNumberOfDays.toString())

                // Let the days field inside the drawer row receive focus.
                parent.descendantFocusability = ViewGroup.FOCUS_BEFORE_DESCENDANTS
                (convertView!! as ViewGroup).descendantFocusability = LinearLayout.FOCUS_BEFORE_DESCENDANTS

                autoDeleteSwitch.visibility = View.VISIBLE
                autoDeleteEditText.visibility = if (isDeleteEnabled) View.VISIBLE else View.GONE
                autoDeleteEditText.setText(autoDeleteDefaultDays)
                autoDeleteSwitch.isChecked = isDeleteEnabled

                autoDeleteEditText.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
                    val text = autoDeleteEditText.text
                    // Runs only on focus loss: a blank or zero entry is reset to 30 days and
                    // saved. Text that is not a whole number makes parseInt throw here.
                    if (!hasFocus && (text == null || text.toString().trim { it <= ' ' } == "" || Integer.parseInt(text!!.toString().trim { it <= ' ' }) == 0)) {
                        autoDeleteEditText.setText(Integer.toString(defaultNumberOfDays))
                        // Stored as a string, the same form that getString reads back and the text
                        // watcher writes.
                        prefEditor.putString("numberOfDays", "30")
                        prefEditor.apply()
                    }
                }

                autoDeleteEditText.addTextChangedListener(AutoDeleteTextWatcher(prefEditor))

                // getView runs each time the row is drawn, so every call here adds another drawer
                // listener to mDrawerLayout.
                this@AlvaVexActivity.mDrawerLayout.addDrawerListener(AutoDeleteDrawerListener(inputManager, autoDeleteEditText))

                // The switch saves its state, hides the keyboard if it is showing, and shows the
                // days field only while auto delete is on.
                autoDeleteSwitch.setOnCheckedChangeListener { buttonView, isChecked ->
                    prefEditor.putBoolean("isAutoDeleteEnabled", isChecked)
                    prefEditor.apply()
                    if (inputManager.isAcceptingText) {
                        inputManager.hideSoftInputFromWindow(autoDeleteEditText.windowToken, 0)
                    }
                    autoDeleteEditText.visibility = if (isChecked) View.VISIBLE else View.GONE
                }
                helpImageView.visibility = View.VISIBLE
                helpImageView.setOnClickListener { view -> showAutoDeleteHelp(this@AlvaVexActivity, view) }

            } else {
                // A recycled view may have shown the auto delete controls before, so they are
                // hidden again for every other row.
                autoDeleteEditText.visibility = View.GONE
                autoDeleteSwitch.visibility = View.GONE
                helpImageView.visibility = View.GONE
            }

            return convertView!!
        }

        private fun showAutoDeleteHelp(activity: AlvaVexActivity, view: View) {
            val msgTitle: String? = null
            val msgContent = activity.getString(R.string.help_auto_delete_message)
            val btnTextId = activity.getString(R.string.help_auto_delete_button)
            AlvaVexAlertDialogFragment.newInstance(msgTitle, msgContent, btnTextId, AlvaVexAlertDialogType.NORMAL).show(activity.supportFragmentManager, "AlvaVexAlertDialogFragment")

        }
    }

    class ReadNowAlertDialogFragment : DialogFragment() {

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            // Arguments are set only by newInstance, and the dialog fails if they are absent.
            val title = arguments!!.getInt("title")
            val msg = arguments!!.getInt("msg")
            val path = arguments!!.getString("path")

            return AlertDialog.Builder(activity)
                    .setTitle(title)
                    .setMessage(msg)
                    .setPositiveButton(android.R.string.yes) { di, i ->
                        val event = LoadNewMIBEvent()
                        event.setMMIBPath(path)
                        EventBus.getDefault().post(event)
                    }
                    .setNegativeButton(android.R.string.no) { di, i -> di.cancel() }
                    .create()

        }

        companion object {

            fun newInstance(title: Int, msg: Int, path: String): ReadNowAlertDialogFragment {
                val args = Bundle()
                args.putInt("title", title)
                args.putInt("msg", msg)
                args.putString("path", path)

                val fragment = ReadNowAlertDialogFragment()
                fragment.arguments = args
                return fragment
            }
        }
    }

    companion object {
        /**
         * These companion fields are shared by every instance of this activity in the process.
         */
        var PULLTOREFRESH_CALLED = false

        var CONTENT_TAG = ""
        /**
         * These lateinit tags throw if they are read before they are assigned, and only this class
         * can assign them.
         */
        lateinit var PLAYLIST_PLAYER_TAG: String
            private set
        lateinit var BOOKMARKS_TAG: String
            private set
        lateinit var TOC_TAG: String
            private set
        lateinit var SEARCH_TAG: String
            private set
        lateinit var PLAYLIST_TAG: String
            private set

        var gridFragCount = 0
        var pagerItemLastPos = 0
        var isFcmPushEnabled = false
        var isMagActivityActive = false
        var isPushEnabled = false
        var mContext: Context? = null

        lateinit var LOCAL_PREFERENCES: String
            private set
        var isShareIntentOpen = false

        lateinit var ALLOW_USER_DATA_COLLECTION_KEY: String
            private set

        lateinit var AD_PREFERENCE_FILE: String
            private set
        lateinit var AD_PREFERENCE_FREQUENCY_AD_READ: String
            private set
        private var mAdsSharedPreferences: SharedPreferences? = null
        private var mAdsPrefsEditor: SharedPreferences.Editor? = null
        internal var mInterstitialFrequency = 0
        private var mAdsFrequencyCountRead = 0
        internal var mAdColonyAppId: String? = null
        internal var mAdColonyZoneId: String? = null
        internal var mAdColonyListener: AdColonyInterstitialListener? = null

        // Counts reads and requests an AdColony interstitial once every mInterstitialFrequency reads.
        fun showAdsInterstitialAd() {

            // The ads preferences and editor must be set up before this is called, or the !!
            // throws.
            mAdsFrequencyCountRead = mAdsSharedPreferences!!.getInt(AD_PREFERENCE_FREQUENCY_AD_READ, 0) + 1
            mAdsPrefsEditor!!.putInt(AD_PREFERENCE_FREQUENCY_AD_READ, mAdsFrequencyCountRead)
            // apply writes in the background and commit writes at once, so each change is written
            // twice.
            mAdsPrefsEditor!!.apply()
            mAdsPrefsEditor!!.commit()

            // A frequency of 0 turns interstitials off, and the counter then keeps growing.
            if (mInterstitialFrequency != 0 && mInterstitialFrequency <= mAdsFrequencyCountRead) {
                // reset the counter in ads sharedPreference for next iteration(frequency)
                mAdsPrefsEditor!!.putInt(AD_PREFERENCE_FREQUENCY_AD_READ, 0)
                mAdsPrefsEditor!!.apply()
                mAdsPrefsEditor!!.commit()

                // The listener is not null-checked, so it must be set whenever both ids are set.
                if (mAdColonyAppId != null && mAdColonyZoneId != null) {
                    AdColony.requestInterstitial(mAdColonyZoneId!!, mAdColonyListener!!)
                }

            }
        }

        /**
         * This is true for any device whose Build.MANUFACTURER equals "amazon", ignoring case.
         */
        val isDeviceAmazon: Boolean
            get() {
                val manufacturer = Build.MANUFACTURER
                return manufacturer.equals("amazon", ignoreCase = true)
            }

    }
}
