// Small replacement for pdfbox-android (com.tom_roush.pdfbox, not served by any registry): it hands
// on to Apache PDFBox, which reads its font and encoding resources from its own jar, so there is
// nothing to load from the app's assets.
package com.tom_roush.pdfbox.android;

import android.content.Context;

public class PDFBoxResourceLoader {
    /**
     * Does nothing, unlike pdfbox-android, which keeps the context for loading assets.
     */
    public static void init(Context context) {
    }
}
