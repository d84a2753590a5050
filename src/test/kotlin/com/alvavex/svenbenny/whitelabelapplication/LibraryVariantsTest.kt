package com.alvavex.svenbenny.whitelabelapplication

import android.app.Activity
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alvavex.stubserver.FulfillmentStubServer
import com.alvavex.svenbenny.whitelabelapplication.fullpageissuelayout.ProductDetailsActivity
import com.alvavex.svenbenny.whitelabelapplication.views.ProductItemView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/** The brand variants of the library (values-mcc90x) and customer support, from the launcher against the stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [LibraryVariantsTest.NamedNetworkInfo::class])
class LibraryVariantsTest {

    /** Android names a network's type ("WIFI", "MOBILE"); Robolectric's NetworkInfo leaves the name null. */
    @Implements(NetworkInfo::class)
    class NamedNetworkInfo : ShadowNetworkInfo() {
        @Implementation
        fun getTypeName(): String = if (type == ConnectivityManager.TYPE_WIFI) "WIFI" else "MOBILE"
    }

    private fun serve(data: File = File(FulfillmentStubServer.DATA), test: (FulfillmentStubServer, Activity) -> Unit) {
        val server = FulfillmentStubServer(8765, data).start()
        try {
            test(server, AndroidHost.launch())
        } finally {
            server.stop()
        }
    }

    private fun shows(activity: Activity, vararg texts: String) {
        val root = activity.window.decorView
        assertTrue(AndroidHost.texts(root).toString(), AndroidHost.runUntil { AndroidHost.texts(root).containsAll(texts.toList()) })
    }

    private fun <T : View> find(root: View, cls: Class<T>, cond: (T) -> Boolean): T? =
        if (cls.isInstance(root) && root.isShown && cond(cls.cast(root))) cls.cast(root)
        else (root as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it), cls, cond) } }

    private fun openFromDrawer(activity: Activity, title: Int) {
        val drawer = activity.findViewById<ListView>(R.id.left_drawer)
        val row = (0 until drawer.adapter.count).first { (drawer.adapter.getItem(it) as? Triple<*, *, *>)?.second == activity.getString(title) }
        drawer.performItemClick(drawer, row, 0)
        AndroidHost.runUntil(500) { false }
    }

    @Test
    @Config(qualifiers = "mcc902-large-port")
    fun fullPageCoversShowIssuesAndMoreOpensDetails() = serve { _, activity ->
        val root = activity.window.decorView
        assertTrue(AndroidHost.runUntil { find(root, RecyclerView::class.java) { it.adapter?.itemCount == 2 } != null })
        assertTrue(AndroidHost.runUntil { find(root, View::class.java) { it.id == R.id.info } != null })
        find(root, View::class.java) { it.id == R.id.info }!!.performClick()
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(ProductDetailsActivity::class.java.name, next.component!!.className)
        assertTrue(next.getStringExtra("productTitle") in listOf("Spring Issue", "Summer Issue"))
    }

    @Test
    @Config(qualifiers = "mcc903-w360dp-h640dp")
    fun folderOpensWithItsSubFolderAndIssue() = serve { _, activity ->
        shows(activity, "2024")
        find(activity.window.decorView, ProductItemView::class.java) { it.findViewById<TextView>(R.id.product_title).text == "2024" }!!
            .findViewById<View>(R.id.image).performClick()
        AndroidHost.runUntil(2_000) { false }
        val dialog = (activity as androidx.fragment.app.FragmentActivity).supportFragmentManager.findFragmentByTag("libraryFolderViewDialog")
            as androidx.fragment.app.DialogFragment
        val root = dialog.dialog!!.window!!.decorView
        assertTrue(AndroidHost.texts(root).toString(), AndroidHost.runUntil { AndroidHost.texts(root).containsAll(listOf("2024", "Summer", "Spring Issue")) })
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
        root.findViewById<View>(R.id.send_button).performClick()
        assertEquals(activity.getString(R.string.customer_support_blank_email_from_text), ShadowToast.getTextOfLatestToast())
        field(R.id.returnEmailEditView, "ann@reader.example")
        root.findViewById<View>(R.id.send_button).performClick()
        assertTrue(AndroidHost.runUntil { server.getRequests().any { it.startsWith("customer_support ") } })
        val sent = server.getRequests().filter { it.startsWith("customer_support ") }
        assertEquals(sent.toString(), 1, sent.size)
        assertTrue(sent[0], sent[0].contains("\"email_from\":\"ann@reader.example\"") && sent[0].contains("support@svenbenny.example"))
        assertTrue(AndroidHost.runUntil { ShadowAlertDialog.getLatestAlertDialog() != null })
        assertEquals(activity.getString(R.string.customer_support_sent), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
    }
}
