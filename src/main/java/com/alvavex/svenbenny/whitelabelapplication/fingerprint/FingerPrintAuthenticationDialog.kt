/*
 * Full-screen dialog that signs the user in with a fingerprint, or, on cancel, signs them out to
 * the "Public" role. onCreateView inflates the layout, wires the cancel button and builds a
 * FingerPrintUiHelper that reports back through the FingerPrintCallback methods. onResume starts
 * listening while the stage is FINGERPRINT, passing the object given to setCryptoObject, so that
 * call must come before resume; onPause and onError stop listening. On success the fingerprint
 * flag is saved, an auth header is requested and a success message is shown, and both dialogs
 * close after two seconds. The instance is retained across activity recreation.
 */
package com.alvavex.svenbenny.whitelabelapplication.fingerprint

import android.hardware.fingerprint.FingerprintManager
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.annotation.RequiresApi
import androidx.fragment.app.DialogFragment
import com.alvavex.fulfillmentkit.apicontrol.preferences.SharedPrefManager
import com.alvavex.svenbenny.mibkit.utils.LoginPreferences
import com.alvavex.svenbenny.mibkit.utils.AlvaVexProgressDialog
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import com.alvavex.svenbenny.whitelabelapplication.DeepLinkingSharedPref
import com.alvavex.svenbenny.whitelabelapplication.IssueManager
import com.alvavex.svenbenny.whitelabelapplication.AlvaVexLoginDialogInterface
import com.alvavex.svenbenny.whitelabelapplication.ManageOAuth
import com.alvavex.svenbenny.whitelabelapplication.R
import com.alvavex.svenbenny.whitelabelapplication.events.UpdateFeaturedContentEvent
import de.greenrobot.event.EventBus
import java.util.Timer
import java.util.TimerTask

/* A dialog which uses fingerprint APIs to authenticate the user.
 */
class FingerPrintAuthenticationDialog : DialogFragment(), FingerPrintCallback {
    /**
     * Only FINGERPRINT has behaviour: it enables the cancel sign-out path, listening on resume and
     * the cancel label.
     */
    private var mStage = Stage.FINGERPRINT

    private var fingerPrintContent: View? = null
    private var cancelButton: Button? = null

    /**
     * Set through setCryptoObject; if that was never called, null is passed to the helper when
     * listening starts.
     */
    private var mCryptoObject: FingerprintManager.CryptoObject? = null
    private var fingerPrintUiHelper: FingerPrintUiHelper? = null
    private var loginPreferences: LoginPreferences? = null


