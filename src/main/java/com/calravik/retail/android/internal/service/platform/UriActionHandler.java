/*
 * Takes a URI to open; implementations decide how it is opened.
 */
package com.calravik.retail.android.internal.service.platform;

import android.net.Uri;

public interface UriActionHandler {
    void open(Uri url);
}
