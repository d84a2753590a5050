/*
 * Carries an alert through an Intent. Builder stores the title, message and button texts as string
 * resource ids in extras, adds any parcelable extras and starts the given activity class. That
 * activity then calls showDialog, which reads the same extras back and shows the dialog, and any
 * way the dialog is dismissed finishes the activity.
 */
package com.alvavex.svenbenny.whitelabelapplication.alert;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

/**
 * A confirmation shown by a small activity (so it can be raised from any context): title, message
 * and button texts as string resources plus the extras the activity acts on.
 */
public class AlertActivityInfo {
    /**
     * Extra keys shared by Builder, which writes them, and by showDialog, which reads them.
     */
    private static final String TITLE_KEY = "alert_title";
    private static final String MESSAGE_KEY = "alert_message";
    private static final String POSITIVE_KEY = "alert_positive";
    private static final String NEGATIVE_KEY = "alert_negative";

    /** Shows the alert of the activity's intent; positive runs onPositive, any end finishes it. */
    static void showDialog(final Activity activity, final Runnable onPositive) {
        Intent intent = activity.getIntent();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(intent.getIntExtra(TITLE_KEY, 0))
                .setMessage(intent.getIntExtra(MESSAGE_KEY, 0))
                .setPositiveButton(intent.getIntExtra(POSITIVE_KEY, 0), (dialog, which) -> onPositive.run())
                .setNegativeButton(intent.getIntExtra(NEGATIVE_KEY, 0), null)
                .setOnDismissListener(dialog -> activity.finish());
        builder.show();
    }

    public static class Builder {
        /**
         * One Intent per builder, so calling show again starts the activity with the same extras.
         */
        private final Intent mIntent = new Intent();

        public Builder setTitle(int title) {
            mIntent.putExtra(TITLE_KEY, title);
            return this;
        }

        public Builder setMessage(int message) {
            mIntent.putExtra(MESSAGE_KEY, message);
            return this;
        }

        public Builder setPositiveButton(int text) {
            mIntent.putExtra(POSITIVE_KEY, text);
            return this;
        }

        public Builder setNegativeButton(int text) {
            mIntent.putExtra(NEGATIVE_KEY, text);
            return this;
        }

        /**
         * Extras for the started activity to act on; a key equal to one of the alert keys above
         * replaces that value.
         */
        public Builder addParcelableExtra(String key, Parcelable value) {
            mIntent.putExtra(key, value);
            return this;
        }

        public void show(Context context, Class<? extends Activity> activityClass) {
            mIntent.setClass(context, activityClass);
            if (!(context instanceof Activity)) {
                // Starting an activity from a context that is not an Activity requires
                // FLAG_ACTIVITY_NEW_TASK; started from an activity, the new one joins that
                // activity's task.
                mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(mIntent);
        }
    }
}
