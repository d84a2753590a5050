/*
 * A RemoteInputCompat that returns exactly the values it was built with.
 */
package com.calravik.retail.android.internal.service.platform.notification;

import android.os.Bundle;

public final class RemoteInputImpl extends RemoteInputCompat {
    private final String resultKey;
    private final CharSequence label;
    private final CharSequence[] choices;
    private final boolean allowFreeFormInput;
    private final Bundle extras;

    /**
     * Every argument is stored by reference and not copied. Nulls are accepted, because nothing
     * here checks them.
     */
    public RemoteInputImpl(String resultKey, CharSequence label, CharSequence[] choices, boolean allowFreeFormInput, Bundle extras) {
        this.resultKey = resultKey;
        this.label = label;
        this.choices = choices;
        this.allowFreeFormInput = allowFreeFormInput;
        this.extras = extras;
    }

    @Override
    public String getResultKey() {
        return resultKey;
    }

    @Override
    public CharSequence getLabel() {
        return label;
    }

    @Override
    public CharSequence[] getChoices() {
        // Returns the same array object, so a caller that changes it changes this input's choices.
        return choices;
    }

    @Override
    public boolean getAllowFreeFormInput() {
        return allowFreeFormInput;
    }

    @Override
    public Bundle getExtras() {
        return extras;
    }
}
