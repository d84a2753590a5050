package com.alvavex.svenbenny.applib.gcm

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.text.TextUtils

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GooglePlayServicesUtil
import com.google.android.gms.gcm.GoogleCloudMessaging
import com.alvavex.svenbenny.applib.AlvaVexActivity
import com.alvavex.svenbenny.applib.R
import com.alvavex.svenbenny.applib.events.NetworkConnectivityEvent
import com.alvavex.svenbenny.applib.util.NetworkUtils
import com.alvavex.svenbenny.mibkit.utils.LogUtils
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import com.alvavex.svenbenny.serviceplus.Listeners

import de.greenrobot.event.EventBus

import java.io.IOException
import java.lang.ref.WeakReference

/**
 * Process-wide singleton that tracks AlvaVex activities through lifecycle callbacks. It also
 * receives NetworkConnectivityEvent via EventBus, registered once in init and never unregistered.
 */
class GcmManager private constructor() : Application.ActivityLifecycleCallbacks {
    private var mActivity: Activity? = null
    private var mRegID: String? = null
    private var mBinder: FulfillmentService.FulfillmentBinder? = null
    private var isServiceBound = false
    private var mAppboyIsInitialized = false
    private var mInitialized = false

    /** Loads the stored registration id if needed and sends it to the backend. */
    private val mRegisterRunnable = Runnable {
        // The retry can fire after the last AlvaVex activity was destroyed and mActivity cleared,
        // so the runnable must tolerate a null activity.
        if (mActivity == null) {
            LogUtils.e(
                LOG_TAG,
                "Context was null when trying to register gcm id"
            )
            return@Runnable
        }
        if (TextUtils.isEmpty(mRegID)) {
            mRegID = getRegistrationId()
            if (TextUtils.isEmpty(mRegID)) {
                LogUtils.e(
                    LOG_TAG,
                    "Unable to get gcm id, abort registration"
                )
                return@Runnable
            }
        }
        sendRegistrationIdToBackend()
    }

    /**
     * If there is an error registering the GCM id with the backend, this listener
     * schedules another attempt after 10 seconds.
     */
    private val mRegisterGCMIdListener: Listeners.RegisterGCMIdListener = object : Listeners.RegisterGCMIdListener {
        override fun onSuccess() {
            LogUtils.d(LOG_TAG, "Successfully registered gcm id.")
        }

        override fun onFail() {
            LogUtils.d(LOG_TAG, "Failed to register gcm id.")
            // Each failure posts another attempt on the main thread after REGISTER_RETRY_DELAY ms.
            // There is no attempt limit, so retries continue for as long as the backend keeps
            // failing.
            Handler(Looper.getMainLooper())
                .postDelayed(mRegisterRunnable, REGISTER_RETRY_DELAY.toLong())
        }
    }

