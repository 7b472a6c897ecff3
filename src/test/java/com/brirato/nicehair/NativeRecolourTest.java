/*
 * Robolectric tests that run the editor's native recolouring on a synthetic photo and mask, then
 * check pixels of the bitmap it shows. Before each test, writePhotoAndMask writes both files to
 * the cache directory and sends AsyncTask work to a paused executor. launch stores the editor
 * preferences, starts ActivityEditor on those files and calls render. Each later change (seek bar
 * release, checkbox, new palette) needs another render before the bitmap is read. Native failures
 * are read back as "NativeCall" hits on the app tracker, and ndk2 is also called directly with bad
 * input.
 */
package com.brirato.nicehair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.SeekBar;

import com.brirato.vyslib.imagezoom.ImageView_ZoomPan;
import com.brirato.vyslib.imagezoom.graphics.ZoomBitmapDrawable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The native library through the editor's renders: an 80x60 PNG photo, brown hair at x 20..59,
 * y 10..49 with a green patch at 36..39, 26..29, and a 40x30 mask of that rectangle (scaled x2).
 */
@RunWith(RobolectricTestRunner.class)
public class NativeRecolourTest {
    /**
     * Palette assets are read as 768 bytes by paletteColour, which takes them as 256 RGB triples.
     */
    static final String RED = "hairimages/bright/red01.jpg.pal", BLUE = "hairimages/bright/blue01.jpg.pal";
    static final int SKIN = Color.rgb(200, 170, 150), BROWN = Color.rgb(100, 70, 50), GREEN = Color.rgb(40, 200, 60);
    /**
     * Background tasks wait here until render calls runAll, so each test decides when a render
     * completes.
     */
    final PausedExecutorService executor = new PausedExecutorService();
    File photo, mask;

