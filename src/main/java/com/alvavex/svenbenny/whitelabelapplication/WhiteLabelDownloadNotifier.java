/*
 * Turns download-service callbacks into system notifications, for issue downloads only.
 * addProductData must register a product under its content URL before its download reports,
 * because product() looks items up by the issue URL without its query string. Every notification
 * path does nothing when that lookup fails. The product id serves as both notification id and
 * request code, so progress, extraction, completion and failure replace one another in a single
 * notification. The URL map is handed out by onSaveState and replaced by onRestoreState, and an
 * entry is dropped when its notification is dismissed.
 */
package com.alvavex.svenbenny.whitelabelapplication;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.alvavex.svenbenny.mibkit.services.download.DownloadNotifier;
import com.alvavex.svenbenny.mibkit.services.download.MIBDownloadService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's download notifier: one notification per issue download (progress, extracting, done,
 * failed), titled with the product registered by addProductData under its content URL.
 */
public class WhiteLabelDownloadNotifier extends DownloadNotifier {
    /**
     * Channel id shared by all download notifications; it is registered at low importance on
     * Android 8 and later.
     */
    private static final String CHANNEL_ID = "issue_downloads";
    private static final String URL_KEY = "url";
    /** Content URL (without query) -> {"id": product id, "title": product title}. */
    private JSONObject mProducts = new JSONObject();

    public WhiteLabelDownloadNotifier() {
    }

    public void addProductData(ProductInfo product) {
        try {
            // A later call for the same content URL replaces the earlier entry, so the newest id
            // and title win.
            mProducts.put(product.getContentUrl(), new JSONObject().put("id", product.getId()).put("title", product.getTitle()));
        } catch (JSONException e) {
            // a product without content URL cannot be downloaded
        }
    }

    private JSONObject product(DownloadItem item) {
        // Only TYPE_ISSUE items map to a product; an issue URL like path?x=1 is looked up as path,
        // the same key addProductData used.
        return item.getType() == TYPE_ISSUE ? mProducts.optJSONObject(item.getIssueUrl().split("\\?")[0]) : null;
    }

    private void show(Context context, DownloadItem item, int text, int icon, boolean ongoing, long progress, long total) {
        JSONObject product = product(item);
        // Items with no registered product get no notification at all.
        if (product == null) {
            return;
        }
        // A missing id yields 0, and the cast keeps only the low 32 bits of the long.
        int id = (int) product.optLong("id");
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only on API 26 and later; creating one again with the same id is allowed,
        // so this runs on every update.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, context.getString(R.string.download_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        Bundle extras = new Bundle();
        // Stored so that onNotificationRemoved can find and drop the product entry when the
        // notification is dismissed.
        extras.putString(URL_KEY, item.getIssueUrl().split("\\?")[0]);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(icon)
                .setContentTitle(product.optString("title"))
                .setContentText(context.getString(text))
                .setOngoing(ongoing)
                .setAutoCancel(!ongoing)
                .setDeleteIntent(getDeleteIntent(context, id, extras));
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch != null) {
            // Tapping opens the app's launcher activity. The request code is the product id, so
            // each product keeps its own PendingIntent, and FLAG_IMMUTABLE is required on Android
            // 12 and later.
            builder.setContentIntent(PendingIntent.getActivity(context, id, launch, PendingIntent.FLAG_IMMUTABLE));
        }
        if (ongoing) {
            // Percentage: a progress of 30 of a total of 120 gives 30*100/120 = 25. A total of 0
            // or less, such as the -1 passed during extraction, shows an indeterminate bar.
            builder.setProgress(100, total > 0 ? (int) (progress * 100 / total) : 0, total <= 0);
        }
        notify(context, id, builder.build(), manager);
    }

    @Override
    public void onDownloadAdded(Context context, DownloadItem item) {
        // only metadata and vertical parts are added; the issue notification starts with progress
    }

    @Override
    public void onDownloadComplete(Context context, DownloadItem item) {
        show(context, item, R.string.download_notification_complete, android.R.drawable.stat_sys_download_done, false, 0, 0);
    }

    @Override
    public void onDownloadFailed(Context context, DownloadItem item, int failReason) {
        JSONObject product = product(item);
        // User cancellation and a service restart clear the notification instead of reporting a
        // failure. Any other reason, or no registered product, goes to show, which skips unknown
        // products.
        if (product != null && (failReason == MIBDownloadService.ERROR_USER_CANCELED || failReason == MIBDownloadService.ERROR_SERVICE_RESTART)) {
            cancel(context, (int) product.optLong("id"));
        } else {
            show(context, item, R.string.download_notification_failed, android.R.drawable.stat_notify_error, false, 0, 0);
        }
    }

    @Override
    public void onDownloadProgress(Context context, DownloadItem item, long last_progress, long total_size) {
        show(context, item, R.string.download_notification_downloading, android.R.drawable.stat_sys_download, true, last_progress, total_size);
    }

    @Override
    public void onExtractionStarted(Context context, DownloadItem item) {
        show(context, item, R.string.download_notification_extracting, android.R.drawable.stat_sys_download, true, 0, -1);
    }

    @Override
    public void onNotificationRemoved(Context context, Bundle notificationData) {
        String url = notificationData.getString(URL_KEY);
        if (url != null) {
            // The key is the query-less URL that show put in the extras.
            mProducts.remove(url);
        }
    }

    @Override
    public void onRestoreState(JSONObject state) {
        // Replaces the whole map rather than merging into it, so products added before the restore
        // are dropped.
        mProducts = state;
    }

    @Override
    public JSONObject onSaveState() {
        // Returns the live map, not a copy.
        return mProducts;
    }
}
