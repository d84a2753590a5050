/*
 * Releases the wake lock of a WakefulBroadcastReceiver once a subclass has handled its GCM intent.
 * Subclasses must call super after their own work, or the lock stays held.
 */
package com.alvavex.svenbenny.applib.gcm

import android.app.IntentService
import android.content.Intent
import androidx.legacy.content.WakefulBroadcastReceiver

/**
 * Base of the services that handle a GCM message delivered by a wakeful receiver: subclasses read
 * the message and then call super, which releases the receiver's wake lock.
 */
abstract class GcmIntentService(name: String) : IntentService(name) {
    override fun onHandleIntent(intent: Intent?) {
        // A null intent has no wake lock attached, so there is nothing to release.
        if (intent != null) {
            WakefulBroadcastReceiver.completeWakefulIntent(intent)
        }
    }
}
