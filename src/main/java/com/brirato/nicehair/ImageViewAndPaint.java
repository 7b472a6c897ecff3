/*
 * A zoomable image view that also lets the user paint a mask over the image. While passThrough is
 * false, a finger stroke is built as a path in view coordinates and shown with strokePaint. On
 * lift the stroke is mapped through the inverse image matrix and drawn into editBitmap, a
 * transparent layer the size of the image. onDraw draws the image, then editBitmap through the
 * image matrix, then any stroke in progress, and initPaints switches between painting and erasing
 * the mask.
 */
package com.brirato.nicehair;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.brirato.vyslib.imagezoom.ImageView_ZoomPan;
import com.brirato.vyslib.PlatformUtils;

public class ImageViewAndPaint extends ImageView_ZoomPan {

    private int bitmapWidth;
    private int bitmapHeight;
    private Paint bitmapPaint;
    /**
     * Mask layer in image pixel coordinates, kept across setImage calls while the size stays the
     * same; editCanvas draws into it.
     */
    Bitmap editBitmap;
    Canvas editCanvas;

    private float brushSize;
    private Paint strokePaint;
    private Paint maskPaint;
    private Paint fillPaint;

    private Path strokePath;
    private float lastX, lastY;

    /**
     * imageMatrix maps image pixels to view pixels and inverseMatrix maps back; scale is its
     * horizontal scale factor. All three are refreshed together by updateMatrices.
     */
    private Matrix imageMatrix = null;
    private Matrix inverseMatrix = null;
    private float scale;

    /**
     * When true, touches go to the zoom and pan handling instead of painting.
     */
    public boolean passThrough = false;
    boolean drawing = false;

    private Paint overlayPaint;

    public ImageViewAndPaint(Context context) {
        super(context);
        init();
    }

    public ImageViewAndPaint(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        strokePath = new Path();
        bitmapPaint = new Paint(Paint.DITHER_FLAG);
        initPaints(true);
        setScaleType(ImageView.ScaleType.FIT_CENTER);
        brushSize = 75;
    }

    /**
     * Returns 0 on success and -1 for a null bitmap, which is still passed to the superclass
     * first.
     */
    public final int setImage(Bitmap bm) {
        super.setImageBitmap(bm);

        int toRet = 0;
        if (bm == null) {
            // Error
            toRet = -1;
        } else {
            bitmapWidth = bm.getWidth();
            bitmapHeight = bm.getHeight();

            // A same-size layer is kept, so strokes survive a new render of the same image. A size
            // change discards it and starts a fresh, fully transparent one.
            if (editBitmap != null) {
                int bmW = editBitmap.getWidth();
                int bmH = editBitmap.getHeight();
                if (bmW != bitmapWidth || bmH != bitmapHeight) {
                    editBitmap.recycle();
                    editBitmap = null;
                }
            }

            if (editBitmap == null) {
                editBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
                editBitmap.eraseColor(Color.argb(0,0,0,0));

                editCanvas = new Canvas(editBitmap);
                editCanvas.drawColor(Color.argb(0, 0, 0, 0));
            }
            invalidate();
        }
        return toRet;
    }

    /**
     * Updates the paints that already exist. initPaints also reads brushSize, so paints made later
     * keep it. The mask paint width is replaced on each finger lift by brushSize / scale.
     */
    public void setBrushSize(int size) {
        brushSize = size;
        if (strokePaint != null) {
            strokePaint.setStrokeWidth(brushSize);
        }
        if (maskPaint != null) {
            maskPaint.setStrokeWidth(brushSize);
        }
    }

