/*
 * Handles push messages as in WhiteLabelIntentService, but through onHandleWork with a non-null
 * intent. From API 26 it also creates a notification channel whose id is derived from the brand_id
 * resource. onCreate opens the preferences, and onHandleWork filters by message type and calls
 * sendNotification for ordinary messages. sendNotification parses the payload, builds a link,
 * ensures the channel exists and posts a notification numbered from a stored counter. The same
 * preference file name and key are used as in WhiteLabelIntentService, so both share one
 * notification counter.
 */
package com.alvavex.svenbenny.whitelabelapplication.gcm

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationCompat.DEFAULT_LIGHTS
import androidx.core.app.NotificationCompat.DEFAULT_SOUND
import androidx.core.app.NotificationCompat.DEFAULT_VIBRATE

import com.google.android.gms.gcm.GoogleCloudMessaging
import com.google.gson.Gson
import com.alvavex.svenbenny.applib.gcm.GcmJobIntentService
import com.alvavex.svenbenny.mibkit.utils.LogUtils
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import com.alvavex.svenbenny.whitelabelapplication.R
import com.alvavex.svenbenny.whitelabelapplication.WhiteLabelActivity

class WhiteLabelJobIntentService : GcmJobIntentService() {

    companion object {
        private const val LOG_TAG = "WhiteLabelIntentService"
        /**
         * Same file name as in WhiteLabelIntentService, so both classes read and write one
         * "notificationNumber" value.
         */
        val PREFERENCE_FILE = "com.alvavex.svenbenny.whitelabelapplication.gcm.WhiteLabelIntentService"
    }
    var NOTIFICATION_ID: Int = 0
    lateinit var prefs: SharedPreferences

    /**
     * The message field is used as-is if present; otherwise the issue title fills the template's
     * placeholder, and with neither the result is null.
     */
    private fun getNotificationMessage(gcmMessage: GcmMessage?): String? {
        if (gcmMessage == null) {
            return null
        }
        val message: String? = gcmMessage.message
        when {
            message != null -> return message
            gcmMessage.issueTitle == null -> return null
            // The escaped placeholder "%&amp;" is tested first, because replacing "%&" inside it
            // would leave "amp;" behind in the text.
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
        // A missing or empty payload yields null from Gson and ends the method silently. Invalid
        // JSON throws out of onHandleWork.
        val gcmMessage = gson.fromJson(msgBundle.getString("payload"), GcmMessage::class.java) ?: return
        val mNotificationManager = this.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notificationUri = getNotificationUri(gcmMessage)

        val notificationMessage = getNotificationMessage(gcmMessage)

        // The immutable flag is only available from API 23, and earlier versions use 0.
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

        // Hyphens become underscores and the id is cut to 30 characters. For example, "ab-cd"
        // gives "ab_cd", and a 35-character id keeps its first 30. The replacement does not change
        // the length, so the check matches the stored result.
        var channelId = ""
        if (resources.getString(R.string.brand_id).replace("-", "_").length > 30) {
            channelId = resources.getString(R.string.brand_id).replace("-", "_").substring(0, 30);
        } else {
            channelId = resources.getString(R.string.brand_id).replace("-", "_");
        }

        // Channels exist only from API 26. Creating a channel with an existing id does not change
        // its importance, lights or vibration, so these settings apply only the first time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //Creation of notification channel with an ID, name and a importance level
            //(compare NotificationManager documentation).
            val notificationChannel = NotificationChannel(channelId,
                    "Notification", NotificationManager.IMPORTANCE_HIGH)

            notificationChannel.enableLights(true)
            notificationChannel.setLightColor(Color.BLUE)

            notificationChannel.enableVibration(true)
            // The pattern alternates off and on durations in milliseconds: wait 100, vibrate 200,
            // wait 300, and so on.
            notificationChannel.setVibrationPattern(longArrayOf(100, 200, 300, 400, 500, 400, 300, 200, 400))

            mNotificationManager.createNotificationChannel(notificationChannel);
        }

        // The channel id is passed on every version. Older versions ignore it, so the same builder
        // works without a channel.
        val mBuilder = NotificationCompat.Builder(this, channelId)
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
        // A synchronous write ensures the following message reads the updated counter.
        editor.commit()
    }

    override fun onCreate() {
        super.onCreate()
        // The preferences must be opened here, because sendNotification reads the lateinit prefs.
        prefs = getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE)
    }

    override fun onHandleWork(intent: Intent) {
        // The intent itself is non-null here, but extras!! below still throws when it carries no
        // extras.
        val extras = intent.extras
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
                // The notification comes first. The library update is requested only if the
                // FulfillmentService reference exists when the message arrives.
                sendNotification(extras)
                LogUtils.d(LOG_TAG, "Received message: $extras")
                val serviceConnection = FulfillmentService.service
                if (serviceConnection != null) {
                    serviceConnection.requestLibraryUpdate()
                }
            }
        }
        // The superclass runs for every work item after the local handling, whatever the type.
        super.onHandleWork(intent)
    }
}
