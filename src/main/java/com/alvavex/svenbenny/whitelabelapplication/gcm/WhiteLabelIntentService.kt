/*
 * Turns incoming push messages into system notifications. onCreate opens a private preferences
 * file. onHandleIntent reads the message type and logs send-error and deleted messages. For an
 * ordinary message it calls sendNotification, then asks FulfillmentService.service for a library
 * update if that reference is set. sendNotification parses the "payload" extra into a GcmMessage,
 * picks the text and a link URI, and posts a notification whose id comes from a counter kept in
 * those preferences, so prefs must be set before any message is handled.
 */
package com.alvavex.svenbenny.whitelabelapplication.gcm

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Bundle

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationCompat.DEFAULT_LIGHTS
import androidx.core.app.NotificationCompat.DEFAULT_SOUND
import androidx.core.app.NotificationCompat.DEFAULT_VIBRATE

import com.google.android.gms.gcm.GoogleCloudMessaging
import com.google.gson.Gson
import com.alvavex.svenbenny.applib.gcm.GcmIntentService
import com.alvavex.svenbenny.mibkit.utils.LogUtils
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import com.alvavex.svenbenny.whitelabelapplication.R
import com.alvavex.svenbenny.whitelabelapplication.WhiteLabelActivity

class WhiteLabelIntentService : GcmIntentService {

    companion object {
        private const val LOG_TAG = "WhiteLabelIntentService"
        val PREFERENCE_FILE = "com.alvavex.svenbenny.whitelabelapplication.gcm.WhiteLabelIntentService"
    }
    /**
     * Holds the id read from the stored counter and then incremented; the value in prefs, not this
     * field, carries the count between messages.
     */
    var NOTIFICATION_ID: Int = 0
    lateinit var prefs: SharedPreferences

    constructor() : super("WhiteLabelIntentService")
    constructor(name: String) : super(name)

    /**
     * An explicit message always wins; otherwise the issue title is put into the string resource
     * template, and with neither the result is null. For example, a template "New issue: %&" and
     * title "Spring" give "New issue: Spring".
     */
    private fun getNotificationMessage(gcmMessage: GcmMessage?): String? {
        if (gcmMessage == null) {
            return null
        }
        val message: String? = gcmMessage.message
        when {
            message != null -> return message
            gcmMessage.issueTitle == null -> return null
            // The template is checked for the escaped form of the placeholder first, so "%&amp;"
            // is replaced whole instead of leaving a stray "amp;" after replacing "%&".
            resources.getString(R.string.push_new_issue_message).contains("%&amp;") -> {
                return resources.getString(R.string.push_new_issue_message).replace("%&amp;", gcmMessage.issueTitle!!)
            }
            else -> return resources.getString(R.string.push_new_issue_message).replace("%&", gcmMessage.issueTitle!!)
        }
    }

    private fun getNotificationUri(gcmMessage: GcmMessage?): Uri {
        return if (gcmMessage != null && gcmMessage.issueId != -1L) Uri.parse("internal://issue/" + gcmMessage.issueId)
        else Uri.parse("internal://library/open")
    }

    private fun sendNotification(msgBundle: Bundle) {
        val gson = Gson()
        // A missing or empty payload makes Gson return null, and no notification is posted.
        // Malformed JSON throws instead and leaves onHandleIntent.
        val gcmMessage = gson.fromJson(msgBundle.getString("payload"), GcmMessage::class.java) ?: return
        val mNotificationManager = this.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notificationUri = getNotificationUri(gcmMessage)

        val notificationMessage = getNotificationMessage(gcmMessage)

        // FLAG_IMMUTABLE only exists from API 23, so older versions pass no flags. The Intent's
        // data URI differs per issue, so different links do not collapse into one PendingIntent.
        val contentIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PendingIntent.getActivity(
                    this, 0, Intent(Intent.ACTION_VIEW, notificationUri, this, WhiteLabelActivity::class.java),
                    PendingIntent.FLAG_IMMUTABLE
            )
        } else {
            PendingIntent.getActivity(
                    this, 0, Intent(Intent.ACTION_VIEW, notificationUri, this, WhiteLabelActivity::class.java), 0
            )
        }

        // BigTextStyle lets a long message expand, and auto-cancel removes the notification once
        // it is tapped.
        val mBuilder = NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.app_icon)
                .setContentTitle(resources.getString(R.string.brand_app_name))
                .setStyle(NotificationCompat.BigTextStyle().bigText(notificationMessage))
                .setContentText(notificationMessage)
                .setColor(resources.getColor(R.color.brand_color))
                .setDefaults(DEFAULT_SOUND or DEFAULT_VIBRATE or DEFAULT_LIGHTS)
                .setAutoCancel(true)
        mBuilder.setContentIntent(contentIntent)

        //get notification number which is increased on receiving a new push message
        NOTIFICATION_ID = prefs.getInt("notificationNumber", 0)
        //create notification
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build())

        //increase notification number and store it to the prefs again.
        val editor = prefs.edit()
        NOTIFICATION_ID++
        editor.putInt("notificationNumber", NOTIFICATION_ID)
        // commit writes synchronously, so the next handled message already reads the incremented
        // number.
        editor.commit()
    }

    override fun onCreate() {
        super.onCreate()
        // Must run before onHandleIntent, because sendNotification reads the lateinit prefs and
        // would throw if it were unset.
        prefs = getSharedPreferences(WhiteLabelIntentService.PREFERENCE_FILE, Context.MODE_PRIVATE)
    }

    override fun onHandleIntent(intent: Intent?) {
        // A null intent or null extras throws here, before any handling.
        val extras = intent!!.extras
        val gcm = GoogleCloudMessaging.getInstance(this)
        val type = gcm.getMessageType(intent)

        LogUtils.d(LOG_TAG, "onHandleIntent:\n" +
                "intent: $intent\n" +
                "\ttype: $type\n" +
                "\textras: ${extras!!}")

        if (!extras.isEmpty) {  // has effect of unparcelling Bundle
                /*
                 * Filter messages based on message type; any other
                 * message types are ignored.
                 */
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR == type) {
                LogUtils.e(LOG_TAG, "Send error: $extras")
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED == type) {
                LogUtils.e(LOG_TAG, "Deleted messages on server: $extras")
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE == type) {
                // The notification is posted first. The library update is requested only when
                // FulfillmentService.service is non-null at that moment.
                sendNotification(extras)
                LogUtils.d(LOG_TAG, "Received message: $extras")
                val serviceConnection = FulfillmentService.service
                if (serviceConnection != null) {
                    serviceConnection.requestLibraryUpdate()
                }
            }
        }
        // Called for every intent, after local handling, including empty extras and unmatched
        // message types.
        super.onHandleIntent(intent)
    }
}
