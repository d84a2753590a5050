/*
 * Keeps a push registration id for the app and hands it to a bound FulfillmentService, driven by
 * activity lifecycle callbacks and EventBus connectivity events. When an AlvaVexActivity starts
 * and Play Services are available, the manager loads the id cached in shared preferences, tries to
 * register, and binds the service. Once the binder connects and the service has its app config,
 * register runs again. register either sends the in-memory id through the binder or, when there is
 * none, runs a background task that sends and stores it. A failed send is retried on the main
 * looper, and most methods use the shared mActivity as their Context.
 */
package com.alvavex.svenbenny.applib.fcm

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
import com.google.firebase.messaging.FirebaseMessaging
import com.alvavex.svenbenny.applib.AlvaVexActivity
import com.alvavex.svenbenny.applib.events.NetworkConnectivityEvent
import com.alvavex.svenbenny.applib.util.NetworkUtils
import com.alvavex.svenbenny.mibkit.utils.LogUtils
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import com.alvavex.svenbenny.serviceplus.Listeners

import de.greenrobot.event.EventBus

import java.lang.ref.WeakReference

/**
 * A single instance, built lazily by getInstance, acts both as the lifecycle callbacks and as an
 * EventBus subscriber.
 */
class FcmManager private constructor() : Application.ActivityLifecycleCallbacks {

    /**
     * Gates onEvent; it becomes true only at the end of a successful onActivityStarted and is
     * never set back to false.
     */
    private var mInitialized = false
    private var mAppboyIsInitialized = false
    /**
     * The Context used for preferences, version lookup and connectivity checks; each started
     * AlvaVexActivity replaces it.
     */
    private var mActivity: Activity? = null
    /**
     * Non-null only between onServiceConnected and onServiceDisconnected;
     * sendRegistrationIdToBackend talks to the service only while it is set.
     */
    private var mBinder: FulfillmentService.FulfillmentBinder? = null
    /**
     * In-memory registration id; null and empty are both treated as no id through
     * TextUtils.isEmpty.
     */
    var mRegID: String? = null
    /**
     * True while at least one tracked activity still holds a binding.
     */
    private var isServiceBound = false
    /**
     * Activities whose bindService call has not yet been matched by unbindService.
     */
    private val mBoundActivities = mutableSetOf<Activity>()


    /**
     * Registering at construction is what lets onEvent receive NetworkConnectivityEvent posts,
     * including the ones this class posts itself.
     */
    init {
        EventBus.getDefault().register(this)
    }

    /**
     * Connecting triggers register, which is deferred through a listener until the service reports
     * that its app config has arrived.
     */
    private val mServiceConnection = object : ServiceConnection {

        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            mBinder = service as FulfillmentService.FulfillmentBinder?
            if (mBinder!!.service.isAppConfigReceived) {
                register()
            } else {
                // Register once the app config has been received
                mBinder!!.service.addAppConfigRequestListener { register() }
            }
        }

