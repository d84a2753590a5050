package com.alvavex.designd.messaging.gcm

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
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
import com.alvavex.designd.reader.activity.MibReaderActivity
import com.alvavex.svenbenny.applib.R
import com.alvavex.svenbenny.mibkit.utils.LogUtils
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import com.alvavex.svenbenny.serviceplus.Listeners
import de.greenrobot.event.EventBus
import de.greenrobot.event.EventBusException
import java.io.IOException
import java.lang.ref.WeakReference

class GcmManager private constructor() : Application.ActivityLifecycleCallbacks {

    /**
     * The registered gcm id
     */
    private var regID: String? = null

    /**
     * The reader activity currently tracked, used as context for registration.
     */
    private var activity: MibReaderActivity? = null

    /**
     * Delegate used for lazy initialization of singleton instance.
     */
    companion object {
        /**
         * Instances and constants
         */
        private const val TAG = "GcmManager"
        private const val PLAY_SERVICES_RESOLUTION_REQUEST = 9000
        // Delay time before retrying gcm registration, in ms
        private const val REGISTER_RETRY_DELAY = 10000

        const val GCM_PREF = "gcm_pref_registration_id"
        const val PROPERTY_REG_ID = "gcm_registration_id"
        private const val PROPERTY_APP_VERSION = "gcm_appVersion"

        /**
         * The Lazy delegate and InstanceHolder both delay construction until getInstance() is
         * first called.
         */
        private val instanceDelegate: Lazy<GcmManager> = lazy { InstanceHolder.instance }

        /**
         * Returns the singleton instance. It is created lazily, so the
         * constructor is not called until the instance is first used.
         */
        fun getInstance(): GcmManager {
            return instanceDelegate.value
        }

        /**
         * Gets the current app version.
         * @param ctx the context to get the package name from
         * *
         * @return the current app version
         */
        private fun getAppVersion(ctx: Context): Int {
            try {
                val packageInfo = ctx.packageManager.getPackageInfo(ctx
                        .packageName, 0)
                return packageInfo.versionCode
            } catch (e: PackageManager.NameNotFoundException) {
                // should never happen
                throw RuntimeException("Could not get package name: " + e)
            }
        }

        /**
         * Runnable used to register for gcm id if it failed initially.
         */
        private fun runRegisterRunnable(gcmManager: GcmManager) {
            // The activity is cleared in onActivityDestroyed, so a retry that fires after the
            // reader has been destroyed stops here.
            if (gcmManager.activity == null) {
                LogUtils.e(TAG, "Context was null when trying to register gcm id")
                return
            }

            // Ensure we have a regID before trying to register
            if (TextUtils.isEmpty(gcmManager.regID)) {
                // Reads the ID again from shared preferences. A background registration may have
                // saved it since the first attempt.
                gcmManager.regID = gcmManager.registrationId
                if (TextUtils.isEmpty(gcmManager.regID)) {
                    LogUtils.e(TAG, "Unable to get gcm id, abort registration")
                    return
                }
            }
            gcmManager.sendRegistrationIdToBackend()
        }

    }

    init {
        // Subscribes the singleton to the default EventBus once, when the instance is constructed.
        // The bus rejects a subscriber without handler methods, and construction continues then.
        try {
            EventBus.getDefault().register(this)
        } catch (e: EventBusException) {
            LogUtils.d(TAG, "No EventBus handler methods, not subscribed.")
        }
    }

    /**
     * FulfillmentService binder, used to send method calls to the
     * FulfillmentService.
     */
    private var binder: FulfillmentService.FulfillmentBinder? = null

    /**
     * Used for onStart and onStop, to know when to connect and disconnect the binder
     */
    private var isServiceBound: Boolean = false

    /**
     * Set once the manager has been set up from a started reader activity.
     */
    private var isInitialized: Boolean = false

    /**
     * Used to provide callback when to register for GCM
     * when the service has received the app config data from the server.
     */
    private inner class AppConfigRequestListener internal
        /**
         * Holds the manager weakly so the service's listener list does not keep it alive through
         * this reference.
         */
        constructor(gcmManager: GcmManager) : AppConfigListener {

        /**
         * Reference to the GcmManager to be able to access instance members
         */
        private val ref: WeakReference<GcmManager>

        override fun onAppConfigDataReceived() {
            // Start registration process
            val manager = ref.get()
            if (manager != null) {
                // register() runs before the listener removes itself, so a missing binder only
                // skips the removal and never the registration.
                manager.register()
                // Unregister the listener
                val binder = manager.binder
                if (binder != null) {
                    val appConfigService = binder.service
                    // Remove myself
                    appConfigService.removeAppConfigRequestListener(this)
                }
            }
        }

        init {
            ref = WeakReference(gcmManager)
        }
    }

