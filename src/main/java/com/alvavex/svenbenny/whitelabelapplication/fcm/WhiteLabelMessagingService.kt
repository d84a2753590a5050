/*
 * Turns incoming Firebase data messages into notifications that open the app when tapped, and
 * hands new push tokens to FcmManager. onMessageReceived acts only on messages with a non-empty
 * data map. sendNotification parses the "payload" JSON into a GcmMessage, takes the text from
 * getNotificationMessage and the target URI from getNotificationUri, and posts on a channel named
 * after the brand id. A counter in the SharedPreferences opened in onCreate gives each
 * notification its own id, so onCreate must run before any message is handled. After posting, the
 * fulfillment service, if one exists, is asked for a library update.
 */
package com.alvavex.svenbenny.whitelabelapplication.fcm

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
import android.text.TextUtils
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson
import com.alvavex.svenbenny.applib.fcm.FcmManager
import com.alvavex.svenbenny.mibkit.utils.LogUtils
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import com.alvavex.svenbenny.whitelabelapplication.R
import com.alvavex.svenbenny.whitelabelapplication.WhiteLabelActivity
import com.alvavex.svenbenny.whitelabelapplication.gcm.GcmMessage
import org.json.JSONException
import org.json.JSONObject

class WhiteLabelMessagingService : FirebaseMessagingService() {

    /**
     * Opened in onCreate; holds the running notification counter under the key
     * "notificationNumber".
     */
    lateinit var prefs: SharedPreferences
    /**
     * Reloaded from prefs before every post, so its in-memory value between messages is never
     * relied on.
     */
    var NOTIFICATION_ID = 0

    override fun onCreate() {
        super.onCreate()
        prefs = getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val from = message.from
        // A message with an empty data map posts nothing and triggers no library update.
        if (message.data.isNotEmpty()) {
            sendNotification(message)
            LogUtils.d(LOG_TAG, "Received message: $message")

            val fulfillmentService = FulfillmentService.getService()
            fulfillmentService?.requestLibraryUpdate()
        }
    }

    private fun convertMap(data: Map<String, String>?): Bundle {
        // A null map gives an empty Bundle; otherwise every entry is copied as a string under its
        // own key.
        val bundle = Bundle(data?.size ?: 0)
        data?.let {
            for ((key, value) in it) {
                bundle.putString(key, value)
            }
        }
        return bundle
    }

    private fun getNotificationMessage(gcmMessage: GcmMessage?): String? {
        if (gcmMessage == null) {
            return null

        }
        // An explicit message wins. Without one, the issue title is put into the
        // push_new_issue_message template. With neither, the result is null.
        if (gcmMessage.message != null) {
            return gcmMessage.message

        }
        if (gcmMessage.issueTitle == null) {
            return null

        }
        // No message given: show the Issue Title information to the user.
        if (resources.getString(R.string.push_new_issue_message).contains("%&amp;")) {
            return resources.getString(R.string.push_new_issue_message).replace("%&amp;", gcmMessage.issueTitle!!)

        }
        return resources.getString(R.string.push_new_issue_message).replace("%&", gcmMessage.issueTitle!!)

    }

    private fun getNotificationUri(gcmMessage: GcmMessage?): Uri {
        // Default behaviour
        var uri = Uri.parse("internal://library/open")

        if (gcmMessage != null && gcmMessage.issueId != -1L) {
            // Provide the information to open the Issue.
            uri = Uri.parse("internal://issue/" + gcmMessage.issueId)
        }

        return uri
    }