    /**
     * With erasing, strokes are opaque white and the mask paint uses CLEAR, so they remove
     * pixels from the edit layer. Otherwise strokes are red at alpha 0x99 (153 of 255, about 60%)
     * and written with SRC, replacing pixels rather than blending.
     */
    public final void initPaints(boolean erasing) {
        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setDither(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeWidth(brushSize);

        if (erasing) {
            strokePaint.setColor(0xffffffff);
        } else {
            strokePaint.setColor(0x99ff0000);
        }

        maskPaint = new Paint();
        maskPaint.setAntiAlias(true);
        maskPaint.setDither(true);
        maskPaint.setStyle(Paint.Style.STROKE);
        maskPaint.setStrokeJoin(Paint.Join.ROUND);
        maskPaint.setStrokeCap(Paint.Cap.ROUND);
        maskPaint.setStrokeWidth(brushSize);
        if (erasing) {
            maskPaint.setColor(0xffffffff);
            maskPaint.setXfermode(new PorterDuffXfermode(android.graphics.PorterDuff.Mode.CLEAR));
        } else {
            maskPaint.setColor(0x99ff0000);
            maskPaint.setXfermode(new PorterDuffXfermode(android.graphics.PorterDuff.Mode.SRC));
        }

        fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL);
        if (erasing) {
            fillPaint.setColor(0xffffffff);
        } else {
            fillPaint.setColor(0x99ff0000);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean toRet = true;
        if (passThrough) {
            toRet = super.onTouchEvent(event);
        } else {
            float touchX;
            float touchY;

            touchX = event.getX();
            touchY = event.getY();
            boolean invalidate = false;
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Matrices are refreshed at each stroke start, since zoom or pan may have
                    // changed since the last one.
                    updateMatrices();
                    drawing = true;
                    strokePath.reset();
                    strokePath.moveTo(touchX, touchY);
                    lastX = touchX;
                    lastY = touchY;
                    invalidate();
                    break;
                case MotionEvent.ACTION_MOVE:
                    final float dx = Math.abs(touchX - lastX);
                    final float dy = Math.abs(touchY - lastY);
                    // Moves under 4 view pixels on both axes are ignored. An accepted move appends
                    // the previous point, and the new one is added by the next accepted move or
                    // the lift. For example, down at (10,10) then a move to (12,11) is ignored; a
                    // move to (15,10) adds (10,10), and lifting adds (15,10).
                    if (dx >= 4 || dy >= 4) {
                        strokePath.lineTo(lastX, lastY);
                        lastX = touchX;
                        lastY = touchY;
                        invalidate = true;
                    }
                    if (invalidate) {
                        invalidate();
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    drawing = false;
                    strokePath.lineTo(lastX, lastY);

                    // Covers a lift with no matrices captured yet, so the mapping below has a
                    // matrix to use.
                    if (inverseMatrix == null) {
                        updateMatrices();
                    }
                    // Map the on-screen stroke into bitmap coordinates
                    Path imgPath = new Path();
                    imgPath.addPath(strokePath, inverseMatrix);

                    // brushSize is in view pixels; dividing by the zoom keeps the mask line as
                    // wide on screen as the stroke was. With brushSize 75 and scale 2.5 the mask
                    // stroke is 30 image pixels.
                    float maskStrokeWidth = brushSize / scale;
                    maskPaint.setStrokeWidth(maskStrokeWidth);

                    if (editCanvas != null) {
                        editCanvas.drawPath(imgPath, maskPaint);
                    }
                    // The on-screen stroke is cleared once committed, so from then on it shows
                    // only through editBitmap.
                    strokePath.reset();
                    invalidate();
                    break;
            }
        }
        return toRet;
    }

    private void updateMatrices() {
        imageMatrix = getImageMatrix();
        inverseMatrix = new Matrix();
        imageMatrix.invert(inverseMatrix);
        float[] matrixValues = new float[9];
        imageMatrix.getValues(matrixValues);
        // Only the X scale is read; it serves as the single zoom factor for the mask width.
        scale = matrixValues[Matrix.MSCALE_X];
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (overlayPaint == null) {
            overlayPaint = new Paint();
            overlayPaint.setStrokeWidth(PlatformUtils.dpToPx(3, getResources()));
            overlayPaint.setStyle(Paint.Style.STROKE);
            overlayPaint.setARGB(255, 255, 255, 255);
        }

        // Until a touch captures them, onDraw takes the matrices here; after that it uses the ones
        // last captured.
        if (imageMatrix == null) {
            updateMatrices();
        }

        if (editBitmap != null && imageMatrix != null) {
            canvas.drawBitmap(editBitmap, imageMatrix, bitmapPaint);
        }

        if (strokePath != null && strokePaint != null) {
            canvas.drawPath(strokePath, strokePaint);
        }
    }
}
