// Stand-in for the image cover flow library (com.dolphinwang.imagecoverflow), written from the
// app's calls: the source of the images a CoverFlowView shows.
package com.dolphinwang.imagecoverflow;

import android.graphics.Bitmap;

public abstract class CoverFlowAdapter {

    public abstract int getCount();

    /** The image at a position; null is drawn as an empty frame. */
    public abstract Bitmap getImage(int position);
}