    private fun sendNotification(message: RemoteMessage) {
        var payload: JSONObject? = null
        try {
            // The "payload" entry of the data map holds JSON text; the payload object is read from it.
            payload = message.data["payload"]?.let { JSONObject(it) }
        } catch (e: JSONException) {
            e.printStackTrace();
        }

        // If "payload" is missing or is not valid JSON, payload stays null and toString yields the
        // text "null". Gson then returns null and no notification is posted.
        var gsonGcmMessage = Gson().fromJson(payload.toString(), GcmMessage::class.java)
        if (gsonGcmMessage == null) {
            return
        }

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // The channel id is the brand id with hyphens turned into underscores, cut to its first 30
        // characters when longer; a 35-character id keeps characters 0 to 29. This variable holds
        // only that length.
        val NOTIFICATION_CHANNEL_ID = (resources.getString(R.string.brand_id)?.replace("-", "_")!!.length)
        var newPushNotificationChannel = "";
        if (NOTIFICATION_CHANNEL_ID > 30) {
            newPushNotificationChannel = (resources.getString(R.string.brand_id)?.replace("-", "_")!!.substring(0, 30))
        } else {
            newPushNotificationChannel = (resources.getString(R.string.brand_id)?.replace("-", "_")!!)
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(newPushNotificationChannel, "Notification", NotificationManager.IMPORTANCE_HIGH)

            // Configure the notification channel.
            channel.enableLights(true)
            channel.lightColor = Color.BLUE
            channel.enableVibration(true)
            channel.vibrationPattern = longArrayOf(100, 200, 300, 400, 500, 400, 300, 200, 400)
            notificationManager.createNotificationChannel(channel)
        }

        // Build the intent to open the activity
        val insightIntentData = getNotificationUri(gsonGcmMessage)
        val message = getNotificationMessage(gsonGcmMessage)

        // The view intent carries the chosen URI to WhiteLabelActivity, and the
        // ISNOTIFICATIONCLICK extra marks the launch as coming from a notification tap.
        val notificationIntent = Intent(Intent.ACTION_VIEW, insightIntentData, this, WhiteLabelActivity::class.java)
        notificationIntent.putExtra("ISNOTIFICATIONCLICK", true)


        // Buld the pending intent to open the activity
        val pendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE)
        } else {
            PendingIntent.getActivity(this, 0, notificationIntent, 0)
        }

        val builder = NotificationCompat.Builder(this, newPushNotificationChannel)
                .setSmallIcon(R.drawable.app_icon)
                .setContentTitle(resources.getString(R.string.brand_app_name))
                .setStyle(NotificationCompat.BigTextStyle().bigText(message))
                .setContentText(message)
                .setColor(getResources().getColor(R.color.brand_color))
                .setDefaults(NotificationCompat.DEFAULT_SOUND or NotificationCompat.DEFAULT_VIBRATE or NotificationCompat.DEFAULT_LIGHTS)
                .setAutoCancel(true)
        builder.setContentIntent(pendingIntent)


        // The stored counter becomes this notification's id and is saved incremented, so later
        // notifications do not replace earlier ones; a stored 4 posts id 4 and saves 5. commit
        // writes synchronously.
        NOTIFICATION_ID = prefs.getInt("notificationNumber", 0)
        notificationManager.notify(NOTIFICATION_ID, builder.build())

        val editor = prefs.edit()
        editor.putInt("notificationNumber", ++NOTIFICATION_ID)
        editor.commit()
    }


    /**
     * The token is set on the FcmManager singleton and logged. When it is non-empty, it is stored
     * and then sent to the backend, in that order.
     */
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        FcmManager.getInstance()!!.mRegID = token;
        LogUtils.d(LOG_TAG, "Refreshed token: " + FcmManager.getInstance()!!.mRegID!!);
        if (!TextUtils.isEmpty(token)) {
            FcmManager.getInstance()!!.storeRegistrationId(token);
            FcmManager.getInstance()!!.sendRegistrationIdToBackend();
        }
    }

    companion object {
        private val LOG_TAG = WhiteLabelMessagingService::class.java.simpleName
        /**
         * Names the preference file that holds the notification counter; changing it restarts
         * numbering at 0.
         */
        val PREFERENCE_FILE = "com.alvavex.svenbenny.whitelabelapplication.gcm.WhiteLabelIntentService"
    }
}