        override fun onServiceDisconnected(name: ComponentName) {
            // With the binder cleared, sendRegistrationIdToBackend skips the service until the
            // next connection.
            mBinder = null
        }
    }

    /**
     * Asks Firebase for the current token asynchronously. A non-empty result is cached in mRegID,
     * persisted with the current app version, and sent. An empty token or a failed task leaves the
     * state unchanged.
     */
    fun registerPushNotificationToken() {
        FirebaseMessaging.getInstance().token.addOnCompleteListener {
            if (it.isSuccessful) {
                if (TextUtils.isEmpty(it.result)) {
                    return@addOnCompleteListener
                }
                mRegID = it.result
                LogUtils.d(LOG_TAG, "Refreshed token: " + mRegID)
                if (!TextUtils.isEmpty(it.result)) {
                    storeRegistrationId(it.result)
                    sendRegistrationIdToBackend()
                }
            } else {
                it.exception?.let {
                    val msg = it.message
                }
            }
        }
    }

    /**
     * Chooses the path by the in-memory id: with no id it starts RegistrationTask, otherwise it
     * sends directly. It is called on start, on connect, on config arrival and on connected
     * events, so sends can repeat.
     */
    fun register() {
        if (TextUtils.isEmpty(mRegID)) {
            registerInBackground()
        } else {
            sendRegistrationIdToBackend()
        }
    }

    /**
     * Starts a background task that sends the registration id to the backend and stores it.
     */
    private fun registerInBackground() {
        val task = RegistrationTask()
        // The task holds only a weak reference, so if the activity is gone by the time it runs, it
        // does nothing.
        task.activityRef = WeakReference(mActivity)
        task.execute()
    }

    /**
     * Returns the cached id only if it was stored under the current versionCode. For example, an
     * id saved at version 7 and read at version 8 yields an empty string, which sends register
     * down the background-task path. It requires mActivity to be set.
     */
    fun getRegistrationId(): String {
        val prefs = mActivity!!.getSharedPreferences(
            GCM_PREF,
            Context.MODE_PRIVATE
        )
        val registrationId = prefs.getString(PROPERTY_REG_ID, "")
        if (registrationId!!.isEmpty()) {
            LogUtils.d(LOG_TAG, "Registration not found.")
            return ""
        }
        val registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE)
        val currentVersion = getAppVersion(mActivity!!)
        if (registeredVersion != currentVersion) {
            LogUtils.d(LOG_TAG, "App version changed.")
            return ""
        }
        return registrationId
    }

    /**
     * Each AlvaVexActivity registers these callbacks in its onCreate, so its destroy removes that
     * one registration. Only the activity tracked last clears mActivity.
     */
    override fun onActivityDestroyed(activity: Activity) {
        if (activity is AlvaVexActivity) {
            activity.application.unregisterActivityLifecycleCallbacks(this)
            if (activity === mActivity) mActivity = null
        }
    }

    override fun onActivityPaused(activity: Activity) {
    }

    /**
     * Checks Play Services again on every resume so a recoverable problem shows its dialog again;
     * the result is not used here.
     */
    override fun onActivityResumed(activity: Activity) {
        if (activity is AlvaVexActivity) {
            checkPlayServices(activity)
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }


    override fun onActivityStarted(activity: Activity) {
        // Both the Play Services check and the AlvaVexActivity filter must pass before any state
        // is set, so mInitialized stays false and network events are ignored on devices without
        // Play Services.
        if (activity !is AlvaVexActivity || !checkPlayServices(activity)) {
            return
        }
        mActivity = activity
        // Loads the persisted id before register, so a valid one is sent right away and a missing
        // or outdated one falls back to the background task.
        mRegID = getRegistrationId()
        register()
        // BIND_AUTO_CREATE creates the service if needed, and the connection callback then calls
        // register once more.
        activity.bindService(
            Intent(activity, FulfillmentService::class.java),
            mServiceConnection, Context.BIND_AUTO_CREATE
        )
        mBoundActivities.add(activity)
        isServiceBound = true
        mInitialized = true
    }

    /**
     * An EventBus subscriber, found by its onEvent name; when a connection returns, it retries
     * registration.
     */
    fun onEvent(event: NetworkConnectivityEvent) {
        if (!mInitialized) {
            return
        }
        if (event.hasConnection) {
            register()
        }
    }

    override fun onActivityStopped(activity: Activity) {
        if (activity !is AlvaVexActivity) {
            return
        }
        // Only an activity that bound unbinds, which avoids unbinding twice; that would throw
        // because the connection is no longer registered.
        if (mBoundActivities.remove(activity)) {
            activity.unbindService(mServiceConnection)
            // The flag stays true while another tracked activity still holds a binding.
            isServiceBound = mBoundActivities.isNotEmpty()
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
    }

    /**
     * Returns true only when Play Services report SUCCESS. For user-fixable errors it shows the
     * error dialog with PLAY_SERVICES_RESOLUTION_REQUEST as its request code; otherwise it only
     * logs.
     */
    private fun checkPlayServices(activity: Activity): Boolean {
        val resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity)
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                val errorDialg = GooglePlayServicesUtil.getErrorDialog(
                    resultCode, activity,
                    PLAY_SERVICES_RESOLUTION_REQUEST
                )
                errorDialg?.show()
            } else {
                LogUtils.d(LOG_TAG, "This device is not supported.")
            }
            return false
        }
        return true
    }

    /**
     * Sends through the binder only when FCM push is enabled, a binding exists and the binder is
     * connected. If not, and the device is offline, it posts a NetworkConnectivityEvent with
     * startBroadcastReceiver set. When neither branch applies, nothing is sent.
     */
    fun sendRegistrationIdToBackend() {
        if (TextUtils.isEmpty(mRegID)) {
            LogUtils.d(LOG_TAG, "Registration id was empty($mRegID), unable to register with backend.")
            return
        }
        LogUtils.d(LOG_TAG, "fcm Registration id is=$mRegID")

        if (AlvaVexActivity.isFcmPushEnabled() && isServiceBound && mBinder != null) {
            mBinder!!.service.registerGCMId(mRegID!!, mRegisterGCMIdListener)
        } else if (mActivity != null && !NetworkUtils.isConnectionAvailable(mActivity!!)) {
            val connectivityEvent = NetworkConnectivityEvent()
            connectivityEvent.startBroadcastReceiver = true
            EventBus.getDefault().post(connectivityEvent)
        }
    }

    /**
     * Posted by onFail. It stops if there is no activity, and it reloads the id from preferences
     * when memory has none. It then sends again, and another failure schedules another run, so
     * retries repeat every 10 seconds.
     */
    private val mRegisterRunnable = Runnable {
        if (mActivity == null) {
            LogUtils.e(LOG_TAG, "Context was null when trying to register fcm id")
            return@Runnable
        }
        if (TextUtils.isEmpty(mRegID)) {
            mRegID = getRegistrationId()
            if (TextUtils.isEmpty(mRegID)) {
                // Exit if no registration id is found, something is wrong to register.
                LogUtils.e(LOG_TAG, "Unable to get fcm id, abort registration")
                return@Runnable
            }
        }
        sendRegistrationIdToBackend()
    }

    /**
     * Result callback for registerGCMId; only a failure does any work.
     */
    private val mRegisterGCMIdListener = object : Listeners.RegisterGCMIdListener {
        override fun onSuccess() {
            LogUtils.d(LOG_TAG, "Successfully registered fcm id.")
        }

        override fun onFail() {
            LogUtils.d(LOG_TAG, "Failed to register fcm id.")
            // Posting to the main looper runs the retry on the main thread, whatever thread
            // reported the failure.
            Handler(Looper.getMainLooper()).postDelayed(mRegisterRunnable, REGISTER_RETRY_DELAY.toLong())
        }
    }

    /**
     * Stores the registration id together with the current app version.
     *
     * @param regId the registration id to store
     */
    fun storeRegistrationId(regId: String?) {
        // Without an activity there is no Context to open preferences with, so nothing is stored.
        if (mActivity == null) {
            return
        }
        val prefs = mActivity!!.getSharedPreferences(
            GCM_PREF,
            Context.MODE_PRIVATE
        )
        val appVersion = getAppVersion(mActivity!!)
        LogUtils.d(LOG_TAG, "Saving regId on app version $appVersion")
        val editor = prefs.edit()
        editor.putString(PROPERTY_REG_ID, regId)
        // Storing the version alongside the id lets getRegistrationId reject the id after the app
        // is updated.
        editor.putInt(PROPERTY_APP_VERSION, appVersion)
        // apply writes asynchronously, so this returns before the data reaches disk.
        editor.apply()
    }

    /**
     * An inner class, so it reads mRegID and calls the manager's methods. It sends first and then
     * stores, both off the main thread.
     */
    inner class RegistrationTask : AsyncTask<Void, Void, Void>() {
        var activityRef: WeakReference<Activity>? = null

        override fun doInBackground(vararg params: Void): Void? {
            if (activityRef!!.get() != null) {
                LogUtils.e(LOG_TAG, "register id available=" + mRegID)
                sendRegistrationIdToBackend()
                storeRegistrationId(mRegID)
            }
            return null
        }
    }

    companion object {
        private val LOG_TAG = FcmManager::class.java.simpleName
        private val PLAY_SERVICES_RESOLUTION_REQUEST = 9000
        private val PROPERTY_APP_VERSION = "gcm_appVersion"
        val GCM_PREF = "gcm_pref_registration_id"
        val PROPERTY_REG_ID = "gcm_registration_id"
        /**
         * Retry delay in milliseconds for postDelayed: 10 * 1000 = 10 seconds.
         */
        private val REGISTER_RETRY_DELAY = 10 * 1000

        /**
         * Volatile, so with the locked second check in getInstance a thread sees a fully
         * constructed instance.
         */
        @Volatile
        private var sManager: FcmManager? = null

        /**
         * Reads versionCode from the package manager and turns a NameNotFoundException into an
         * unchecked RuntimeException.
         */
        private fun getAppVersion(context: Context): Int {
            try {
                val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
                return packageInfo.versionCode
            } catch (e: PackageManager.NameNotFoundException) {
                throw RuntimeException("Could not get package name: $e")
            }
        }

        /**
         * Double-checked locking: the unlocked check avoids synchronizing after creation, and the
         * locked check stops two threads from both constructing.
         */
        fun getInstance(): FcmManager? {
            if (sManager == null) {
                synchronized(FcmManager::class.java) {
                    if (sManager == null) {
                        sManager = FcmManager()
                    }
                }
            }
            return sManager
        }
    }
}
