// Stand-in for the PanoramaGL renderer (com.panoramagl, not served by any registry): a face image of a panorama.
package com.panoramagl;

import android.graphics.Bitmap;

public class PLImage {
    final Bitmap bitmap;

    public PLImage(Bitmap bitmap, boolean copy) {
        this.bitmap = copy && bitmap != null ? bitmap.copy(bitmap.getConfig(), false) : bitmap;
    }
}
