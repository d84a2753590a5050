/*
 * Android service that owns the Play BillingClient and passes purchase updates to one
 * GoogleBillingHandler. onCreate builds the client with this service as its update listener.
 * Clients bind and call the binder's getService, which attaches their handler; onPurchasesUpdated
 * then forwards each update to it. onStartCommand runs the service in the foreground with a
 * notification on CHANNEL_ID, and onDestroy closes the client connection and detaches the handler.
 */
package com.alvavex.svenbenny.googlebilling;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.alvavex.fulfillmentkit.R;

import java.util.List;

public class GoogleBillingService extends Service implements PurchasesUpdatedListener {

    /**
     * Notification channel ID
     */
    public static final String CHANNEL_ID = "ForegroundServiceChannel";

    private static String LOG_TAG = GoogleBillingService.class.getSimpleName();
    /**
     * Created once in the constructor, so every bind gets the same binder.
     */
    private IBinder mGoogleBillingBinder;

    /**
     * Null until a client calls getService, and reset to null in onDestroy.
     */
    private GoogleBillingHandler mGoogleBillingHandler;
    private BillingClient mBillingClient;

    /**
     * Constructor
     */
    public GoogleBillingService() {
        mGoogleBillingBinder = new GoogleBillingBinder();
        mBillingClient = null;
        mGoogleBillingHandler = null;
    }

    /**
     * Class method to bind an handler to this service
     *
     * @param service The service object
     * @param handler The handler object
     */
    public static void bindHandler(GoogleBillingService service, GoogleBillingHandler handler) {
        // Replaces any handler bound earlier; only the most recent one receives updates.
        service.mGoogleBillingHandler = handler;
    }

    /**
     * Creates a notification channel for Android API 26+.
     */
    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            // Registering again with the same ID on each start does not add a second channel.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getApplicationContext().getString(R.string.brand_app_name), importance);

            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);

        }
    }

    /**
     * Returns the {@link BillingClient} object
     *
     * @return The {@link BillingClient} object
     */
    public BillingClient getBillingClient() {
        // Null before onCreate has run.
        return mBillingClient;
    }

    /**
     * Get the binder object
     */
    @Override
    public IBinder onBind(Intent intent) {
        return mGoogleBillingBinder;
    }

    /**
     * Create the in app billing client
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // setListener(this) routes every purchase update to onPurchasesUpdated.
        mBillingClient = BillingClient.newBuilder(this).enablePendingPurchases().setListener(this).build();
    }

    /**
     * Clean up resources when service is destroyed
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // The connection is ended only when the client reports it is ready.
        if (mBillingClient.isReady()) {
            mBillingClient.endConnection();
        }
        mGoogleBillingHandler = null;
    }

    /**
     * Pass updated purchase data to handler
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // Updates that arrive while no handler is bound are dropped.
        if (mGoogleBillingHandler != null) {
            mGoogleBillingHandler.handlePurchaseDataResponse(billingResult, purchases);
        }
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    /**
     * Request onRebind when clients bind again
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    /**
     * Start service
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        createNotificationChannel();

        Intent notificationIntent = new Intent(this, GoogleBillingService.class);
        PendingIntent pendingIntent;
        // FLAG_IMMUTABLE exists only from API 23, so older versions pass no flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        }

        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(getApplicationContext().getString(R.string.brand_app_name))
                .setContentIntent(pendingIntent)
                .build();

        // The notification ID must be non-zero for startForeground.
        startForeground(1, notification);

        // If the system kills the service, it is not recreated until it is started again.
        return START_NOT_STICKY;
    }

    /**
     * Binder class for communication between service and client
     */
    public class GoogleBillingBinder extends Binder {
        /**
         * Get {@link GoogleBillingService} object
         */
        public GoogleBillingService getService(GoogleBillingHandler handler) {
            bindHandler(GoogleBillingService.this, handler);
            return GoogleBillingService.this;
        }
    }
}
