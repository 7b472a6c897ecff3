/*
 * Displays a bitmap that is first fitted into the padded view and can then be moved and zoomed by
 * touch. Every change goes into the one matrix field and reaches the view through apply(). fit()
 * rebuilds it from the drawable and view sizes, and setBitmapWithMatrix can restore a saved one.
 * onTouchEvent adds scale and translation step by step, relative to the pointer state kept from
 * the previous event.
 */
package com.brirato.vyslib.imagezoom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.brirato.vyslib.imagezoom.graphics.ZoomBitmapDrawable;

/**
 * An ImageView that shows its bitmap fitted to the view and lets the user pinch-zoom and drag
 * it. Everything is applied as the image matrix (ScaleType.MATRIX), so getImageMatrix() maps
 * bitmap pixels to view coordinates exactly as drawn.
 */
public class ImageView_ZoomPan extends ImageView {

    // The matrix the image is drawn with, in the view's content area.
    private final Matrix matrix = new Matrix();
    // Focus (mean of the pointers) and spread (mean distance from it) at the last touch event.
    private float lastX, lastY, lastSpread;

    public ImageView_ZoomPan(Context context) {
        super(context);
    }

    public ImageView_ZoomPan(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * FIT_TO_SCREEN is the only type; the current image is fitted again.
     */
    public void setDisplayType(DisplayType type) {
        fit();
    }

    /**
     * Shows bm fitted to the view with the zoom reset. Null removes the drawable.
     */
    @Override
    public void setImageBitmap(Bitmap bm) {
        setBitmapWithMatrix(bm, null);
    }

    /**
     * Like setImageBitmap, but a non-null m is used as the display matrix instead of the fit,
     * so an earlier zoom and pan can be kept.
     */
    public void setBitmapWithMatrix(Bitmap bm, Matrix m) {
        // A new drawable replaces the old one even for the same bitmap, and the matrix is set
        // afterwards, so the fit sees the new intrinsic size.
        setImageDrawable(bm == null ? null : new ZoomBitmapDrawable(getResources(), bm));
        if (m == null) {
            fit();
        } else {
            matrix.set(m);
            apply();
        }
    }

    /**
     * Returns a copy of the matrix the image is currently drawn with.
     */
    public Matrix getDisplayMatrix() {
        return new Matrix(matrix);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Any resize discards the current zoom and pan and refits the image.
        fit();
    }

    // Scales the drawable to fit the content area, centred. Without a drawable or a size yet,
    // the identity is used; onSizeChanged fits again once the size is known.
    private void fit() {
        matrix.reset();
        Drawable d = getDrawable();
        int vw = getWidth() - getPaddingLeft() - getPaddingRight();
        int vh = getHeight() - getPaddingTop() - getPaddingBottom();
        if (d != null && vw > 0 && vh > 0) {
            float bw = d.getIntrinsicWidth();
            float bh = d.getIntrinsicHeight();
            if (bw > 0 && bh > 0) {
                // The smaller ratio keeps the whole image inside; for example, a 400x200 bitmap in
                // a 200x200 area gives s = 0.5, so it is drawn at 200x100 and shifted down by 50.
                float s = Math.min(vw / bw, vh / bh);
                matrix.setScale(s, s);
                matrix.postTranslate((vw - bw * s) / 2f, (vh - bh * s) / 2f);
            }
        }
        apply();
    }

    // MATRIX is set here each time, as a subclass may have set another scale type after
    // construction.
    private void apply() {
        super.setScaleType(ScaleType.MATRIX);
        setImageMatrix(matrix);
    }

    /**
     * One finger drags the image; two or more also scale it by the change in their spread, about
     * their focus. The reference is taken again whenever a pointer goes down or up, so the image
     * does not jump.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        // A lifting pointer is still in the event; leave it out.
        int skip = action == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
        int count = event.getPointerCount();
        float sumX = 0, sumY = 0;
        int n = 0;
        for (int i = 0; i < count; i++) {
            if (i != skip) {
                sumX += event.getX(i);
                sumY += event.getY(i);
                n++;
            }
        }
        if (n == 0) {
            return true;
        }
        float fx = sumX / n, fy = sumY / n;
        float spread = 0;
        if (n > 1) {
            for (int i = 0; i < count; i++) {
                if (i != skip) {
                    spread += (float) Math.hypot(event.getX(i) - fx, event.getY(i) - fy);
                }
            }
            // Spread is the mean distance to the focus; for example, two fingers 200 px apart have
            // a spread of 100, and moving them to 300 apart scales by 1.5.
            spread /= n;
        }
        if (action == MotionEvent.ACTION_MOVE) {
            // A zero spread, as with one pointer, skips the scale and avoids dividing by zero.
            if (n > 1 && lastSpread > 0 && spread > 0) {
                float f = spread / lastSpread;
                // The image is scaled about the previous focus and then shifted by the focus
                // movement, so the content under the fingers follows them.
                matrix.postScale(f, f, lastX, lastY);
            }
            // With one finger, this shift is the whole drag: the image moves by the finger's
            // change since the last event.
            matrix.postTranslate(fx - lastX, fy - lastY);
            apply();
        }
        lastX = fx;
        lastY = fy;
        lastSpread = spread;
        // Returning true keeps the rest of the gesture coming after ACTION_DOWN.
        return true;
    }
}
