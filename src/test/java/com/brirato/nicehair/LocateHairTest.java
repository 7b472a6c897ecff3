/*
 * Robolectric tests of the hair-locating screen. start writes a 200 by 100 PNG into the app's
 * files dir and opens the activity with that path and a mask path, and open also waits for the
 * activity's load task. Strokes are given in photo coordinates and mapped through fitted into view
 * coordinates, then sent as a down, ten moves and an up. next presses the fourth button of the
 * tool row and waits for the save task, after which readMask parses the written file so marked can
 * test single photo pixels.
 */
package com.brirato.nicehair;

import static android.os.Looper.getMainLooper;
import static android.view.MotionEvent.*;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.*;
import android.support.v7.widget.Toolbar;
import android.widget.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.*;
import java.time.Duration;

/** Locate hair: load the photo, paint and erase a mask, zoom, save it and open the editor. */
@RunWith(RobolectricTestRunner.class)
public class LocateHairTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final File photo = new File(ctx.getFilesDir(), "photo.png");
    /**
     * Not final, because one test points it into a missing directory to make the save fail.
     */
    private File mask = new File(ctx.getFilesDir(), "mask.bin");
    private ActivityLocateHair act;
    private ImageViewAndPaint canvas;

    private void start() throws Exception {
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A freshly created bitmap is all zero, and its content is never checked; only its 200
            // by 100 size matters.
            Bitmap.createBitmap(200, 100, Bitmap.Config.RGB_565).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent i = new Intent(ctx, ActivityLocateHair.class)
                .putExtra("IMFILENAME", photo.getPath()).putExtra("MASKFILENAME", mask.getPath());
        act = Robolectric.buildActivity(ActivityLocateHair.class, i).setup().get();
        canvas = act.findViewById(R.id.canvas);
    }

    private void open() throws Exception {
        start();
        // The load task may already be done and null after setup, and idle then runs its
        // main-thread completion.
        if (act.loadTask != null) act.loadTask.get(10, SECONDS);
        shadowOf(getMainLooper()).idle();
    }

    // The view point where the photo's (px, py) is shown when fitted to the canvas.
    private float[] fitted(float px, float py) {
        // Fit-centre scale takes the smaller ratio and centres the image on the other axis: on a
        // 320 by 400 canvas s = 1.6, the image spans 320 by 160 and sits 120 down, so photo (100,
        // 50) maps to (160, 200).
        float s = Math.min(canvas.getWidth() / 200f, canvas.getHeight() / 100f);
        return new float[] {(canvas.getWidth() - 200 * s) / 2 + px * s, (canvas.getHeight() - 100 * s) / 2 + py * s};
    }

    // One event with a pointer at each (x, y) pair given.
    private void touch(View v, int action, float... xy) {
        // Pointer ids run 0 to n-1 in argument order; for a second finger's down or up the caller
        // ORs its index into the action.
        int n = xy.length / 2;
        PointerProperties[] props = new PointerProperties[n];
        PointerCoords[] coords = new PointerCoords[n];
        for (int k = 0; k < n; k++) {
            (props[k] = new PointerProperties()).id = k;
            (coords[k] = new PointerCoords()).x = xy[2 * k];
            coords[k].y = xy[2 * k + 1];
        }
        // Pressure and size are 1 and the other fields zero, with downTime and eventTime 0 on
        // every event.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    private void paint(float x0, float y0, float x1, float y1) {
        stroke(fitted(x0, y0), fitted(x1, y1));
    }

    private void stroke(float[] a, float[] b) {
        touch(canvas, ACTION_DOWN, a);
        // Ten equal steps make even a long stroke arrive as a chain of moves that ends exactly at
        // b.
        for (int k = 1; k <= 10; k++)
            touch(canvas, ACTION_MOVE, a[0] + (b[0] - a[0]) * k / 10, a[1] + (b[1] - a[1]) * k / 10);
        touch(canvas, ACTION_UP, b);
    }

    private View tool(int imageId) {
        // Each tool's icon sits inside a clickable parent, which is the view that gets clicked.
        return (View) act.findViewById(imageId).getParent();
    }

    private SaveMaskTask clickNext() {
        ((ViewGroup) tool(R.id.imbtn_paintim).getParent()).getChildAt(3).performClick();
        return act.saveTask;
    }

    private void next() throws Exception {
        clickNext().get(10, SECONDS);
        shadowOf(getMainLooper()).idle();
    }

    private byte[] data;

    private void readMask() throws Exception {
        try (DataInputStream in = new DataInputStream(new FileInputStream(mask))) {
            // Width and height are big-endian ints; the trailing read of -1 requires the file to
            // end right after the pixel bytes.
            assertEquals(200, in.readInt());
            assertEquals(100, in.readInt()); // width, height, then a byte per pixel
            in.readFully(data = new byte[200 * 100]);
            assertEquals(-1, in.read());
        }
    }

    private boolean marked(int x, int y) {
        // Row-major index y*200+x, and a painted pixel is the byte 0xFF.
        return data[y * 200 + x] == (byte) 0xFF;
    }

    @Test
    public void loadsFittedPhotoPaintsAndNextOpensEditorShowingDialogsOnlyWhenSlow() throws Exception {
        PausedExecutorService pool = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(pool);
        start();
        // With the pool paused the load cannot finish, so at 600 ms the loading dialog must be up,
        // and the paint tool must already show as selected.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(600));
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        assertTool(R.id.imbtn_paintim, R.drawable.ic_btn_paint2, R.id.imbtn_painttxt, 0xFFFFFF00);
        pool.runAll();
        shadowOf(getMainLooper()).idle();
        assertFalse(loading.isShowing());
        // The canvas shows the photo at its own width of 200.
        assertEquals(200, ((BitmapDrawable) canvas.getDrawable()).getBitmap().getWidth());

        paint(40, 50, 160, 50);
        // clickNext does not wait, so the saving dialog can be seen while the pool still holds the
        // save.
        clickNext();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(600));
        Dialog saving = ShadowDialog.getLatestDialog();
        assertTrue(saving != loading && saving.isShowing());
        pool.runAll();
        shadowOf(getMainLooper()).idle();
        assertFalse(saving.isShowing());

        readMask();
        // The stroke along y = 50 from x 40 to 160 marks both ends, the middle and 10 pixels
        // below, but not 30 above or below nor the side margins.
        assertTrue(marked(40, 50) && marked(100, 50) && marked(160, 50) && marked(100, 60));
        assertFalse(marked(100, 20) || marked(100, 80) || marked(5, 50) || marked(195, 50));
        Intent editor = shadowOf(act).getNextStartedActivity();
        assertEquals(ActivityEditor.class.getName(), editor.getComponent().getClassName());
        // The editor gets the same two paths and iin_sampleim false, and the getter's default of
        // true makes a missing extra fail.
        assertEquals(photo.getPath() + mask.getPath() + false, editor.getStringExtra("iin_imfile")
                + editor.getStringExtra("iin_maskfile") + editor.getBooleanExtra("iin_sampleim", true));
    }

    @Test
    public void eraseClearsPartOfThePaintedStroke() throws Exception {
        open();
        paint(40, 50, 160, 50);
        tool(R.id.imbtn_eraseim).performClick();
        // Selecting erase swaps the icons and label colours of both tools.
        assertTool(R.id.imbtn_eraseim, R.drawable.ic_btn_eraser2, R.id.imbtn_erasetxt, 0xFFFFFF00);
        assertTool(R.id.imbtn_paintim, R.drawable.ic_btn_paint, R.id.imbtn_painttxt, 0xFFFFFFFF);
        // A vertical erase at x = 100 crosses the stroke and clears its middle and 5 pixels either
        // side, while points 50 away stay painted.
        paint(100, 5, 100, 95);
        next();
        readMask();
        assertTrue(marked(50, 50) && marked(150, 50));
        assertFalse(marked(100, 50) || marked(95, 45));
    }

    @Test
    public void strokeAfterPinchAndPanLandsUnderTheFinger() throws Exception {
        open();
        paint(20, 80, 40, 80);
        tool(R.id.imbtn_zoomim).performClick();
        assertTool(R.id.imbtn_zoomim, R.drawable.ic_action_zoom2, R.id.imbtn_zoomtxt, 0xFFFFFF00);
        // Zoom mode hides the brush size row without removing it from the layout.
        assertEquals(View.INVISIBLE, act.findViewById(R.id.layout_brushsize).getVisibility());
        // f is the view point over the photo centre (100, 50); the two fingers start 40 apart
        // around it and end 80 apart, a 2x pinch about f.
        float[] f = fitted(100, 50);
        float x = f[0], y = f[1];
        // Pointer index 1 shifted into the action marks the second finger's down and up.
        int second = 1 << ACTION_POINTER_INDEX_SHIFT;
        touch(canvas, ACTION_DOWN, x - 20, y);
        touch(canvas, ACTION_POINTER_DOWN | second, x - 20, y, x + 20, y);
        touch(canvas, ACTION_MOVE, x - 40, y, x + 40, y);
        touch(canvas, ACTION_POINTER_UP | second, x - 40, y, x + 40, y);
        touch(canvas, ACTION_UP, x - 40, y);
        // In zoom mode a one-finger drag from f to (x + 20, y + 10) pans by (20, 10) and paints
        // nothing.
        stroke(f, new float[] {x + 20, y + 10}); // a one-finger drag pans

        tool(R.id.imbtn_paintim).performClick();
        // Zoomed 2x about f, then moved by (20, 10).
        float[] a = fitted(60, 30), b = fitted(90, 30);
        // A photo point whose fitted view position is p now sits at 2p - f + (20, 10), scale 2
        // about f followed by the pan; painting photo (60, 30) to (90, 30) this way must mark
        // those photo pixels.
        stroke(new float[] {2 * a[0] - x + 20, 2 * a[1] - y + 10}, new float[] {2 * b[0] - x + 20, 2 * b[1] - y + 10});
        next();
        readMask();
        assertTrue(marked(30, 80) && marked(60, 30) && marked(75, 30) && marked(90, 30));
        // The earlier stroke at (30, 80) survives, while points 12 above or below, 15 past the
        // left end and at the zoom centre stay clear, so the stroke was not placed as if unzoomed.
        assertFalse(marked(75, 18) || marked(75, 42) || marked(45, 30) || marked(100, 50));
    }

    @Test
    public void brushSizeDragShowsPreviewAndReleaseSetsTheStrokeWidth() throws Exception {
        open();
        SeekBar seek = act.findViewById(R.id.seek_brushsize);
        ImageView preview = act.findViewById(R.id.imbrushsize);
        // Ten pixels into the track from the left padding, vertically centred, so the drag lands
        // near the low end.
        float x = seek.getPaddingLeft() + 10, y = seek.getHeight() / 2f;
        touch(seek, ACTION_DOWN, x, y);
        touch(seek, ACTION_MOVE, x + 1, y);
        assertTrue(seek.getProgress() < 20);
        // The preview width is (int)(20 + 0.8 * progress) dp times density, truncated twice:
        // progress 10 at density 1 gives 28 px.
        int px = (int) (act.getResources().getDisplayMetrics().density * (int) (20 + 0.8f * seek.getProgress()));
        assertEquals(View.VISIBLE, preview.getVisibility());
        assertEquals(px, ((BitmapDrawable) preview.getDrawable()).getBitmap().getWidth());
        touch(seek, ACTION_UP, x + 1, y);
        // Releasing the seek bar hides the preview.
        assertEquals(View.GONE, preview.getVisibility());

        paint(40, 50, 160, 50);
        next();
        readMask();
        int thick = 0;
        for (int j = 0; j < 100; j++) if (marked(100, j)) thick++;
        // One photo pixel spans s view pixels, so the column at x = 100 should be px / s thick
        // within 2: px 28 and s 1.6 give 17.5.
        assertEquals(px / (fitted(1, 0)[0] - fitted(0, 0)[0]), thick, 2);
    }

    @Test
    public void emptyMaskShowsTipsAndAnUnwritableOneAnErrorNeitherOpensEditor() throws Exception {
        // A mask path in a directory that does not exist, so writing the mask fails.
        mask = new File(ctx.getFilesDir(), "missing/mask.bin");
        open();
        // Next with nothing painted opens the tips dialog and raises no toast.
        next();
        assertTrue(tips().getDialog().isShowing());
        assertNull(ShadowToast.getTextOfLatestToast());
        paint(40, 50, 160, 50);
        next();
        // With paint present the save runs, fails on the missing directory, toasts error_savemask
        // and starts nothing.
        assertEquals(act.getString(R.string.error_savemask), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(act).getNextStartedActivity());
    }

    @Test
    public void helpWalksTheThreeHairTips() throws Exception {
        open();
        Menu menu = ((Toolbar) act.findViewById(R.id.toolbar)).getMenu();
        assertTrue(menu.findItem(R.id.action_help).isVisible());
        // The help action opens the tips fragment, whose positive button steps through the three
        // tips and closes the dialog after the last.
        menu.performIdentifierAction(R.id.action_help, 0);
        shadowOf(getMainLooper()).idle();
        AlertDialog d = (AlertDialog) tips().getDialog();
        int[] tip = {R.string.tip_hairselect_1, R.string.tip_hairselect_2, R.string.tip_hairselect_3};
        for (int k = 0; k < 3; k++) {
            ViewGroup content = (ViewGroup) ((ViewGroup) d.findViewById(android.R.id.custom)).getChildAt(0);
            TextView text = (TextView) content.getChildAt(k == 2 ? 0 : 1); // the third has its text first
            assertEquals(act.getString(tip[k]), text.getText().toString());
            d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        assertFalse(d.isShowing());
    }

    @Test
    public void upAsksFirstAndYesGoesUpToHome() throws Exception {
        open();
        Toolbar bar = act.findViewById(R.id.toolbar);
        View up = null;
        // The Up control is the toolbar's ImageButton child, and the loop keeps the last one
        // found.
        for (int c = 0; c < bar.getChildCount(); c++) if (bar.getChildAt(c) instanceof ImageButton) up = bar.getChildAt(c);
        up.performClick();
        // No keeps the screen open, and Yes starts home and finishes this activity.
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(act.isFinishing());
        assertNull(shadowOf(act).getNextStartedActivity());

        up.performClick();
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(ActivityHome.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
        assertTrue(act.isFinishing());
    }

    private void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Idles so the click's posted work runs before the caller asserts.
        shadowOf(getMainLooper()).idle();
    }

    private DialogFragment tips() {
        return (DialogFragment) act.getFragmentManager().findFragmentByTag("fragment_loctips");
    }

    private void assertTool(int imageId, int icon, int textId, int colour) {
        // Checks the resource the icon was created from and the label's current text colour.
        assertEquals(icon, shadowOf(((ImageView) act.findViewById(imageId)).getDrawable()).getCreatedFromResId());
        assertEquals(colour, ((TextView) act.findViewById(textId)).getCurrentTextColor());
    }
}