    /** Keeps the binder of the bound FulfillmentService and registers once the app config is received. */
    private val mServiceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            // This cast holds only if the bound service returns a FulfillmentBinder from onBind.
            mBinder = service as FulfillmentService.FulfillmentBinder
            if (mBinder!!.getService()
                    .isAppConfigReceived()
            ) {
                register()
            } else {
                // When the config is not yet available, registration waits until the service
                // reports the config was received.
                mBinder!!.getService().addAppConfigRequestListener { register() }
            }
        }

        override fun onServiceDisconnected(name: ComponentName) {
            mBinder = null
        }
    }

    init {
        EventBus.getDefault().register(this)
    }

    /**
     * Check the device to make sure it has the Google Play Services APK.
     * @return true when play services are available, false if not.
     */
    private fun checkPlayServices(activity: Activity): Boolean {
        val resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity)
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                val dialog = GooglePlayServicesUtil.getErrorDialog(
                    resultCode, activity,
                    PLAY_SERVICES_RESOLUTION_REQUEST
                )
                // getErrorDialog may return null, in which case no dialog is shown and false is
                // still returned.
                if (dialog != null) {
                    dialog.show()
                }
            } else {
                LogUtils.d(LOG_TAG, "This device is not supported.")
            }
            return false
        }
        return true
    }

    /**
     * Gets the current registration ID for application on GCM service, if there is one.
     * If result is empty, there is no usable stored registration.
     *
     * @return registration ID, or empty string if there is no existing registration ID.
     */
    private fun getRegistrationId(): String {
        val prefs = mActivity!!.getSharedPreferences(
            GCM_PREF, 0
        )
        val registrationId = prefs.getString(PROPERTY_REG_ID, "")
        // getString with a non-null default returns "" rather than null when the key is absent,
        // which the !! relies on.
        if (registrationId!!.length == 0) {
            LogUtils.d(LOG_TAG, "Registration not found.")
            return ""
        }
        // An ID stored under a different app version is not used.
        val registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Int.MIN_VALUE)
        val currentVersion = getAppVersion(mActivity!!)
        if (registeredVersion != currentVersion) {
            LogUtils.d(LOG_TAG, "App version changed.")
            return ""
        }
        return registrationId
    }

    /**
     * Registers the application with GCM servers asynchronously when no
     * registration ID is known, otherwise sends the known ID to the backend.
     */
    private fun register() {
        if (TextUtils.isEmpty(mRegID)) {
            registerInBackground()
        } else {
            sendRegistrationIdToBackend()
        }
    }

    /**
     * Registers the application with GCM servers asynchronously.
     *
     *
     * Stores the registration ID and the app versionCode in the application's
     * shared preferences.
     */
    private fun registerInBackground() {
        val task: SenderIdRegistrationTask = SenderIdRegistrationTask()
        task.activityRef = WeakReference(mActivity)
        task.execute()
    }

    inner class SenderIdRegistrationTask : AsyncTask<Void?, Void?, Void?>() {
        var activityRef: WeakReference<Activity?>? = null

        protected override fun doInBackground(vararg params: Void?): Void? {
            // If the weak reference becomes null, bail
            val activity: Activity = activityRef!!.get() ?: return null
            val senderId: String = activity.getResources().getString(R.string.push_gcm_sender_id)
            // The list holds at most one sender id. It is empty only when push is disabled, which
            // ends the task without contacting GCM.
            var senderIds: ArrayList<String?> = ArrayList<String?>()
            if (AlvaVexActivity.isPushEnabled() && !senderIds.contains(senderId)) {
                senderIds.add(senderId)
            }
            if (senderIds.isEmpty()) {
                LogUtils.e(
                    LOG_TAG,
                    "No senderIds available"
                )
                return null
            }

            // Try to get the gcm id
            try {
                // If register throws, mRegID keeps its previous value, possibly null or empty. The
                // backend send below then returns early for an empty id.
                mRegID = GoogleCloudMessaging.getInstance(activity)
                    .register(*senderIds.toArray(arrayOfNulls<String>(senderIds.size)))
            } catch (e: IOException) {
                LogUtils.e(
                    LOG_TAG,
                    "Unable to register gcm",
                    e
                )
            }
            // Try to register with backend
            sendRegistrationIdToBackend()
            // This runs on the AsyncTask worker thread. Whatever mRegID holds is stored, even null
            // after a failed register, and apply() writes it to disk asynchronously.
            storeRegistrationId(mRegID)
            return null
        }
    }

    /**
     * Stores the registration ID and the app versionCode in the application's {@code SharedPreferences}.
     *
     * @param regId registration ID
     */
    internal fun storeRegistrationId(regId: String?) {
        if (mActivity == null) {
            return
        }
        val prefs = mActivity!!.getSharedPreferences(
            GCM_PREF, 0
        )
        val appVersion = getAppVersion(mActivity!!)
        LogUtils.d(
            LOG_TAG,
            "Saving regId on app version $appVersion"
        )
        val editor = prefs.edit()
        editor.putString(PROPERTY_REG_ID, regId)
        editor.putInt(PROPERTY_APP_VERSION, appVersion)
        editor.apply()
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {
        // Only work on AlvaVex activities, and only if the device has Google Play Services
        if (activity is AlvaVexActivity && checkPlayServices(activity)) {
            mActivity = activity
            // The id is reloaded from preferences on every start, so an id saved under another
            // versionCode is dropped here and a fresh GCM registration follows.
            mRegID = getRegistrationId()
            register()
            // Bind to the fulfillment service
            activity.getApplicationContext().bindService(
                Intent(
                    activity,
                    FulfillmentService::class.java
                ), mServiceConnection, Context.BIND_AUTO_CREATE
            )
            // This flag is set as soon as bindService is called, before onServiceConnected runs.
            // Until then mBinder may still be null, and sending is skipped.
            isServiceBound = true
            mInitialized = true
        }
    }

    override fun onActivityResumed(activity: Activity) {
        if (activity is AlvaVexActivity) {
            // The result is not used. The call is made only to show the recovery dialog again when
            // an activity comes back.
            checkPlayServices(activity)
        }
    }

    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {
        if (activity is AlvaVexActivity) {
            if (isServiceBound && activity === mActivity) {
                activity.getApplicationContext().unbindService(mServiceConnection)
                isServiceBound = false
            }
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {
        if (activity is AlvaVexActivity) {
            // Each AlvaVex activity registers these callbacks in its onCreate, so its destroy
            // removes that one registration. Only the activity tracked last clears mActivity.
            activity.getApplication().unregisterActivityLifecycleCallbacks(this)
            if (activity === mActivity) mActivity = null
        }
    }

    fun onEvent(event: NetworkConnectivityEvent) {
        // Network events are ignored until some AlvaVex activity has started with Play Services
        // available.
        if (mInitialized && event.hasConnection) {
            register()
        }
    }

    /**
     * Sends the registration Id to backend through the bound fulfillment service.
     * Otherwise, when there is no connection, asks for the connectivity receiver to be started.
     */
    fun sendRegistrationIdToBackend() {
        if (TextUtils.isEmpty(mRegID)) {
            LogUtils.d(
                LOG_TAG,
                "Registration id was empty(" + mRegID + "), unable to register with backend."
            )
            return
        }
        // All three conditions are needed to reach the service. If any fails while the device is
        // connected, nothing is sent and nothing is scheduled. When offline, the posted event asks
        // for the connectivity receiver, and a later event with a connection re-enters register()
        // through onEvent.
        if (AlvaVexActivity.isPushEnabled() && isServiceBound && mBinder != null) {
            mBinder!!.getService().registerGCMId(mRegID!!, mRegisterGCMIdListener)
        } else if (!NetworkUtils.isConnectionAvailable(mActivity!!)) {
            // Trigger startup of the receiver
            val event: NetworkConnectivityEvent = NetworkConnectivityEvent()
            event.setStartBroadcastReceiver(true)
            EventBus.getDefault().post(event)
        }
    }

    companion object {
        private const val LOG_TAG = "GcmManager"

        @Volatile
        private var sManager: GcmManager? = null
        val GCM_PREF: String = "gcm_pref_registration_id"
        val PROPERTY_REG_ID: String = "gcm_registration_id"
        private const val PROPERTY_APP_VERSION = "gcm_appVersion"

        // Google Play Services resolution request code
        private const val PLAY_SERVICES_RESOLUTION_REQUEST = 9000
        /**
         * Milliseconds, so the retry delay is 10 s.
         */
        private const val REGISTER_RETRY_DELAY = 10000

        fun getInstance(): GcmManager? {
            // Double-checked locking. @Volatile on sManager makes an instance created by one
            // thread visible to the others.
            if (sManager == null) {
                // The lock is only taken while no instance exists yet
                synchronized(GcmManager::class.java) {

                    // Need to check again, it may have been created just before acquiring the lock
                    if (sManager == null) sManager = GcmManager()
                }
            }
            return sManager
        }

        /**
         * @return Application's version code from the `PackageManager`.
         */
        private fun getAppVersion(context: Context): Int {
            try {
                val packageInfo: PackageInfo = context.getPackageManager()
                    .getPackageInfo(
                        context.getPackageName(),
                        0
                    )
                // Changes with every release whose versionCode is bumped, which invalidates the
                // stored registration id.
                return packageInfo.versionCode
            } catch (e: PackageManager.NameNotFoundException) {
                // Should never happen
                throw RuntimeException("Could not get package name: $e")
            }
        }
    }
}
