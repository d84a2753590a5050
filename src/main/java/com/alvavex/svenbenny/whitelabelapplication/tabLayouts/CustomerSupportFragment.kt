/*
 * Shows a customer support form, checks its fields and sends them, together with device details,
 * as a JSON request to a support endpoint. onStart clears the form and refills it. Users with the
 * "Public" role lose the consultant ID field; other users get their name, consultant ID and sender
 * email from stored OAuth data. The recipient is always set from resources. onSendClick validates
 * the fields in a fixed order and stops at the first failure with a toast. It then builds the JSON
 * body, switches to the issues screen and queues the Retrofit call. The result is reported only
 * through ShowFeedbackDialog events on the EventBus.
 */
package com.alvavex.svenbenny.whitelabelapplication.tabLayouts

import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import com.alvavex.fulfillmentkit.apicontrol.preferences.SharedPrefManager
import com.alvavex.fulfillmentkit.apicontrol.utils.ApiUtils
import com.alvavex.svenbenny.applib.AlvaVexActivity
import com.alvavex.svenbenny.applib.events.SwitchFragmentEvent
import com.alvavex.svenbenny.applib.fragments.BaseFragment
import com.alvavex.svenbenny.whitelabelapplication.ManageOAuth
import com.alvavex.svenbenny.whitelabelapplication.R
import com.alvavex.svenbenny.whitelabelapplication.events.ShowFeedbackDialog
import de.greenrobot.event.EventBus
import java.util.Locale
import java.util.regex.Pattern
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CustomerSupportFragment : BaseFragment() {

    private var consultantIdTextView: TextView? = null
    private var emailTo: EditText? = null
    private var emailFrom: EditText? = null
    private var userName: EditText? = null
    private var consultantId: EditText? = null
    private var comment: EditText? = null
    /**
     * Endpoint for the support request, chosen in onSendClick from the debug_use_beta_server
     * resource; it is null until that choice has matched a value.
     */
    private var baseUrl: String? = null
    private var sendButton: Button? = null

    companion object {
        private const val LOG_TAG = "CustomerSupportFragment"
        private const val EMAIL_PATTERN = "^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Opts in to the options menu callbacks so that onPrepareOptionsMenu runs and can hide the
        // search item.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        changeActionBar(R.string.customer_support_title)
        val resultView = inflater.inflate(R.layout.customer_support_fragment, container, false) as ViewGroup

        consultantIdTextView = resultView.findViewById<View>(R.id.consultantIdTextView) as TextView
        emailTo = resultView.findViewById<View>(R.id.emailToEditView) as EditText
        emailFrom = resultView.findViewById<View>(R.id.returnEmailEditView) as EditText
        userName = resultView.findViewById<View>(R.id.userNameEditView) as EditText
        consultantId = resultView.findViewById<View>(R.id.consultantIdEditView) as EditText
        comment = resultView.findViewById<View>(R.id.commentEditView) as EditText
        sendButton = resultView.findViewById<View>(R.id.send_button) as Button
        sendButton?.setOnClickListener { onSendClick(it) }
        return resultView
    }

    /**
     * Hides and disables the search item on this screen when the menu has one.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        val item = menu.findItem(R.id.search)
        if (item != null) {
            item.isVisible = false
            item.isEnabled = false
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        // Assumes the host is an AlvaVexActivity; the cast throws for any other activity.
        super.onActivityCreated(savedInstanceState)
        (activity as AlvaVexActivity).enablePullTORefresh(false)
    }

    private fun onSendClick(view: View) {
        // Check all fields are not blank
        if (isEmpty(userName?.text.toString().trim())) {
            Toast.makeText(activity, resources.getString(R.string.customer_support_blank_username_text), Toast.LENGTH_LONG).show()
            return
        }
        // The consultant ID may be blank only for users whose OAuth role is "Public", and onStart
        // hides that field for them.
        val isConsultantIdEmpty = isEmpty(consultantId?.text.toString().trim())
        if (isConsultantIdEmpty && ManageOAuth.getInstance(context).oAuthUserRole() != "Public") {
            Toast.makeText(activity, resources.getString(R.string.customer_support_blank_consultant_id_text), Toast.LENGTH_LONG).show()
            return
        }
        if (isEmpty(emailFrom?.text.toString().trim())) {
            Toast.makeText(activity, resources.getString(R.string.customer_support_blank_email_from_text), Toast.LENGTH_LONG).show()
            return
        }
        // Validiere E-Mail Adressen
         if (!emailValidator(emailFrom?.text.toString().trim())) {
            Toast.makeText(activity, resources.getString(R.string.customer_support_invalid_email_from_text), Toast.LENGTH_LONG).show()
            return
        }
        // Only the sender address has a separate blank check. A blank recipient fails the pattern
        // and shows the invalid-recipient message instead.
        if (!emailValidator(emailTo?.text.toString().trim())) {
            Toast.makeText(activity, resources.getString(R.string.customer_support_invalid_email_to_text), Toast.LENGTH_LONG).show()
            return
        }
        if (isEmpty(comment?.text.toString().trim())) {
            Toast.makeText(activity, resources.getString(R.string.customer_support_blank_comment_text), Toast.LENGTH_LONG).show()
            return
        }

        // The values are trimmed again here, so the request holds the same text that passed
        // validation.
        val dataRequest = JSONObject()
        // Support request data for the server
        dataRequest.put("brand_key", resources.getString(R.string.brand_id))
        dataRequest.put("name", userName?.text.toString().trim())
        dataRequest.put("consultant_id", this.consultantId?.text.toString().trim())
        dataRequest.put("email_from", emailFrom?.text.toString().trim())
        dataRequest.put("email_to", emailTo?.text.toString().trim())
        dataRequest.put("comment", comment?.text.toString().trim())
        dataRequest.put("device_model", deviceModel)
        dataRequest.put("device_os", deviceOsDetails)
        // A value of "2" selects the alpha URL and "0" selects the regular one. Any other value
        // leaves baseUrl as it was, so on a first send no request goes out.
        if(resources.getString(R.string.debug_use_beta_server) == "2")  baseUrl = resources.getString(R.string.customer_support_alpha_url)
        else if(resources.getString(R.string.debug_use_beta_server) == "0")  baseUrl = resources.getString(R.string.customer_support_url)

        // Posted before the request is queued, and even when no URL is set, so the screen switch
        // happens whatever the outcome.
        EventBus.getDefault().post(SwitchFragmentEvent(resources.getString(R.string.issues_title)))
        baseUrl?.let {url ->
            ApiUtils.getAPIService(url, null).supportData(dataRequestBody(dataRequest)).enqueue(object : Callback<Void>{
                override fun onResponse(call: Call<Void>, response: Response<Void>) {
                    // Any status outside 2xx is reported as false, the same as a network error in
                    // onFailure.
                    if (response.isSuccessful) {
                        EventBus.getDefault().post(ShowFeedbackDialog(true))
                    } else {
                        EventBus.getDefault().post(ShowFeedbackDialog(false))

                    }
                }

                override fun onFailure(call: Call<Void>, t: Throwable) {
                    EventBus.getDefault().post(ShowFeedbackDialog(false))

                }
            })
        }

    }

    /**
     * Callers trim the text first, so input made only of whitespace counts as empty.
     */
    private fun isEmpty(string: String) = string.isEmpty()

    /**
     * Runs on every start, so anything typed earlier is discarded each time the fragment starts
     * again.
     */
    override fun onStart() {
        super.onStart()

        // set all fields blank
        emailTo?.setText("")
        emailFrom?.setText("")
        userName?.setText("")
        consultantId?.setText("")
        comment?.setText("")
        // The role is read again on each start, so the consultant field's visibility follows the
        // current user.
        val isPublicUser = ManageOAuth.getInstance(context).oAuthUserRole() == "Public"
        if(isPublicUser) {
            consultantIdTextView?.visibility = View.GONE
            consultantId?.visibility = View.GONE
        } else {
            consultantIdTextView?.visibility = View.VISIBLE
            consultantId?.visibility = View.VISIBLE
            // User Info from preferences
            userName?.setText(context?.let { SharedPrefManager.getInstance(it).openIdOAuthUser.name })
            consultantId?.setText(ManageOAuth.getInstance(context).oAuthConsultantId())
            emailFrom?.setText(context?.let { SharedPrefManager.getInstance(it).openIdOAuthUser.email })
        }
        // Customer support email from resource file
        emailTo?.setText(context?.resources?.getString(R.string.customer_support_email_text))
    }

    /**
     * Validate the given Email Address
     *
     * @param emailAddressToValidate : email Address to validate
     * @return true, if the email is valid. false, otherwise.
     */
    private fun emailValidator(emailAddressToValidate: String): Boolean {
        // The pattern is compiled on every call, and matches() requires the whole string to fit
        // it.
        val pattern = Pattern.compile(EMAIL_PATTERN)
        val matcher = pattern.matcher(emailAddressToValidate)
        return matcher.matches()
    }

    /**
     * Leaves out the manufacturer when the model already contains it, ignoring case. Example:
     * maker "acme" with model "X1" gives "Acme X1", while model "ACME X1" stays "ACME X1".
     */
    private val deviceModel: String
        get() {
            val manufacturer = Build.MANUFACTURER
            val model = Build.MODEL
            return if (model.lowercase(Locale.ROOT).contains(manufacturer.lowercase(Locale.ROOT))) {
                capitalize(model)
            } else capitalize(manufacturer) + " " + model
        }

    /**
     * Builds "android : <release>" and appends the name and value of each Build.VERSION_CODES
     * field that equals the running SDK level, for example "android : 13 : TIRAMISU : sdk=33".
     */
    private val deviceOsDetails: String
        get() {
            val result = StringBuilder()
            result.append("android").append(" : ").append(Build.VERSION.RELEASE)
            val fields = Build.VERSION_CODES::class.java.fields
            for (field in fields) {
                val fieldName = field.name
                var fieldValue = -1
                try {
                    // The fields are static, so the object argument is ignored. A failed read
                    // leaves -1, which never equals SDK_INT.
                    fieldValue = field.getInt(Any())
                } catch (e: IllegalArgumentException) {
                    e.printStackTrace()
                } catch (e: IllegalAccessException) {
                    e.printStackTrace()
                } catch (e: NullPointerException) {
                    e.printStackTrace()
                }
                if (fieldValue == Build.VERSION.SDK_INT) {
                    result.append(" : ").append(fieldName).append(" : ").append("sdk=").append(fieldValue)
                }
            }
            return result.toString()
        }

    /**
     * Uppercases only the first character and leaves the rest as it is. Null or empty input gives
     * an empty string.
     */
    private fun capitalize(s: String?): String {
        if (s == null || s.isEmpty()) { // check for NULL
            return ""
        }
        val first = s[0]
        return if (Character.isUpperCase(first)) {
            s
        } else {
            Character.toUpperCase(first) + s.substring(1)
        }
    }

    /**
     * Serialises the JSON object, parses it again, serialises it once more and wraps the text as a
     * UTF-8 JSON request body. A JSONException leaves the result null.
     */
    private fun dataRequestBody(dataObject: JSONObject) :RequestBody? {
        var requestBody: RequestBody? = null
        try {
            requestBody = JSONObject(dataObject.toString()).toString().toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull())
        } catch (e: JSONException) {
            // Empty Catch
            }
        return requestBody
    }

    /**
     * Forwards to the host activity, using the same AlvaVexActivity cast as onActivityCreated.
     */
    override fun showPullToRefresh(enable: Boolean) {
        (activity as AlvaVexActivity).enablePullTORefresh(enable)
    }
}
