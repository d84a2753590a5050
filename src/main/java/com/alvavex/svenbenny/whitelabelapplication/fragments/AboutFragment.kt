/*
 * Builds the About screen. It inflates the layout and fills in the build number from the package's
 * versionCode, the device id from FulfillmentService and an HTML title with tappable links. The
 * license button opens a LicenseDialogFragment. The options menu is enabled only so that the
 * search item can be hidden, and the host AlvaVexActivity's pull-to-refresh is turned off through
 * this fragment's own showPullToRefresh override.
 */
package com.alvavex.svenbenny.whitelabelapplication.fragments

import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.alvavex.svenbenny.applib.AlvaVexActivity
import com.alvavex.svenbenny.applib.fragments.BaseFragment
import com.alvavex.svenbenny.applib.fragments.LicenseDialogFragment
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import com.alvavex.svenbenny.whitelabelapplication.R

class AboutFragment : BaseFragment() {

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setHasOptionsMenu(true)
        showPullToRefresh(false)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        changeActionBar(R.string.about_title)
        val layout = inflateView(R.layout.about_fragment, container!!, false)
        // Consumes every touch on the root view, so taps do not reach views lying under this
        // fragment.
        layout.setOnTouchListener { v, event -> true }
        val licenseButton = layout.findViewById<Button>(R.id.license_button)
        licenseButton.setOnClickListener { v -> onLicenseButtonClick(v) }
        val tvBuild = layout.findViewById<TextView>(R.id.build_no)
        var pInfo: PackageInfo? = null
        try {
            pInfo = activity!!.packageManager.getPackageInfo(activity!!.packageName, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        // The label, a space, then versionCode; for example, a label "Build" and code 42 give
        // "Build 42".
        tvBuild.text = resources.getString(R.string.about_build_no_string) + " " + pInfo!!.versionCode
        val deviceId = layout.findViewById<TextView>(R.id.device_id)
        deviceId.text = FulfillmentService.getService()?.getAppDeviceId()
        val tvAlvavex = layout.findViewById<TextView>(R.id.logButtonTitle)
        // FROM_HTML_MODE_COMPACT needs API 24 (N), so older devices use the one-argument fromHtml.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            tvAlvavex.text = Html.fromHtml(resources.getString(R.string.about_alvavex_title), Html.FROM_HTML_MODE_COMPACT)
        } else {
            tvAlvavex.text = Html.fromHtml(resources.getString(R.string.about_alvavex_title))
        }
        // Without this movement method, the links in the HTML text would not respond to taps.
        tvAlvavex.movementMethod = LinkMovementMethod.getInstance()
        return layout
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        val searchItem = menu.findItem(R.id.search)
        // The host's menu may not contain a search item; when it does, the item is both hidden and
        // disabled.
        if (searchItem != null) {
            searchItem.isVisible = false
            searchItem.isEnabled = false
        }
    }

    private fun onLicenseButtonClick(v: View) {
        val newFragment = LicenseDialogFragment.newInstance()
        newFragment.show(fragmentManager!!, "licenseDialogFragment")
    }

    override fun showPullToRefresh(visible: Boolean) {
        (activity as AlvaVexActivity).enablePullTORefresh(visible)
    }
}
