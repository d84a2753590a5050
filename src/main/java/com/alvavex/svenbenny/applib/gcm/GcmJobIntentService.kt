/*
 * Job-based counterpart of GcmIntentService: releases the wakeful receiver's wake lock once a
 * subclass has handled the work. Subclasses must call super last.
 */
package com.alvavex.svenbenny.applib.gcm

import android.content.Intent
import androidx.core.app.JobIntentService
import androidx.legacy.content.WakefulBroadcastReceiver

/**
 * Job form of GcmIntentService (background services may not be started from Android 8 on):
 * subclasses read the message and then call super, which releases the receiver's wake lock.
 */
abstract class GcmJobIntentService : JobIntentService() {
    override fun onHandleWork(intent: Intent) {
        // The receiver's wake lock stays held until this runs.
        WakefulBroadcastReceiver.completeWakefulIntent(intent)
    }
}
