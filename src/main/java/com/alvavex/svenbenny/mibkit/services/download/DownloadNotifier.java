/*
 * Defines the callbacks a download notifier implements to report added, progressing, finished,
 * failed and extracting downloads and to save and restore its state as JSON. It also offers static
 * helpers that post and cancel notifications under one shared tag. Because every helper uses
 * NOTIFICATION_TAG, a notification is identified by that tag plus its id, so cancel with the same
 * id removes what notify posted. DownloadItem identifies a download by type, issue URL and
 * optional vertical link, and orders downloads by priority.
 */
package com.alvavex.svenbenny.mibkit.services.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import org.json.JSONObject;

public abstract class DownloadNotifier {

    /**
     * These are type codes stored in DownloadItem.mType. compareTo orders same-priority items of
     * the same issue by these values: metadata, then vertical, then issue.
     */
    public static final int TYPE_METADATA = 0;
    public static final int TYPE_VERTICAL = 1;
    public static final int TYPE_ISSUE = 2;

    public static final String NOTIFICATION_TAG = "MIBDownloadService";

    public static void cancel(Context context, int notificationId) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .cancel(NOTIFICATION_TAG, notificationId);
    }

    /**
     * On API 23 and later the intent is marked FLAG_IMMUTABLE; older releases get FLAG_ONE_SHOT,
     * so it fires only once. PendingIntent matching ignores extras and no update flag is set, so
     * reusing a requestCode returns the earlier intent with its old extras.
     */
    public static PendingIntent getDeleteIntent(Context context, int requestCode, Bundle extras) {
        final PendingIntent deleteIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            deleteIntent = PendingIntent.getBroadcast(context, requestCode, new Intent(MIBDownloadService.getDeleteNotificationAction(context)).putExtras(extras), PendingIntent.FLAG_IMMUTABLE);
        } else {
            deleteIntent = PendingIntent.getBroadcast(context, requestCode, new Intent(MIBDownloadService.getDeleteNotificationAction(context)).putExtras(extras), PendingIntent.FLAG_ONE_SHOT);
        }

        return deleteIntent;
    }

    public static void notify(Context context, int notificationId, Notification notification) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .notify(NOTIFICATION_TAG, notificationId, notification);
    }

    /**
     * Same as the other notify, but uses a NotificationManager the caller has already obtained
     * instead of looking one up.
     */
    public static void notify(Context context, int notificationId, Notification notification, NotificationManager notificationManager) {
        notificationManager.notify(NOTIFICATION_TAG, notificationId, notification);
    }

    public abstract void onDownloadAdded(Context context, DownloadItem item);

    public abstract void onDownloadComplete(Context context, DownloadItem item);

    public abstract void onDownloadFailed(Context context, DownloadItem item, int failReason);

    public abstract void onDownloadProgress(Context context, DownloadItem item, long last_progress, long total_size);

    public abstract void onExtractionStarted(Context context, DownloadItem item);

    public abstract void onNotificationRemoved(Context context, Bundle notificationData);

    public abstract void onRestoreState(JSONObject state);

    public abstract JSONObject onSaveState();

    /**
     * equals and hashCode use type, issue URL and vertical link but not priority, while compareTo
     * checks priority first. As a result, two equal items with different priorities still compare
     * as non-zero, and sorted and hashed collections can disagree about duplicates.
     */
    public static class DownloadItem implements Comparable<DownloadItem> {
        private String mIssueUrl;
        private String mVerticalLink;
        private int mType;
        private long mPriority;

        public DownloadItem(int type, String issueUrl) {
            mType = type;
            mIssueUrl = issueUrl;
            mVerticalLink = null;
            // -1 is used when no priority is given. Because compareTo sorts in ascending order,
            // such items come before any item with priority 0 or more.
            mPriority = -1L;
        }

        public DownloadItem(int type, String issueUrl, long priority) {
            mType = type;
            mIssueUrl = issueUrl;
            mVerticalLink = null;
            mPriority = priority;
        }
        public DownloadItem(int type, String issueUrl, String verticalLink) {
            mType = type;
            mIssueUrl = issueUrl;
            mVerticalLink = verticalLink;
            mPriority = -1L;
        }
        public DownloadItem(int type, String issueUrl, String verticalLink, long priority) {
            mType = type;
            mIssueUrl = issueUrl;
            mVerticalLink = verticalLink;
            mPriority = priority;
        }

        public String getIssueUrl() {
            return mIssueUrl;
        }

        public long getPriority() {
            return mPriority;
        }

        public int getType() {
            return mType;
        }

        public String getVerticalLink() {
            return mVerticalLink;
        }

        @SuppressWarnings("RedundantIfStatement")
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            DownloadItem that = (DownloadItem) o;

            if (mType != that.mType) return false;
            // mIssueUrl must be non-null, since equals, hashCode and compareTo all dereference it.
            if (!mIssueUrl.equals(that.mIssueUrl)) return false;
            // Two null links match; a null link and a set link do not.
            if (mVerticalLink != null ? !mVerticalLink.equals(that.mVerticalLink) : that.mVerticalLink != null)
                return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = mType;
            // Combines the same three fields that equals compares, so equal items always get equal
            // hash codes.
            result = 31 * result + mIssueUrl.hashCode();
            result = 31 * result + (mVerticalLink != null ? mVerticalLink.hashCode() : 0);
            return result;
        }

        @Override
        public int compareTo(DownloadItem o) {
            // Lower values sort first: priority 2 comes before priority 5, and the default -1
            // comes before both.
            if (mPriority < o.mPriority) {
                return -1;
            } else if (mPriority > o.mPriority) {
                return 1;
            } else {
                // sort by issueUrl when the priority is the same
                int cmp = mIssueUrl.compareTo(o.mIssueUrl);
                if (cmp != 0) {
                    return cmp;
                }

                // sort by type when the priority and the issueUrl are the same
                if (mType < o.mType) {
                    return -1;
                } else if (mType > o.mType) {
                    return 1;
                } else {
                    // sort by verticalUrl when the priority, the issueUrl and the type are the same
                    if (mVerticalLink != null && o.mVerticalLink != null) {
                        cmp = mVerticalLink.compareTo(o.mVerticalLink);
                        if (cmp != 0) {
                            return cmp;
                        }
                    }

                    // equal using Priority, IssueUrl, Type and VerticalUrl
                    return 0;
                }
            }
        }
    }
}
