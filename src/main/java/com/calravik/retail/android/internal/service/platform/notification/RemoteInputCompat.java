/*
 * Abstract view of a reply input of a notification action; subclasses decide where its key, label,
 * choices and extras come from.
 */
package com.calravik.retail.android.internal.service.platform.notification;

import android.os.Bundle;

/** A text input of a notification action. */
public abstract class RemoteInputCompat {
    public abstract String getResultKey();

    public abstract CharSequence getLabel();

    public abstract CharSequence[] getChoices();

    public abstract boolean getAllowFreeFormInput();

    public abstract Bundle getExtras();
}
