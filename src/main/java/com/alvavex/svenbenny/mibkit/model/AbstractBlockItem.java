/*
 * Base of the block items: each keeps the Uri of its resource, must build its own view and be
 * parcelable, and may override handleAction.
 */
package com.alvavex.svenbenny.mibkit.model;

import android.content.Context;
import android.net.Uri;
import android.os.Parcelable;
import android.view.View;

/**
 * One content item of a block (image, html, media, clickable area, ...): it points at its
 * resource and builds the view that shows it.
 */
public abstract class AbstractBlockItem implements Parcelable {
    protected Uri mUri;

    public Uri getUri() { return mUri; }

    public void setUri(Uri uri) { mUri = uri; }

    /**
     * Subclasses return the view to place in the block; AdBlock returns an empty frame.
     */
    public abstract View getView(Context context);

    /** Carries out an action sent to the block (with a jump to it); items ignore it by default. */
    public void handleAction(String action) {
    }
}