    /**
     * Receives call back from the registration of GCM id through the service.
     */
    private val registerGCMIdListener: Listeners.RegisterGCMIdListener

    init {
        registerGCMIdListener = object : Listeners.RegisterGCMIdListener {
            override fun onSuccess() {
                LogUtils.d(TAG, "Successfully registered gcm id.")
            }

            override fun onFail() {
                LogUtils.d(TAG, "Failed to register gcm id.")
                val handler = Handler(Looper.getMainLooper())
                // A failed backend registration is retried once after REGISTER_RETRY_DELAY (10000
                // ms = 10 s) on the main thread. Each further failure schedules another retry, so
                // retries continue until one succeeds or the activity is gone.
                handler.postDelayed(registerRunnable, REGISTER_RETRY_DELAY.toLong())
            }
        }
    }

    /**
     * registerRunnable is declared after the listener's init block, but onFail reads it only when
     * it runs, which is after construction has finished.
     */
    private val registerRunnable: Runnable = Runnable { runRegisterRunnable(this) }

    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     */
    private fun checkPlayServices(activity: Activity): Boolean {
        val resultCode = GooglePlayServicesUtil
                .isGooglePlayServicesAvailable(activity)
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                val dialog = GooglePlayServicesUtil
                        .getErrorDialog(resultCode, activity,
                                PLAY_SERVICES_RESOLUTION_REQUEST)
                // getErrorDialog may return null, in which case no dialog is shown.
                dialog?.show()
            } else {
                LogUtils.d(TAG, "This device is not supported.")
            }
            // Both recoverable and unrecoverable errors return false, so the caller stops in
            // either case.
            return false
        }
        return true
    }

    /**
     * Gets the current registration ID for application on GCM service.
     * If the result is empty, the registration has failed.
     *
     * @return registration ID, or empty string if there is no existing
     * *         registration ID.
     */
    private val registrationId: String
        get() {
            // The activity must be set first. onActivityStarted sets it before reading this
            // property.
            val preferences = this.activity!!.getSharedPreferences(GCM_PREF, Context.MODE_PRIVATE)
            val registrationId = preferences.getString(PROPERTY_REG_ID, "")
            // An empty stored value means no registration has been saved yet.
            if (registrationId!!.length == 0) {
                LogUtils.d(TAG, "Registration not found.")
                return ""
            }
            // Check if app was updated; if so, it must clear the registration
            // ID
            // since the existing regID is not guaranteed to work with the new
            // app version.
            val registeredVersion = preferences.getInt(
                    PROPERTY_APP_VERSION, Integer.MIN_VALUE)
            val currentVersion = getAppVersion(activity!!)
            // Integer.MIN_VALUE is the default when no version was stored, so it never equals a
            // real versionCode and the stored ID is treated as missing.
            if (registeredVersion != currentVersion) {
                LogUtils.d(TAG, "App version changed.")
                return ""
            }
            return registrationId
        }

    /**
     * Initiates registration of gcm id.
     */
    private fun register() {
        // Ensure that we have a gcm id. If not then we need to register it with the GCM servers.
        if (TextUtils.isEmpty(regID)) {
            // Register if needed
            registerInBackground()
        } else {
            sendRegistrationIdToBackend()
        }
    }

    /**
     * Registers application on GCM servers.
     */
    private fun registerInBackground() {
        val registerTask = RegisterTask()
        registerTask.activityRef = WeakReference(activity)
        registerTask.execute()
    }

    override fun onActivityDestroyed(activity: Activity) {
        if (activity is MibReaderActivity) {
            // Only a MibReaderActivity destroy detaches the manager from lifecycle events.
            activity.getApplication().unregisterActivityLifecycleCallbacks(this)
            this.activity = null
        }
    }

    override fun onActivityResumed(activity: Activity) {
        if (activity is MibReaderActivity) {
            // Runs on every resume so the user is prompted again if Play Services became
            // unavailable.
            checkPlayServices(activity)
        }
    }

    override fun onActivityStarted(activity: Activity) {
        if (activity is MibReaderActivity) {
            // Validate Google play availability.
            if (!checkPlayServices(activity)) {
                // Without Play Services nothing is tracked or bound. The activity stays null, and
                // the later steps that need it return early.
                return
            }
            this.activity = activity

            // Start GCM registration process
            regID = registrationId
            register()

            val signInIntent = Intent(activity, FulfillmentService::class.java)
            // The binder arrives asynchronously in onServiceConnected, which may call register() a
            // second time.
            activity.applicationContext.bindService(signInIntent, serviceConnection, Context.BIND_AUTO_CREATE)
            // isServiceBound is set right after bindService is called, before the connection
            // exists. The binder null check in sendRegistrationIdToBackend covers that gap.
            isServiceBound = true
            isInitialized = true
        }
    }

    override fun onActivityStopped(activity: Activity) {
        if (activity is MibReaderActivity) {
            // The flag keeps unbindService from being called twice or without a matching bind,
            // which would throw; only the activity tracked last unbinds the one binding.
            if (isServiceBound && activity === this.activity) {
                activity.applicationContext.unbindService(serviceConnection)
                isServiceBound = false
            }
        }
    }

    /**
     * Service connection for the FulfillmentService.
     */
    private val serviceConnection = object : ServiceConnection {

        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            this@GcmManager.binder = service as FulfillmentService.FulfillmentBinder
            val binder = this@GcmManager.binder
            // If the app config is already there, registration starts now. Otherwise it waits for
            // AppConfigRequestListener.
            if (binder!!.service.isAppConfigReceived) {
                // Already have data, we can start registration process
                register()
            } else {
                // Will be called when the listener recives the data.
                this@GcmManager.binder!!.service.addAppConfigRequestListener(
                        AppConfigRequestListener(this@GcmManager))
            }
        }

        override fun onServiceDisconnected(name: ComponentName) {
            this@GcmManager.binder = null
        }
    }

    /**
     * Sends the registration ID to the backend through the FulfillmentService.
     */
    fun sendRegistrationIdToBackend() {
        if (TextUtils.isEmpty(regID)) {
            LogUtils.d(TAG, "Registration id was empty(" + regID
                    + "), unable to register with backend.")
            return
        }
        // Both checks are needed. isServiceBound goes false on stop, and binder goes null only on
        // disconnect, so either one alone can be stale.
        if (isServiceBound && this.binder != null) {
            val appConfigService = binder!!.service
            appConfigService.registerGCMId(this.regID!!, registerGCMIdListener)
        }
    }

    internal fun storeRegistrationId(regId: String) {
        if (activity == null) {
            return
        }
        val prefs = this.activity!!.getSharedPreferences(GCM_PREF, Context.MODE_PRIVATE)
        // The current versionCode is stored with the ID so that getter can detect an app update.
        val appVersion = getAppVersion(this.activity!!)
        LogUtils.d(TAG, "Saving regId on app version $appVersion")
        val editor = prefs.edit()
        editor.putString(PROPERTY_REG_ID, regId)
        editor.putInt(PROPERTY_APP_VERSION, appVersion)
        // apply() writes to disk asynchronously, and the in-memory preferences are updated at
        // once.
        editor.apply()
    }

    /**
     * Used to register for GCM gcm id in the background, using the
     * referenced activity as context.
     */
    inner class RegisterTask : AsyncTask<Void,Void,Void>() {
        var activityRef: WeakReference<MibReaderActivity?> ?= null

        override fun doInBackground(vararg params: Void?): Void? {
            // Get the string of gcm senderId
            val activity: Activity? = activityRef!!.get()
            if (activity != null) {
                val senderId = activity.resources.getString(R.string.push_gcm_sender_id)

                // Build the sender id list from the configured sender id
                val senderIdList = ArrayList<String>()

                // The list holds only the configured sender ID, with duplicates skipped.
                if (!senderIdList.contains(senderId)) {
                    senderIdList.add(senderId)
                }

                if (senderIdList.isEmpty()) {
                    LogUtils.e(TAG, "No senderIds available")
                    return null
                }

                try {
                    val gcm = GoogleCloudMessaging.getInstance(activity)
                    // This runs on the AsyncTask worker thread, so regID is written off the main
                    // thread while the lifecycle callbacks read it on the main thread.
                    regID = gcm.register(*senderIdList.toTypedArray<String>())
                } catch (ex: IOException) {
                    LogUtils.e(TAG, "Unable to register gcm", ex)
                }

                // The ID is sent to the backend before it is saved. The send only happens if the
                // service is bound and the binder is set at this moment; otherwise only the saved
                // copy remains.
                sendRegistrationIdToBackend()
                // Persist the registration ID in shared preferences
                storeRegistrationId(regID!!)
            }
            return null
        }
    }

    /**
     * Not used, but must be defined to implement ActivityLifecycleCallbacks
     */
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
    }

    /**
     * Not used, but must be defined to implement ActivityLifecycleCallbacks
     */
    override fun onActivityPaused(activity: Activity) {

    }

    /**
     * Not used, but must be defined to implement ActivityLifecycleCallbacks
     */
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    /**
     * Singleton object, this class is never meant to be instantiated, instead an instance is
     * retrieved lazily when first accessed using GcmManager.getInstace()
     */
    object InstanceHolder {
        @JvmField
        val instance = GcmManager()
    }
}
