/*
 * Runs one render for the hair editor off the main thread. The caller fills the fields and must
 * set countDownTimer before execute; the timer starts in onPreExecute and is cancelled on finish
 * or cancel. The source bitmap is decoded and prepared by native calls only while humanBitmap is
 * null. A task given an existing bitmap goes straight to the optional palette load and the native
 * render into outBitmap. Results reach the editor's onRenderResult only if the task was not
 * cancelled and the editor still exists.
 */
package com.brirato.nicehair;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.CountDownTimer;

import com.brirato.vyslib.BitmapLoader;
import com.brirato.vyslib.BitmapResult;

import java.lang.ref.WeakReference;

/* package */ final class ImageProcessTask extends AsyncTask {
    private final String threadTag = "ActivityEditorThead";

    /**
     * Weak so a running task does not keep a closed editor alive; every use checks for null.
     */
    WeakReference<ActivityEditor> editorRef;
    CountDownTimer countDownTimer;

    String palettePath;
    String maskPath;
    String imagePath;
    int maxPixels;
    int maxBytes;
    boolean loadPalette;
    Context context;

    Bitmap humanBitmap;
    Bitmap outBitmap;

    float edges;
    float saturation;
    float luminance;
    boolean useDetection;

    /**
     * Selects the NativeCall_S category instead of NativeCall when native errors are reported.
     */
    boolean sampleImage;

    public ImageProcessTask(final ActivityEditor editor) {
        super();
        editorRef = new WeakReference<ActivityEditor>(editor);
    }

    @Override
    protected final void onPreExecute() {
        super.onPreExecute();
        countDownTimer.start();
    }

    @Override
    protected final Object doInBackground(final Object[] params) {

        // Cancellation is checked before the decode, so a cancelled task skips it.
        if (humanBitmap == null) {
            if (isCancelled()) {
                return null;
            }

            // Decoded as ARGB_8888 and scaled to fit the maxPixels and maxBytes limits.
            BitmapResult result = BitmapLoader.loadScaledBitmap(imagePath, maxPixels, maxBytes, false, Bitmap.Config.ARGB_8888);
            humanBitmap = result.bitmap;
            // 1000 is the loader's success status
            if (result.status == 1000 && humanBitmap != null) {
                int retval = ActivityEditor.ndk1(humanBitmap);
                if (retval != 0) {
                    reportNativeError("ndk1", retval, sampleImage);
                }
            } else {
                // The loader status is folded into the message text, such as NullHumanBMP followed
                // by the status, because reportError is given 0 as its value here.
                reportError("NullHumanBMP:" + result.status, 0);
            }

            int retval = ActivityEditor.ndk2(humanBitmap, maskPath);
            if (retval != 0) {
                reportNativeError("ndk2", retval, sampleImage);
            }
        }

        if (!isCancelled()) {

            if (loadPalette) {
                int retval = ActivityEditor.ndk3(context.getAssets(), palettePath);
                if (retval != 0) {
                    reportNativeError("ndk3", retval, sampleImage);
                }
            }

            if (!isCancelled() && humanBitmap != null) {
                // The output buffer is reused when its size matches. Otherwise it is recycled and
                // replaced by one of the source's size, so ndk4 always writes into a bitmap as
                // large as its input.
                if (outBitmap != null && (outBitmap.getWidth() != humanBitmap.getWidth() || outBitmap.getHeight() != humanBitmap.getHeight())) {
                    outBitmap.recycle();
                    outBitmap = null;
                }
                if (outBitmap == null) {
                    outBitmap = Bitmap.createBitmap(humanBitmap.getWidth(), humanBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                }

                if (!isCancelled()) {
                    int retval = ActivityEditor.ndk4(humanBitmap, outBitmap, edges, saturation, luminance, useDetection);
                    if (retval != 0) {
                        reportNativeError("ndk4", retval, sampleImage);
                    }
                }
            }
        }
        return null;
    }

    @Override
    protected final void onCancelled(Object o) {
        countDownTimer.cancel();
        final ActivityEditor ae = editorRef.get();
        if (ae != null) {
            ae.dismissProgress();
        }
    }

    @Override
    protected final void onPostExecute(Object o) {
        super.onPostExecute(o);

        // Cancelling the timer here keeps the delayed progress dialog from appearing if rendering
        // ended within its delay.
        countDownTimer.cancel();
        if (!isCancelled()) {
            final ActivityEditor ae = editorRef.get();
            if (ae != null) {
                ae.dismissProgress();

                if (humanBitmap == null) {
                    reportError("PostExec_Null_BMPH", 0);
                }
                if (outBitmap == null) {
                    reportError("PostExec_Null_BMPOut", 0);
                }

                ae.onRenderResult(humanBitmap, outBitmap);
            }
        }
    }

    /**
     * Errors are dropped once the task is cancelled or the editor is gone.
     */
    private void reportError(String msg, Integer val) {
        if (!isCancelled()) {
            final ActivityEditor ae = editorRef.get();
            if (ae != null) {
                NiceHairApp.sendErrorValueEvent(threadTag, msg, val, ae);
            }
        }
    }

    private void reportNativeError(String method, int retval, boolean secondary) {
        if (!isCancelled() && retval != 0) {
            final ActivityEditor ae = editorRef.get();
            if (ae != null) {
                String msg = method + ":" + retval;
                if (secondary) {
                    NiceHairApp.sendErrorEvent("NativeCall_S", msg, ae);
                } else {
                    NiceHairApp.sendErrorEvent("NativeCall", msg, ae);
                }
            }
        }
    }
}
