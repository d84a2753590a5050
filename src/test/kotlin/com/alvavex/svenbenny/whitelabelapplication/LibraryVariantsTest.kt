/*
 * Launches the app under several resource qualifiers against a FulfillmentStubServer and checks
 * each variant of the library screens and the customer-support form. serve sets Android's network
 * type names, starts the server, launches through AndroidHost and stops the server afterwards.
 * Each test then polls the view tree with AndroidHost.runUntil, using find to reach shown views
 * and shows to wait for texts. Views are tapped with performClick or performItemClick. The results
 * are read from started activities, fragments found by tag, toasts, alert dialogs, saved
 * preferences, files and the server's request log.
 */
package com.alvavex.svenbenny.whitelabelapplication

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Environment
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.alvavex.stubserver.FulfillmentStubServer
import com.alvavex.svenbenny.mibkit.services.download.MIBDownloadService
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import com.alvavex.svenbenny.applib.fragments.ContentFragment
import com.alvavex.svenbenny.whitelabelapplication.fullpageissuelayout.LibraryFullPageIssueAdapter
import com.alvavex.svenbenny.whitelabelapplication.fullpageissuelayout.ProductDetailsActivity
import com.alvavex.svenbenny.whitelabelapplication.tabLayouts.LibraryTabProductFragment
import com.alvavex.svenbenny.whitelabelapplication.tabLayouts.LibraryTabSectionFragment
import com.alvavex.svenbenny.whitelabelapplication.views.ProductItemView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.time.Duration

