/*
 * Decodes images from files, assets and resources into bitmaps that fit requested limits. Each
 * loader first runs a bounds-only decode to learn the dimensions, derives a sample size, then
 * decodes for real. The file path runs loadScaledBitmap, then getImageSize (which swaps sides for
 * 90/270 EXIF rotation), then loadBitmap. loadBitmap retries at half size past 2047 pixels,
 * rotates, converts config and, when asked, makes the result mutable through copyThroughFile.
 * checkImage runs the same size probe plus a tiny trial decode and returns a numeric code instead
 * of a bitmap.
 */
package com.brirato.vyslib;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.ExifInterface;
import android.os.Build;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

/*
Bitmap loading and resizing methods
 */
public final class BitmapLoader {

    // Calculate a downwards scaling factor from the shorter side and its requested size
    // Returns 1 if the image already fits within nDesiredW x nDesiredH
    private static int calcSampleSize(int nOriginalWidth, int nOriginalHeight, int nDesiredW, int nDesiredH) {
        // Worked example: a 4000x3000 photo asked to fit 1000x1000 is landscape, so the shorter
        // height gives round(3000/1000)=3. A 2000x3000 portrait asked to fit 500x500 gives
        // round(2000/500)=4. The factor brings the shorter side near its target, so the longer
        // side can still exceed its limit.
        int inSampleSize = 1;
        if (nOriginalHeight > nDesiredH || nOriginalWidth > nDesiredW) {
            if (nOriginalWidth > nOriginalHeight) {
                // Rounding can reach 0: a 1100x300 image against 1000x1000 gives
                // round(300/1000)=0, which the clamp below turns into 1.
                inSampleSize = Math.round((float) nOriginalHeight / (float) nDesiredH);
            } else {
                inSampleSize = Math.round((float) nOriginalWidth / (float) nDesiredW);
            }
        }
        // Ensure result is valid
        if (inSampleSize <= 0)
            inSampleSize = 1;
        return inSampleSize;
    }

    // Get size of stored bitmap
    private static Point getImageSize(String sFileName) {
        try {
            // Returns EXIF-corrected display dimensions; any exception yields null, which both
            // callers treat as an unreadable image.
            Point ret = new Point(0, 0);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // The bounds-only decode fills outWidth/outHeight without allocating pixels; a file
            // the decoder cannot read leaves them non-positive, which checkImage and
            // loadScaledBitmap reject.
            BitmapFactory.decodeFile(sFileName, options);
            // Account for exif rotation
            int exRot = getExifRotation(sFileName);
            // Eg. 3x2 image, 90deg rotation, then height is 3 (better be square pixels or you have problem elsewhere!)
            if(exRot==90 || exRot==270) {
                ret.x = options.outHeight;
                ret.y = options.outWidth;
            }
            else {
                ret.x = options.outWidth;
                ret.y = options.outHeight;
            }
            return ret;
        } catch(Exception e) {
            return null;
        }
    }

    /*
    * Doesn't apply Exif rotation
     */
    // Load bitmap directly from assets, scale
    public static Bitmap loadAssetBitmap(Context context, String sFileName, int nMaxWidth, int nMaxHeight, Bitmap.Config theConfig) {
        // The asset stream is read twice, once for bounds and once for pixels; a failed open
        // returns null before any decode.
        InputStream is = null;
        try {
            is = context.getAssets().open(sFileName);
        } catch (IOException e) {
            return null;
        }

        Bitmap ret = null;

        // Determine appropriate scaling
        final BitmapFactory.Options options1 = new BitmapFactory.Options();
        options1.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(is, null, options1);
        int nBMPWidth = options1.outWidth;
        int nBMPHeight = options1.outHeight;
        options1.inSampleSize = BitmapLoader.calcSampleSize(nBMPWidth, nBMPHeight, nMaxWidth, nMaxHeight);

        // Actually load the bitmap
        options1.inJustDecodeBounds = false;
        options1.inPreferredConfig = theConfig;
        try {
            // Rewinds to the start because the bounds pass consumed the stream; if reset throws,
            // ret stays null and the stream is still closed in finally.
            is.reset();
            ret = BitmapFactory.decodeStream(is, null, options1);
        } catch (IOException e) {
        } finally {
            try { is.close(); } catch (IOException e) { }
        }
        return ret;
    }