    @Before
    public void writePhotoAndMask() throws Exception {
        // This must run before any activity is built, or the editor's tasks would go to the
        // default executor.
        ShadowPausedAsyncTask.overrideExecutor(executor);
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        // Pixels are stored at y*80+x: (5,5) and (19,30) are skin, (30,20) is brown, and (37,27)
        // is in the green patch.
        int[] px = new int[80 * 60];
        for (int y = 0; y < 60; y++)
            for (int x = 0; x < 80; x++)
                px[y * 80 + x] = x < 20 || x >= 60 || y < 10 || y >= 50 ? SKIN
                        : x >= 36 && x < 40 && y >= 26 && y < 30 ? GREEN : BROWN;
        photo = new File(dir, "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // PNG is lossless, so the decoded photo has exactly SKIN, BROWN and GREEN, which the
            // equality checks rely on.
            Bitmap.createBitmap(px, 80, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The mask is half size: rows 5..24 and columns 10..29 doubled give y 10..49 and x 20..59,
        // the brown rectangle, with the green patch inside it.
        byte[] data = new byte[40 * 30];
        for (int y = 5; y < 25; y++)
            for (int x = 10; x < 30; x++)
                data[y * 40 + x] = (byte) 0xFF;
        mask = writeMask("mask.bin", 40, 30, data);
    }

    /**
     * Writes a header of width and height as big-endian ints, then the raw bytes; the byte count
     * is not checked against w*h, so short or empty masks can be made.
     */
    static File writeMask(String name, int w, int h, byte[] data) throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(f))) {
            out.writeInt(w);
            out.writeInt(h);
            out.write(data);
        }
        return f;
    }

    /** Starts the editor with these settings stored (edges 0, sat 1, lum 1, no detection) and renders. */
    ActivityController<ActivityEditor> launch(String maskPath, String pal) {
        // commit writes synchronously, so the editor reads these values when it is created; edges
        // 0 keeps the mask border hard in the baseline.
        RuntimeEnvironment.getApplication().getSharedPreferences("nhprefs14", 0).edit().putString("optpalettefile", pal)
                .putFloat("optedges", 0f).putFloat("optsat", 1f).putFloat("optlum", 1f).commit();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityEditor.class)
                .putExtra("iin_imfile", photo.getPath()).putExtra("iin_maskfile", maskPath);
        // setup takes the activity through create, start and resume; its render is only queued
        // until render() runs.
        ActivityController<ActivityEditor> c = Robolectric.buildActivity(ActivityEditor.class, intent).setup();
        render();
        return c;
    }

    void render() {
        // The executor goes first, because a finished task posts its result to the main looper,
        // which idle then delivers.
        executor.runAll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Bitmap shown(ActivityEditor e) {
        // Assumes the editor image holds a ZoomBitmapDrawable; any other drawable makes the cast
        // throw.
        return ((ZoomBitmapDrawable) ((ImageView_ZoomPan) e.findViewById(R.id.editor_image)).getDrawable()).getBitmap();
    }

    static void release(ActivityEditor e, int seekBarId, int progress) {
        SeekBar bar = e.findViewById(seekBarId);
        bar.setProgress(progress);
        // setProgress alone does not call onStopTrackingTouch, so the call that a user letting go
        // of the bar makes is made here.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }

    static float hueDistance(int a, int b) {
        float[] ha = new float[3], hb = new float[3];
        Color.colorToHSV(a, ha);
        Color.colorToHSV(b, hb);
        // The difference wraps around the hue circle: 350 and 10 give d = 340, and min(340, 20) is
        // 20.
        float d = Math.abs(ha[0] - hb[0]);
        return Math.min(d, 360 - d);
    }

    /** The palette's colour for middle brightness. */
    static int paletteColour(ActivityEditor e, String pal) throws Exception {
        byte[] b = new byte[768];
        try (InputStream in = e.getAssets().open(pal)) {
            // The whole palette must come from one read; a short read fails the test.
            assertEquals(768, in.read(b));
        }
        // Offset 384 is 128 * 3, the triple at index 128, the middle of the 0..255 range.
        return Color.rgb(b[384] & 0xFF, b[385] & 0xFF, b[386] & 0xFF);
    }

    static List<String> nativeErrors(ActivityEditor e) {
        List<String> labels = new ArrayList<>();
        // Labels of NativeCall hits take the form "ndk2:-10", naming the native call and its code.
        for (Map<String, String> hit : ((NiceHairApp) e.getApplication()).getTracker(TrackerType.APP_TRACKER).getHits())
            if ("NativeCall".equals(hit.get("&ea")))
                labels.add(hit.get("&el"));
        return labels;
    }

    @Test
    public void hairTakesThePaletteHueWithinTheScaledMaskOnly() throws Exception {
        ActivityEditor e = launch(mask.getPath(), RED).get();
        Bitmap out = shown(e);
        // These points lie just outside the rectangle (x 19 and 60, y 9 and 50) or in the corner,
        // so the scaled mask must not reach them.
        for (int[] p : new int[][] {{5, 5}, {19, 30}, {60, 30}, {40, 9}, {40, 50}})
            assertEquals(SKIN, out.getPixel(p[0], p[1]));
        int red = paletteColour(e, RED);
        // These points lie on the inner edges (x 20 and 59, y 10 and 49), so the doubled mask must
        // cover the rectangle exactly.
        for (int[] p : new int[][] {{20, 30}, {59, 30}, {40, 10}, {40, 49}, {30, 20}}) {
            assertNotEquals(BROWN, out.getPixel(p[0], p[1]));
            assertTrue(hueDistance(red, out.getPixel(p[0], p[1])) < 15);
        }
        assertTrue(nativeErrors(e).isEmpty());
    }

    @Test
    public void anotherPaletteGivesAnotherColourOnTheKeptPhotoAndMask() throws Exception {
        ActivityController<ActivityEditor> c = launch(mask.getPath(), RED);
        ActivityEditor e = c.get();
        int before = shown(e).getPixel(30, 20);
        // The colour button starts the palette picker, and its result is answered with BLUE as the
        // chosen file.
        e.ButtonColorOnClick(null);
        shadowOf(e).receiveResult(shadowOf(e).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("pal_file", BLUE));
        // The pause and resume come before render, as they would when the activity comes back from
        // the picker.
        c.pause().resume();
        render();
        int after = shown(e).getPixel(30, 20);
        assertTrue(hueDistance(paletteColour(e, BLUE), after) < 15);
        // Red and blue palettes differ by more than 90 degrees of hue, so the pixel really changed
        // colour.
        assertTrue(hueDistance(before, after) > 90);
        assertEquals(SKIN, shown(e).getPixel(19, 30));
    }

    @Test
    public void saturationZeroGivesGreyHair() {
        ActivityEditor e = launch(mask.getPath(), RED).get();
        release(e, R.id.seekBarSaturation, 0);
        render();
        Bitmap out = shown(e);
        int c = out.getPixel(30, 20);
        // With saturation 0 the channels may differ by at most 1, which allows for rounding.
        assertEquals(Color.red(c), Color.green(c), 1);
        assertEquals(Color.green(c), Color.blue(c), 1);
        assertNotEquals(BROWN, c);
        assertEquals(SKIN, out.getPixel(5, 5));
    }

    @Test
    public void edgesSoftenThePixelBesideTheMaskBorderOnlyWhenRaised() {
        ActivityEditor e = launch(mask.getPath(), RED).get();
        assertEquals(SKIN, shown(e).getPixel(19, 30));
        int inside = shown(e).getPixel(30, 30);
        release(e, R.id.seekBarEdges, 100);
        render();
        // At edges 100 the skin pixel beside the mask border is blended, while the far skin pixel
        // and an interior hair pixel keep their values.
        assertNotEquals(SKIN, shown(e).getPixel(19, 30));
        assertEquals(SKIN, shown(e).getPixel(5, 5));
        assertEquals(inside, shown(e).getPixel(30, 30));
    }

    @Test
    public void detectionLeavesAMaskedPixelOfAFarColourUnchanged() {
        ActivityEditor e = launch(mask.getPath(), RED).get();
        // Without detection, the green patch inside the mask is recoloured like the hair.
        assertNotEquals(GREEN, shown(e).getPixel(37, 27));
        int hair = shown(e).getPixel(30, 20);
        CheckBox box = e.findViewById(R.id.checkbox_usedetection);
        box.performClick();
        render();
        // With detection, the green patch is kept exactly, while the brown hair pixel keeps its
        // colour.
        assertEquals(GREEN, shown(e).getPixel(37, 27));
        assertEquals(hair, shown(e).getPixel(30, 20));
    }

    @Test
    public void missingMaskAndPaletteAndBadMaskDataGiveDistinctCodes() throws Exception {
        // A mask file that does not exist and a palette asset that does not exist each log a code:
        // -10 from ndk2 and -20 from ndk3.
        ActivityEditor e = launch(new File(photo.getParent(), "none.bin").getPath(), "hairimages/none.pal").get();
        List<String> errors = nativeErrors(e);
        assertTrue(errors.toString(), errors.contains("ndk2:-10"));
        assertTrue(errors.toString(), errors.contains("ndk3:-20"));

        Bitmap human = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
        // Width 0 gives -11; 100 bytes where 40x30 needs 1200 gives -12; a null bitmap gives -1.
        assertEquals(-11, ActivityEditor.ndk2(human, writeMask("zero.bin", 0, 30, new byte[0]).getPath()));
        assertEquals(-12, ActivityEditor.ndk2(human, writeMask("short.bin", 40, 30, new byte[100]).getPath()));
        assertEquals(-1, ActivityEditor.ndk2(null, mask.getPath()));
    }
}
