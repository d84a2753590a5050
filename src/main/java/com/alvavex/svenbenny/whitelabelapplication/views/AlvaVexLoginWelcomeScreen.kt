package com.alvavex.svenbenny.whitelabelapplication.views

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.DialogFragment
import com.alvavex.svenbenny.applib.events.SwitchFragmentEvent
import com.alvavex.svenbenny.mibkit.utils.AlvaVexProgressDialog
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import com.alvavex.svenbenny.whitelabelapplication.DeepLinkingSharedPref
import com.alvavex.svenbenny.whitelabelapplication.IssueManager
import com.alvavex.svenbenny.whitelabelapplication.ManageOAuth
import com.alvavex.svenbenny.whitelabelapplication.R
import com.alvavex.svenbenny.whitelabelapplication.events.ShowLoaderForIssuesEvent
import de.greenrobot.event.EventBus
import java.util.Timer

/**
 * Full-screen, non-cancelable welcome dialog that makes the user choose between consultant and
 * customer.
 */
class AlvaVexLoginWelcomeScreen : DialogFragment() {
    private var consultantButton: Button? = null
    private var customerButton: Button? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Retained across configuration changes, so the instance and its click listeners survive
        // rotation.
        retainInstance = true
        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                               savedInstanceState: Bundle?): View? {
        // keep it is as false as we want user to choose an option
        isCancelable = false
        val view: View = inflater.inflate(R.layout.alvavex_login_welcome_screen, container,
                false)
        consultantButton = view.findViewById(R.id.consultant_button)
        customerButton = view.findViewById(R.id.customer_button)
        // to dismiss the popup
        consultantButton?.setOnClickListener {
            // Only closes the dialog; no role is saved on this path.
            dialog?.dismiss()
        }
        // continue as a public user and move to the issues page
        customerButton?.setOnClickListener {
            val instance: IssueManager? = IssueManager.getInstance()
            // Throws if the manager has not been created yet, before any role is saved.
            instance!!.clearProducts()
            val oAuthManager: ManageOAuth = ManageOAuth.getInstance(activity?.getApplicationContext())
            // The same "Public" role is pushed to OAuth storage, the fulfillment service and the
            // product list; keep the strings matching.
            oAuthManager.saveOAuthUserRole("Public")
            // save user role
            val sFulfilmentService: FulfillmentService? = FulfillmentService.getService()
            if (sFulfilmentService != null) {
                sFulfilmentService.setUserRole("Public")
            }
            ManageOAuth.getInstance(activity?.getApplicationContext()).checkUserRole("Public")
            IssueManager.getInstance()!!.updateProductListWithRole("Public", null,
                    null)
            val alvaVexProgressDialog = AlvaVexProgressDialog()
            // Skips showing a second progress dialog if one is already attached to the activity.
            val isDialogExists = AlvaVexProgressDialog.checkDialogExists(activity)
            if (!isDialogExists) {
                val bundle = Bundle()
                // set a message to show customers
                bundle.putString("message", resources.getString(R.string.skip_option))
                alvaVexProgressDialog.arguments = bundle
                activity?.supportFragmentManager?.let { alvaVexProgressDialog.show(it,
                        "AlvaVexProgressDialog") }
            }
            // trigger to move issues page from "Home" page
            EventBus.getDefault().post(SwitchFragmentEvent(activity?.resources?.getString(R.string.issues_title)!!))
            // will show the loader as we don't know when the data will arrive
            EventBus.getDefault().post(ShowLoaderForIssuesEvent(true))
            // will dismiss the progress dialog after a delay
            val dismissProgressTask = ProgressDismissTask(this, alvaVexProgressDialog)
            // Dismisses the progress dialog after 2000 ms on a Timer thread, not the main thread.
            Timer().schedule(dismissProgressTask, 2000)
            // Don't show the login page as you should be able to see the home page or issues page
            activity?.applicationContext?.let { DeepLinkingSharedPref.getInstance(it).saveLoggedInObj(true) }
            // Marks the user as logged in and the login page as shown, so it is not offered again.
            activity?.applicationContext?.let { DeepLinkingSharedPref.getInstance(it).saveLoginPageShownObj(false) }
        }
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clears the dismiss message so a retained fragment's dialog is not dismissed when its
        // view is destroyed on rotation.
        if (dialog != null && retainInstance) dialog?.setDismissMessage(null)
    }

    companion object {
        /**
         * Held statically by newInstance but never read here; a static reference to a dialog can
         * outlive its activity.
         */
        private var loginPageDialog: DialogFragment? = null
        const val ALVAVEX_LOGIN_WELCOME_SCREEN: String = "alvavex_login_welcome_screen"
        fun newInstance(dialog: DialogFragment): AlvaVexLoginWelcomeScreen {
            loginPageDialog = dialog
            return AlvaVexLoginWelcomeScreen()
        }
    }
}