    /**
     * Retaining the instance keeps the stage, crypto object and helper across activity recreation.
     * The login-page-shown flag is saved as soon as the dialog is created.
     */
    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        retainInstance = true
        setStyle(DialogFragment.STYLE_NORMAL, R.style.FullScreenDialog)
        loginPreferences = LoginPreferences(activity)
        activity?.let { DeepLinkingSharedPref.getInstance(it.applicationContext).saveLoginPageShownObj(true) }

    }

    @RequiresApi(Build.VERSION_CODES.M)
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Back presses and outside touches cannot dismiss the dialog; it closes only through the
        // cancel button or a successful authentication.
        isCancelable = false;

        val v = inflater.inflate(R.layout.fingerprint_dialog_container, container, false)
        cancelButton = v.findViewById(R.id.cancel_button) as Button?
        cancelButton?.setOnClickListener{

            // Cancel signs the user out. It clears OAuth data from LoginPreferences, from
            // SharedPrefManager (plain, OpenID and OpenID user) and from ManageOAuth before
            // showing the login dialog again.
            if (mStage == Stage.FINGERPRINT) {
                loginPreferences?.clearOAuthDetails()
                activity?.applicationContext?.let { SharedPrefManager.getInstance(it)?.clearOAuth() }
                activity?.applicationContext?.let { SharedPrefManager.getInstance(it)?.clearOpenIdOAuth() }
                activity?.applicationContext?.let { SharedPrefManager.getInstance(it)?.clearOpenIdOAuthUser() }
                ManageOAuth.getInstance(activity?.applicationContext)?.clearOAuthDetails()
                // With OpenID enabled, AlvaVexLoginDialogInterface.logOut(true) runs and the login
                // dialog opens with the OpenID logout URL; otherwise it opens with the plain OAuth
                // URL.
                if(activity?.resources?.getBoolean(R.bool.app_enable_open_id)!!) {
                    activity?.let { it1 ->
                        AlvaVexLoginDialogInterface.logOut(true)
                        ManageOAuth.getInstance(activity?.applicationContext)?.showAlvaVexLoginDialog(
                                it1, loginPreferences?.getOpenIdOAuthLogOutUrl(), 1, false)
                    }

                }else {
                    activity?.let { it1 -> ManageOAuth.getInstance(activity?.applicationContext)?.showAlvaVexLoginDialog(it1,
                            ManageOAuth.getInstance(activity?.applicationContext)?.oAuthUrl(), 1, false) }

                }
                // Products are cleared and reloaded for the "Public" role, which is also saved in
                // ManageOAuth and the fulfillment service, and an event asks featured content to
                // refresh.
                IssueManager.getInstance()!!.clearProducts()
                ManageOAuth.getInstance(activity?.applicationContext)?.saveOAuthUserRole("Public")
                FulfillmentService.getService()?.setUserRole("Public")
                IssueManager.getInstance()!!.updateProductListWithRole("Public",null,null)
                EventBus.getDefault().post(UpdateFeaturedContentEvent((true)))

                // The dialog closes 2000 ms after cancel, from the Timer's thread;
                // dismissAllowingStateLoss lets it close even after state has been saved.
                var dimissTimer = Timer()
                dimissTimer.schedule(object : TimerTask()
                {
                    override fun run() {
                        this@FingerPrintAuthenticationDialog.dismissAllowingStateLoss()
                    }
                },2000)
                activity?.applicationContext?.let { it1 -> DeepLinkingSharedPref.getInstance(it1).saveLoggedInObj(false) }
            }
        }
        fingerPrintContent = v.findViewById(R.id.fingerprint_container)
        val fingerPrintManager = activity?.getSystemService(FingerprintManager::class.java)
        // Without a FingerprintManager the helper stays null, and every later call on it is
        // skipped.
        fingerPrintUiHelper = fingerPrintManager?.let { mFingerprintManager ->
            FingerPrintUiHelper(
                    mFingerprintManager,
                    v.findViewById(R.id.fingerprint_icon),
                    v.findViewById(R.id.fingerprint_status), this)
        }

        updateStage()

        return v
    }

    override  fun onDestroyView() {
        val dialog = dialog

        // Clear the dismiss message so the retained dialog is not dismissed with its view.
        if (dialog != null && retainInstance)
            dialog.setDismissMessage(null)
        super.onDestroyView()
    }

    @RequiresApi(Build.VERSION_CODES.M)
    override  fun onPause() {
        super.onPause()
        // Listening stops whenever the dialog leaves the foreground and restarts in onResume.
        fingerPrintUiHelper?.stopListening()
    }

    @RequiresApi(Build.VERSION_CODES.M)
    override  fun onResume() {
        super.onResume()

        if (mStage == Stage.FINGERPRINT) {
            fingerPrintUiHelper?.startListening(mCryptoObject)
        }
    }

    fun setCryptoObject(cryptoObject: FingerprintManager.CryptoObject) {
        mCryptoObject = cryptoObject
    }

    /**
     * Updates the UI to match the current stage.
     */
    private fun updateStage() {
        // Only the FINGERPRINT stage changes the UI, by setting the cancel label. This runs only
        // from onCreateView, so calling setStage later does not relabel the button.
        when (mStage) {
            Stage.FINGERPRINT -> {
                cancelButton?.setText(resources.getString(R.string.cancel))

            }
            else -> {}
        }
    }

  /**
   * Records that fingerprint login is on and requests an auth header before showing the success
   * message.
   */
  override  fun onAuthenticated() {
        ManageOAuth.getInstance(activity?.applicationContext!!).saveFingerPrint(true)
        ManageOAuth.getInstance(activity?.applicationContext!!).getAuthHeader(null,requireActivity(),null)

        val progressDialog = AlvaVexProgressDialog()

        // No second progress dialog is shown when one already exists. This dialog and the new
        // progress instance are both dismissed 2000 ms later.
        if(!AlvaVexProgressDialog.checkDialogExists(activity)) {
            val args = Bundle()
            args.putString("message", resources.getString(R.string.login_page_success))
            progressDialog.setArguments(args)
            activity?.supportFragmentManager?.let { progressDialog.show(it, "AlvaVexProgressDialog") }
        }
        var dismissTimer = Timer()
        dismissTimer.schedule(object : TimerTask()
        {
            override fun run() {
                this@FingerPrintAuthenticationDialog.dismissAllowingStateLoss()
                progressDialog.dismissAllowingStateLoss()
            }
        }, 2000)

    }

    @RequiresApi(Build.VERSION_CODES.M)
    override  fun onError() {
        // After an error the helper stops listening and starts again only on the next onResume.
        fingerPrintUiHelper?.stopListening()
    }


    /**
     * Sets the current stage.
     */
    fun setStage(newStage: Stage) {
        mStage = newStage
    }

    companion object {

        /**
         * Tag used to identify the Fragment.
         */
        private val DIALOG_FRAGMENT_TAG = "FingerPrintAuthenticationDialog"
        private val LOG_TAG = FingerPrintAuthenticationDialog::class.java!!.getName()
    }
}