    // Load bitmap from resource, scale
    public static Bitmap loadResourceBitmap(Resources res, int resId, int nMaxWidth, int nMaxHeight, Bitmap.Config theConfig) {
        Bitmap ret = null;

        // Determine appropriate scaling
        final BitmapFactory.Options options1 = new BitmapFactory.Options();
        options1.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options1);
        int nBMPWidth = options1.outWidth;
        int nBMPHeight = options1.outHeight;
        options1.inSampleSize = BitmapLoader.calcSampleSize(nBMPWidth, nBMPHeight, nMaxWidth, nMaxHeight);

        // Actually load the bitmap
        options1.inJustDecodeBounds = false;
        // Density scaling is off for the real decode, so the output size depends only on
        // inSampleSize and not on the resource's density bucket.
        options1.inScaled = false;
        options1.inPreferredConfig = theConfig;
        ret = BitmapFactory.decodeResource(res, resId, options1);

        return ret;
    }

    // Check image is valid
    public static int checkImage(String sFileName) {
        // No file specified
        if(sFileName==null || sFileName.length()<=0)
            return 4000;
        // File doesn't exist
        File chkfile = new File(sFileName);
        if(!chkfile.exists())
            return 4001;
        // Cannot determine image properties
        Point imageSize = BitmapLoader.getImageSize(sFileName);
        if(imageSize==null)
            return 4004;
        // Size too small
        if(imageSize.x<=0 || imageSize.y<=0)
            return 4005;
        // Try to load very small version, fail if this fails
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // A sample size of 256 makes the decoder read the image data while allocating only a
            // tiny bitmap, so unreadable data is caught cheaply: a null result gives 4003 and a
            // thrown exception 4002.
            options.inSampleSize = 256;
            options.inJustDecodeBounds = false;
            Bitmap chkbmp = BitmapFactory.decodeFile(sFileName, options);
            if(chkbmp==null || chkbmp.getWidth()<=0 || chkbmp.getHeight()<=0) {
                return 4003;
            }
        }
        // Decoding threw
        catch (Exception e) {
            return 4002;
        }
        // 1000 means every check passed; the 4000-range codes above name the first check that
        // failed, in the order they run.
        return 1000;
    }

    // Load bitmap from storage, scale
    public static BitmapResult loadScaledBitmap(String sFileName, int nMaxPixelsCPU, int nMaxMemoryBytes, Boolean bMutable, Bitmap.Config theConfig) {
        // Zero or negative limits mean no limit: they become Integer.MAX_VALUE, so only the
        // 2047-pixel side cap can drive scaling.
        if(nMaxMemoryBytes<=0)
            nMaxMemoryBytes = Integer.MAX_VALUE;
        if(nMaxPixelsCPU<=0)
            nMaxPixelsCPU = Integer.MAX_VALUE;
        // Determine necessary downscaling to prevent OOM exceptions
        int nBMPWidth = 0;
        int nBMPHeight = 0;
        int nScaleYieldCPU = 1;
        Point imageSize = BitmapLoader.getImageSize(sFileName);
        if(imageSize!=null && imageSize.x>0 && imageSize.y>0) {
            nBMPWidth = imageSize.x;
            nBMPHeight = imageSize.y;
            // Pre-resize for when is way to big to load.
            if (nBMPWidth > 0 && nBMPHeight > 0 && nMaxPixelsCPU > 0 && nMaxMemoryBytes > 0) {
                // Bytes per pixel for the memory estimate: 2 for RGB_565 and 4 for every other
                // config.
                int nColorBytes = 4;
                if (theConfig == Bitmap.Config.RGB_565)
                    nColorBytes = 2;
                if (theConfig == Bitmap.Config.ARGB_8888)
                    nColorBytes = 4;
                float fDestWidth = (float) nBMPWidth;
                float fDestHeight = (float) nBMPHeight;
                float fDestPixels = fDestWidth * fDestHeight;
                float fMaxWidth = (float) 2047; // OpenGL maximum, else problems
                float fMaxHeight = (float) 2047; // OpenGL maximum, else problems
                float fDestCPUMemory = (float) (nColorBytes * fDestPixels);
                // Worked example: a 4000x3000 ARGB_8888 image with nMaxMemoryBytes 8,000,000 and
                // no pixel limit halves first because 4000 > 2047 (to 2000x1500, 12 MB), then
                // because 12 MB > 8 MB (to 1000x750, 3 MB). The loop ends with nScaleYieldCPU = 4.
                while (fDestPixels > (float) nMaxPixelsCPU || fDestCPUMemory > (float) nMaxMemoryBytes || fDestWidth>fMaxWidth || fDestHeight>fMaxHeight) {
                    fDestWidth = fDestWidth / 2.0f;
                    fDestHeight = fDestHeight / 2.0f;
                    fDestPixels = fDestWidth * fDestHeight;
                    fDestCPUMemory = (float) (nColorBytes * fDestPixels);
                    nScaleYieldCPU = nScaleYieldCPU * 2;
                }
            }
        }
        else {
            // Image size could not be determined
            BitmapResult ret = new BitmapResult();
            ret.bitmap = null;
            ret.status = 1001;
            return ret;
        }

        int nDownscale = nScaleYieldCPU;
        if(nDownscale<=0)
            nDownscale = 1;
        // loadBitmap may double this factor once more if the decoded result still has a side over
        // 2047 pixels.
        return BitmapLoader.loadBitmap(sFileName, nDownscale, bMutable, theConfig);
    }

    // Load bitmap from storage, scale
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private static BitmapResult loadBitmap(String sFileName, int nDownscale, Boolean bMutable, Bitmap.Config theConfig) {
        // Status starts at 1000 and each later stage runs only while it is still 1000, so the
        // first failing stage sets the result: 1002 first decode null, 1004 retry null, 1005
        // rotation null, 1003 config copy, 1008 mutable copy, 1007 any exception.
        BitmapResult ret = new BitmapResult();
        ret.bitmap = null;
        ret.status = 1000;
        int nDownscaleFactor = nDownscale;
        if(nDownscaleFactor<=0)
            nDownscaleFactor = 1;
        try {
            boolean bLoaded = false;

            // First try and load
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = theConfig;
            options.inSampleSize = nDownscaleFactor;
            options.inJustDecodeBounds = false;
            // inMutable exists only from Honeycomb on; older systems take the decoder's default
            // and rely on the copy step at the end for mutability.
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)
                options.inMutable = bMutable;
            Bitmap bmp = BitmapFactory.decodeFile(sFileName, options);
            if(bmp==null) {
                ret.bitmap = null;
                ret.status = 1002;
            }
            if(ret.status==1000) {
                // Second attempt after OpenGL resize if too large
                if (bmp.getWidth() > 2047 || bmp.getHeight() > 2047) {
                    // The oversized bitmap is recycled and a collection hinted before the retry at
                    // twice the sample size, so the two decodes are not held at once.
                    bmp.recycle();
                    System.gc();
                    options.inSampleSize = nDownscaleFactor * 2;
                    bmp = BitmapFactory.decodeFile(sFileName, options);
                    if(bmp==null) {
                        ret.bitmap = null;
                        ret.status = 1004;
                    }
                }
            }

            // Apply exif rotation if any required
            if(ret.status==1000) {
                // Rotation is read from EXIF here because the decode itself does not apply it;
                // zero skips the matrix copy.
                int nExifRotation = getExifRotation(sFileName);
                if(nExifRotation>0) {
                    if(bmp==null) {
                        ret.bitmap = null;
                    }
                    else
                    {
                        if(nExifRotation>0) {
                            Matrix m = new Matrix();
                            if(bmp.getConfig()==Bitmap.Config.ARGB_8888 && Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB_MR1)
                                bmp.setHasAlpha(true);
                            m.postRotate(nExifRotation);
                            // The filtered rotated copy can be the same object as the source,
                            // which is why the recycle below is guarded by an identity check.
                            Bitmap outBMP = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
                            // Destroy original bitmap if new one created
                            if(outBMP != bmp) {
                                bmp.recycle();
                                bmp = outBMP;
                            }
                        }
                    }
                    if(bmp==null) {
                        ret.bitmap = null;
                        ret.status = 1005;
                    }
                }
            }

            // Third attempt after internal config conversion
            if(ret.status==1000) {
                // If the decoder did not honour inPreferredConfig, copy converts the pixels; if
                // copy returns null the unconverted bitmap is kept and status stays 1000.
                bLoaded = false;
                if(bmp!=null) {
                    if(bmp.getConfig() == theConfig)
                        bLoaded = true;
                }
                // Requested Bitmap Config was not achievable
                if(bLoaded==false) {
                    Bitmap bmp2 = bmp;
                    Bitmap bmp3 = null;
                    if(bmp2==null) {
                        bmp2=null;
                    }
                    else {
                        bmp3 = bmp2.copy(theConfig, bMutable);
                        if(bmp3!=null) {
                            bmp2.recycle();
                            bmp2 = bmp3;
                        }
                    }
                    if(bmp2==null) {
                        ret.bitmap = null;
                        ret.status = 1003;
                    }
                    else {
                        bmp = bmp2;
                    }
                }
            }

            // Return final bmp. Mutable if requested
            if(ret.status==1000) {
                // copyThroughFile recycles bmp, so bmp must not be used after this call; only its
                // returned bitmap is handed back.
                if (bMutable == true && !bmp.isMutable()) {
                    Bitmap bmpNew = BitmapLoader.copyThroughFile(bmp);
                    if (bmpNew == null) {
                        ret.bitmap = null;
                        ret.status = 1008;
                    } else {
                        ret.bitmap = bmpNew;
                        ret.status = 1000;
                    }
                }
                else {
                    ret.bitmap = bmp;
                    ret.status = 1000;
                }
            }
        }
        // Loading failed
        catch (Exception e) {
            // Any exception from decoding, rotation or copying discards the bitmap and reports
            // 1007.
            ret.bitmap = null;
            ret.status = 1007;
        }
        return ret;
    }

    // Get Exif rotation if any
    // 0, 90, 180, 270
    private static int getExifRotation(String path) {
        int ret = 0;
        if(path!=null) {
            try {
                ExifInterface exif = new ExifInterface(path);
                // Orientation defaults to 1 (normal) when the tag is missing, giving 0. Codes 6
                // and 5 map to 90, 3 and 4 to 180, 8 and 7 to 270; the mirrored codes share their
                // rotation here and no flip is returned.
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
                if (orientation == 6) {
                    ret = 90;
                }
                if (orientation == 5) {
                    ret = 90;
                }
                if (orientation == 3) {
                    ret = 180;
                }
                if (orientation == 4) {
                    ret = 180;
                }
                if (orientation == 8) {
                    ret = 270;
                }
                if (orientation == 7) {
                    ret = 270;
                }
            } catch (IOException e) {
            }
        }
        return ret;
    }

    // Copy through a file to get mutable bitmaps
    private static Bitmap copyThroughFile(Bitmap bmpIN) {
        Bitmap bmpOUT = null;
        Bitmap.Config bmpconfig = bmpIN.getConfig();
        File inputFile = null;
        RandomAccessFile memoryFile = null;
        try {
            // Pixels pass through a memory-mapped file so the source can be recycled before the
            // mutable bitmap is allocated. Only one bitmap is on the heap at a time. The file is a
            // new one in the app's own temporary folder.
            inputFile = File.createTempFile("vatemp", ".tmp");
            memoryFile = new RandomAccessFile( inputFile, "rw" );
            FileChannel channel = null;
            MappedByteBuffer buff = null;
            int nBMPWidth = bmpIN.getWidth();
            int nBMPHeight = bmpIN.getHeight();
            channel = memoryFile.getChannel();
            // The mapping is sized rowBytes times height, the byte count copyPixelsToBuffer writes
            // for the whole bitmap.
            buff = channel.map( FileChannel.MapMode.READ_WRITE, 0, bmpIN.getRowBytes()*nBMPHeight );
            bmpIN.copyPixelsToBuffer(buff);
            bmpIN.recycle();
            System.gc();
            bmpOUT = Bitmap.createBitmap(nBMPWidth, nBMPHeight, bmpconfig);
            ((Buffer) buff).position(0);
            // copyPixelsToBuffer left the position at the end, so it is rewound above before the
            // pixels are read back into the new bitmap.
            bmpOUT.copyPixelsFromBuffer(buff);
            channel.close();
            memoryFile.close();
            inputFile.delete();
        } catch( Exception e1 ) {
            // Fall back to a plain mutable copy, of the new bitmap if it was already created
            if(bmpOUT != null)
                bmpIN = bmpOUT;
            // The fallback copies from the new bitmap when one already exists, because the source
            // has been recycled by then; a failed copy returns null, which loadBitmap reports as
            // 1008.
            try   { bmpOUT = bmpIN.copy(bmpconfig,true); }
            catch( Exception e ) { bmpOUT = null; }
        } finally {
            // Closing the file closes its channel too
            try { if (memoryFile != null) memoryFile.close(); } catch (IOException e) { }
            // Runs on success and failure alike, so the temporary file is removed either way.
            if (inputFile != null) inputFile.delete();
        }
        return bmpOUT;
    }
}
