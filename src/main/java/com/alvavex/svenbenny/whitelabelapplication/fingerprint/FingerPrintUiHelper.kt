/*
 * Drives the fingerprint prompt views on API 23 and later. startListening asks FingerprintManager
 * to authenticate with this object as the callback, and each callback result repaints the icon and
 * the status text. Errors, help and failures show a warning message, and a shared runnable puts
 * the hint back after ERROR_TIMEOUT_MILLIS; success cancels that pending reset and shows a success
 * state instead. The FingerPrintCallback hears of success or of an authentication error only after
 * a delay, once the result has been on screen. stopListening sets selfCancelled so that the error
 * raised by its own cancel is not shown.
 */
package com.alvavex.svenbenny.whitelabelapplication.fingerprint

import android.hardware.fingerprint.FingerprintManager
import android.os.CancellationSignal
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.RequiresApi
import com.alvavex.svenbenny.whitelabelapplication.R

@RequiresApi(value = 23)
class FingerPrintUiHelper(
    private val fingerPrintManager: FingerprintManager,
    private val icon: ImageView,
    private val errorTextView: TextView,
    private val callback: FingerPrintCallback
) : FingerprintManager.AuthenticationCallback() {

    companion object {
        private const val ERROR_TIMEOUT_MILLIS = 1600L
        private const val SUCCESS_DELAY_MILLIS = 1300L
    }

    private var cancellationSignal: CancellationSignal? = null
    /**
     * True once stopListening has cancelled the current session; onAuthenticationError then
     * ignores the error that cancelling produces.
     */
    private var selfCancelled: Boolean = false
    /**
     * Held as one instance so that showError and onAuthenticationSucceeded can remove the pending
     * reset before it fires.
     */
    private val resetErrorTextRunnable = Runnable { resetErrorText() }


    private fun isFingerPrintAuthAvailable(): Boolean {
        return fingerPrintManager.isHardwareDetected && fingerPrintManager.hasEnrolledFingerprints()
    }


    private fun resetErrorText() {
        errorTextView.setTextColor(errorTextView.resources.getColor(R.color.hint_color, null))
        errorTextView.text = errorTextView.resources.getString(R.string.fingerprint_hint)
        icon.setImageResource(R.drawable.ic_action_fingerprint)
    }

    private fun showError(error: CharSequence?) {
        icon.setImageResource(R.drawable.ic_fingerprint_error)
        errorTextView.text = error
        errorTextView.setTextColor(errorTextView.resources.getColor(R.color.warning_color, null))
        // Drops any earlier pending reset. With errors at 0 ms and 1000 ms, the second message
        // stays until 2600 ms instead of clearing at 1600 ms.
        errorTextView.removeCallbacks(resetErrorTextRunnable)
        errorTextView.postDelayed(resetErrorTextRunnable, ERROR_TIMEOUT_MILLIS.toLong())
    }

    override fun onAuthenticationError(errorCode: Int, errString: CharSequence?) {
        if (!selfCancelled) {
            showError(errString)
            icon.postDelayed({ callOnError() }, ERROR_TIMEOUT_MILLIS)
        }
    }

    override fun onAuthenticationHelp(helpCode: Int, helpString: CharSequence?) {
        showError(helpString)
    }


    override fun onAuthenticationFailed() {
        showError(icon.resources.getString(R.string.fingerprint_not_recognized))
    }


    override fun onAuthenticationSucceeded(result: FingerprintManager.AuthenticationResult?) {
        errorTextView.removeCallbacks(resetErrorTextRunnable)
        icon.setImageResource(R.drawable.ic_fingerprint_success)
        errorTextView.setTextColor(
            errorTextView.resources.getColor(R.color.success_color, null)
        )
        errorTextView.text = errorTextView.resources.getString(R.string.fingerprint_success)
        icon.postDelayed({ callOnAuthenticated() }, SUCCESS_DELAY_MILLIS)
    }

    fun startListening(cryptoObject: FingerprintManager.CryptoObject?) {
        if (!isFingerPrintAuthAvailable()) {
            return
        }
        // A fresh signal for each session. selfCancelled is cleared so that errors from this
        // session are shown again.
        cancellationSignal = CancellationSignal()
        selfCancelled = false
        fingerPrintManager.authenticate(cryptoObject, cancellationSignal, 0, this, null)
        icon.setImageResource(R.drawable.ic_action_fingerprint)
    }

    fun stopListening() {
        cancellationSignal?.let { cancellationSignal ->
            selfCancelled = true
            cancellationSignal.cancel()
            this.cancellationSignal = null
        }
    }


    private fun callOnAuthenticated() {
        callback.onAuthenticated()
    }

    private fun callOnError() {
        callback.onError()
    }

}
