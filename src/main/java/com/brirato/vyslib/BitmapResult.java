/*
 * Pairs a decoded bitmap, null on failure, with BitmapLoader's status code.
 */
package com.brirato.vyslib;

import android.graphics.Bitmap;

public final class BitmapResult {
    public Bitmap bitmap;
    public int status;
}
