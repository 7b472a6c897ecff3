/*
 * Wraps a bitmap for ImageView_ZoomPan and overrides both intrinsic dimensions to read straight
 * from the bitmap.
 */
package com.brirato.vyslib.imagezoom.graphics;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

/**
 * The drawable ImageView_ZoomPan shows. Its intrinsic size is the bitmap's pixel size, whatever
 * the densities, so the image matrix maps bitmap pixels straight to the view.
 */
public class ZoomBitmapDrawable extends BitmapDrawable {

    public ZoomBitmapDrawable(Resources res, Bitmap bitmap) {
        super(res, bitmap);
    }

    @Override
    public int getIntrinsicWidth() {
        Bitmap b = getBitmap();
        // Returns -1 when there is no bitmap, the Drawable value for no intrinsic size; fit() then
        // keeps the identity matrix, since it needs positive sizes.
        return b == null ? -1 : b.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        Bitmap b = getBitmap();
        return b == null ? -1 : b.getHeight();
    }
}
