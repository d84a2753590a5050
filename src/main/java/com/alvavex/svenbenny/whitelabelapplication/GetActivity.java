/*
 * Walks the chain of base contexts from a given context until an Activity turns up.
 */
package com.alvavex.svenbenny.whitelabelapplication;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

/**
 * Finds the activity behind a view's context, unwrapping context wrappers; null when there is none.
 */
public final class GetActivity {
    private GetActivity() {
    }

    public static Activity getActivity(Context context) {
        // Activity is itself a ContextWrapper, so it is checked inside the loop; a null or
        // non-wrapper Context ends the loop and gives null.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