/** The brand variants of the library (values-mcc90x) and customer support, from the launcher against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class LibraryVariantsTest {
    /**
     * Holds altered copies of the server data for tests that change what is served.
     */
    @get:Rule val temp = TemporaryFolder()

    private fun serve(data: File = File(FulfillmentStubServer.DATA), test: (FulfillmentStubServer, Activity) -> Unit) {
        // Android names each network's type ("WIFI", "MOBILE"), which MIBUtils.haveNetworkConnection reads; Robolectric's networks leave it null.
        RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java).allNetworkInfo
            .forEach { ReflectionHelpers.setField(it, "mTypeName", if (it.type == ConnectivityManager.TYPE_WIFI) "WIFI" else "MOBILE") }
        // No URL is handed to the launched app, so it reaches the server through the fixed port
        // 8765 alone.
        val server = FulfillmentStubServer(8765, data).start()
        // The finally block stops the server even when the test fails, freeing port 8765 for the
        // next test.
        try {
            test(server, AndroidHost.launch())
        } finally {
            server.stop()
        }
    }

    /**
     * The assertion message is the current list of texts, so a timeout reports what was on screen.
     */
    private fun shows(activity: Activity, vararg texts: String) {
        val root = activity.window.decorView
        assertTrue(AndroidHost.texts(root).toString(), AndroidHost.runUntil { AndroidHost.texts(root).containsAll(texts.toList()) })
    }

    /**
     * Depth-first, root first, returning the first view of type cls that is shown and passes cond,
     * or null if none. cond is never called on a view of another type or one that is not shown.
     */
    private fun <T : View> find(root: View, cls: Class<T>, cond: (T) -> Boolean): T? =
        if (cls.isInstance(root) && root.isShown && cond(cls.cast(root))) cls.cast(root)
        else (root as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it), cls, cond) } }

    private fun openFromDrawer(activity: Activity, title: Int) {
        val drawer = activity.findViewById<ListView>(R.id.left_drawer)
        // Drawer items are Triples whose second element is the title text; first throws if no row
        // matches the string.
        val row = (0 until drawer.adapter.count).first { (drawer.adapter.getItem(it) as? Triple<*, *, *>)?.second == activity.getString(title) }
        drawer.performItemClick(drawer, row, 0)
        // A condition that is never true turns runUntil into a wait: 500 ms of queued work runs so
        // the opened screen is in place.
        AndroidHost.runUntil(500) { false }
    }

    @Test
    @Config(qualifiers = "mcc902-large-port")
    fun fullPageCoversShowIssuesAndMoreOpensDetails() = serve { _, activity ->
        val root = activity.window.decorView
        // Three covers in a RecyclerView mean the full-page layout of mcc902 on a large portrait
        // screen is showing the served issues.
        assertTrue(AndroidHost.runUntil { find(root, RecyclerView::class.java) { it.adapter?.itemCount == 3 } != null })
        assertTrue(AndroidHost.runUntil { find(root, View::class.java) { it.id == R.id.info } != null })
        // Taps the first shown info button; the cover it belongs to is not fixed, so the title
        // check below accepts both issues.
        find(root, View::class.java) { it.id == R.id.info }!!.performClick()
        // nextStartedActivity returns the Intent the click started without running that activity.
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(ProductDetailsActivity::class.java.name, next.component!!.className)
        assertTrue(next.getStringExtra("productTitle") in listOf("Spring Issue", "Summer Issue"))
        // A cover the adapter is told to remove leaves the rows shown.
        val adapter = find(root, RecyclerView::class.java) { true }!!.adapter as LibraryFullPageIssueAdapter
        // Removes an item through the adapter directly, with no server change.
        adapter.remove(adapter.getItem(0)!!)
        assertTrue(AndroidHost.runUntil { adapter.itemCount == 2 })
    }

    @Test
    @Config(qualifiers = "mcc903-w360dp-h640dp", shadows = [AndroidHost.SystemDownloads::class])
    fun folderOpensWithItsSubFolderAndIssueAndOfflineDownloadsListsOnlyTheDownloadedIssue() {
        // Mounted storage, on Wi-Fi (on metered mobile data a download asks first).
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        val connectivity = shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java))
        // A connected Wi-Fi network: type TYPE_WIFI, subtype 0, available.
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        serve { _, activity ->
            val dialog = openFolder(activity, "2024")
            val root = dialog.dialog!!.window!!.decorView
            assertTrue(AndroidHost.texts(root).toString(), AndroidHost.runUntil { AndroidHost.texts(root).containsAll(listOf("2024", "Summer", "Spring Issue")) })
            // Returns the child view of the "Spring Issue" row only while it is shown, otherwise
            // null, so polling read_button waits until the read button appears.
            fun spring(id: Int) = find(root, ProductItemView::class.java) { it.findViewById<TextView>(R.id.product_title).text == "Spring Issue" }?.findViewById<View>(id)?.takeIf { it.isShown }
            spring(R.id.download_button)!!.performClick()
            // Up to 20 s, advancing system downloads on every poll because the issue is fetched
            // through them.
            assertTrue(AndroidHost.runUntil(20_000) { AndroidHost.runDownloads(); spring(R.id.read_button) != null })
            dialog.dismiss()
            // The network is removed before the Downloaded screen opens, so that screen is built
            // while offline.
            connectivity.setActiveNetworkInfo(null)
            openFromDrawer(activity, R.string.downloaded_title)
            val texts = AndroidHost.texts(activity.window.decorView)
            // The downloaded Spring issue must be listed and the Summer issue must not.
            assertTrue(texts.toString(), "Spring Issue" in texts && "Summer Issue" !in texts)
        }
    }

    /** Taps the library's folder [name] and returns the folder dialog it opens. */
    private fun openFolder(activity: Activity, name: String): DialogFragment {
        shows(activity, name)
        // The !! fails the test if no shown row has the folder's name; the tap goes to the row's
        // image.
        find(activity.window.decorView, ProductItemView::class.java) { it.findViewById<TextView>(R.id.product_title).text == name }!!
            .findViewById<View>(R.id.image).performClick()
        // Two seconds for the fragment transaction that shows the dialog.
        AndroidHost.runUntil(2_000) { false }
        // The cast throws if no fragment has the tag "libraryFolderViewDialog".
        return (activity as FragmentActivity).supportFragmentManager.findFragmentByTag("libraryFolderViewDialog") as DialogFragment
    }

    /** A folder served without "sub_folders" (only its issues) opens its dialog with them. */
    @Test
    @Config(qualifiers = "mcc903-w360dp-h640dp")
    fun aFolderServedWithoutSubFoldersOpensItsDialog() {
        val data = temp.newFolder("data")
        File(FulfillmentStubServer.DATA).copyRecursively(data)
        // One folder, id 10 and name "2024", holding issue 1 and no "sub_folders" key.
        File(data, "folders.json").writeText("""[{"id": 10, "name": "2024", "issue_ids": [1]}]""")
        serve(data) { _, activity ->
            val dialog = openFolder(activity, "2024")
            val root = dialog.dialog!!.window!!.decorView
            assertTrue(AndroidHost.texts(root).toString(), AndroidHost.runUntil { "Spring Issue" in AndroidHost.texts(root) })
        }
    }

    @Test
    @Config(qualifiers = "mcc901")
    fun tabbedLibraryShowsIssuesTheServedFeedAndTheProductSheet() = serve { _, activity ->
        val fm = (activity as FragmentActivity).supportFragmentManager
        // The issues section is tagged with the localised issues_title string, not a constant.
        val section = fm.findFragmentByTag(activity.getString(R.string.issues_title)) as LibraryTabSectionFragment
        shows(activity, "Design", "Spring Issue", "Summer Issue")
        // Tab 1 shows the served feed's texts; tab 0 is selected again before a cover is tapped.
        section.mTabLayout!!.getTabAt(1)!!.select()
        shows(activity, "Spring colours are here", "Summer reading list")
        section.mTabLayout!!.getTabAt(0)!!.select()
        // Taps the first shown cover image, which opens the product sheet tagged
        // "library_tab_product".
        find(activity.window.decorView, View::class.java) { it.id == R.id.img_child_item }!!.performClick()
        assertTrue(AndroidHost.runUntil { fm.findFragmentByTag("library_tab_product") is LibraryTabProductFragment })
        // requireDialog throws if the sheet's dialog does not exist.
        val root = (fm.findFragmentByTag("library_tab_product") as LibraryTabProductFragment).requireDialog().window!!.decorView
        assertTrue(AndroidHost.texts(root).toString(), AndroidHost.runUntil { AndroidHost.texts(root).containsAll(listOf("Spring Issue", "Summer Issue")) })
        // The sheet names the tapped issue (the first cover: Spring).
        assertEquals(listOf("Spring Issue", "The free spring issue"), listOf(R.id.product_title, R.id.product_description).map { root.findViewById<TextView>(it).text.toString() })
    }

    @Test
    @Config(qualifiers = "mcc901")
    fun aDownloadLeftUnreadLongerThanTheDrawersDaysIsRemovedAtAColdStart() {
        val app = RuntimeEnvironment.getApplication()
        // Each call yields a file for a downloaded issue; only its existence is checked later.
        val unread = AndroidHost.downloadedIssue(1)
        val recent = AndroidHost.downloadedIssue(2)
        // The drawer's switch turned auto delete on after 2 days; issue 1 was last read 3 days ago, issue 2 today.
        val now = System.currentTimeMillis()
        // The preference keys are the issue id followed by "last_accessed", with values of the
        // form id-0-millis-file. Issue 1 was last read 259,200,000 ms (3 days) before now, which
        // is more than numberOfDays "2", so it is due for removal. Issue 2 was read at now. commit
        // writes the preferences synchronously, before launch.
        app.getSharedPreferences(ContentFragment.PREFERENCE_FILE, Context.MODE_PRIVATE).edit().putBoolean("isAutoDeleteEnabled", true).putString("numberOfDays", "2")
            .putString("1last_accessed", "1-0-${now - Duration.ofDays(3).toMillis()}-$unread").putString("2last_accessed", "2-0-$now-$recent").commit()
        // On a device the services connect after the first screen is laid out (Robolectric connects them at once):
        // held back here, and handed on in the order the app bound them once the tab view is made, no issue listed yet.
        val held = listOf(FulfillmentService::class.java, MIBDownloadService::class.java).map { ComponentName(app, it) }
        // Declared unbindable, so Robolectric does not connect these services by itself; the app's
        // connections are called by hand below.
        held.forEach { shadowOf(app).declareComponentUnbindable(it) }
        serve { _, _ ->
            AndroidHost.runUntil(500) { false }
            // Binders are taken from FulfillmentService's running instance and from a newly
            // created MIBDownloadService, each given an Intent for its own class.
            val binders = listOf(FulfillmentService.getService()!!, Robolectric.buildService(MIBDownloadService::class.java).create().get())
                .map { it.onBind(Intent(app, it.javaClass)) }
            // Index i matches held and binders: 0 is FulfillmentService, 1 is MIBDownloadService.
            // Connections are picked by a substring of their class name and called in that order.
            listOf("FulfillmentServiceConnection", "DownloadServiceConnection").forEachIndexed { i, name ->
                shadowOf(app).boundServiceConnections.filter { name in it.javaClass.name }.forEach { it.onServiceConnected(held[i], binders[i]) }
            }
            // Once the stale issue is gone, another second passes so that a wrong deletion of the
            // recent issue would also show.
            assertTrue(AndroidHost.runUntil { !unread.exists() })
            AndroidHost.runUntil(1_000) { false }
            assertTrue(recent.exists())
        }
    }

    @Test
    @Config(qualifiers = "mcc904")
    fun brandImageLaunchOpensTheChosenCategory() = serve { _, activity ->
        val fm = (activity as FragmentActivity).supportFragmentManager
        // Under mcc904 the brand image picker is shown at launch as a dialog fragment tagged
        // FRAG_NAME.
        val picker = fm.findFragmentByTag(FullScreenBrandImageOnLibrary.FRAG_NAME) as FullScreenBrandImageOnLibrary
        val root = picker.requireDialog().window!!.decorView
        root.findViewById<View>(R.id.brand_splash_category_spinner).performClick()
        assertTrue(AndroidHost.texts(root).toString(), AndroidHost.runUntil { AndroidHost.texts(root).containsAll(listOf("Design", "Archive")) })
        (find(root, TextView::class.java) { it.text == "Design" }!!.parent as View).performClick()
        AndroidHost.runUntil(500) { false }
        root.findViewById<View>(R.id.next_btn_setup).performClick()
        AndroidHost.runUntil(500) { false }
        // Passes when the dialog is either null or no longer showing.
        assertTrue(picker.dialog?.isShowing != true)
        val pager = fm.findFragmentByTag(activity.getString(R.string.issues_title))!!.requireView().findViewById<ViewPager>(R.id.viewPager)
        // The category chosen in the picker must be the pager's current page.
        assertEquals("Design", pager.adapter!!.getPageTitle(pager.currentItem))
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    fun customerSupportSendsOnlyAFilledForm() = serve { server, activity ->
        openFromDrawer(activity, R.string.customer_support_title)
        val root = activity.window.decorView
        fun field(id: Int, text: String) = root.findViewById<EditText>(id).setText(text)
        field(R.id.userNameEditView, "Ann Reader")
        field(R.id.consultantIdEditView, "C-17")
        field(R.id.commentEditView, "The spring issue does not open.")
        // This first send has no return e-mail, so it must only show the toast; the count of
        // exactly one request below confirms that nothing was posted.
        root.findViewById<View>(R.id.send_button).performClick()
        assertEquals(activity.getString(R.string.customer_support_blank_email_from_text), ShadowToast.getTextOfLatestToast())
        field(R.id.returnEmailEditView, "ann@reader.example")
        root.findViewById<View>(R.id.send_button).performClick()
        assertTrue(AndroidHost.runUntil { server.getRequests().any { it.startsWith("customer_support ") } })
        val sent = server.getRequests().filter { it.startsWith("customer_support ") }
        assertEquals(sent.toString(), 1, sent.size)
        // The single request must carry the typed return e-mail as "email_from" and the support
        // address.
        assertTrue(sent[0], sent[0].contains("\"email_from\":\"ann@reader.example\"") && sent[0].contains("support@svenbenny.example"))
        assertTrue(AndroidHost.runUntil { ShadowAlertDialog.getLatestAlertDialog() != null })
        // A sent form ends with an alert whose message is customer_support_sent.
        assertEquals(activity.getString(R.string.customer_support_sent), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
    }
}
