/*
 * Robolectric tests of the editor screen, opened as the home screen opens it for the first sample.
 * openSample builds the home activity, picks an item, and builds the editor from the intent that
 * the pick started. Most tests then call rendered, which waits on the editor's private renderTask
 * through reflection, drains the main looper and reads editor_image's pixels. handBack replays the
 * order in which the platform returns from the hair picker, and changed counts the pixels that
 * differ. The tests cover the delayed progress dialog, sliders and detection, the picker round
 * trip, saving, sharing, foot button layout and the interstitial count.
 */
package com.brirato.nicehair;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.*;
import android.content.pm.*;
import android.graphics.*;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.*;
import android.support.v4.view.ViewPager;
import android.view.*;
import android.widget.*;

import com.brirato.vyslib.imagezoom.ImageView_ZoomPan;
import com.google.android.gms.ads.*;

import java.io.*;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class EditorTest {
    /**
     * Kept so tests can drive the editor through pause, stop, restart and resume after setup.
     */
    private ActivityController<ActivityEditor> ctl;
    private ActivityEditor ed;
    /**
     * The intent that started the editor: its extras name the image and mask files, and one test
     * rebuilds the editor from it.
     */
    private Intent start;

    /** Starts the editor as the home screen's samples input does for the first sample. */
    private void openSample() {
        ActivityHome home = Robolectric.buildActivity(ActivityHome.class).setup().get();
        // Picks item 0 as the samples input would, and the intent this starts is taken next and
        // replayed into a fresh editor.
        home.onItemPicked(0, 4000);
        start = shadowOf(home).getNextStartedActivity();
        // setup runs create, start and resume, so a render may already be under way or finished
        // here.
        ed = (ctl = Robolectric.buildActivity(ActivityEditor.class, start).setup()).get();
    }

    /** Waits for the last render (setup may have ended it); returns editor_image's pixels. */
    private int[] rendered() throws Exception {
        AsyncTask<?, ?, ?> task = ReflectionHelpers.getField(ed, "renderTask");
        // The task is null if setup already finished the render. Otherwise the test waits up to
        // ten seconds, then idles so the editor's main-thread completion work runs, and the assert
        // requires that work to have cleared the field.
        if (task != null) task.get(10, SECONDS);
        idle();
        assertNull(ReflectionHelpers.getField(ed, "renderTask"));
        return px(((BitmapDrawable) ed.<ImageView>findViewById(R.id.editor_image).getDrawable()).getBitmap());
    }

    private static int[] px(Bitmap b) {
        // Pixels come out as ARGB ints in row order, width times height of them.
        int[] p = new int[b.getWidth() * b.getHeight()];
        b.getPixels(p, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return p;
    }

    /**
     * Counts the positions where two pixel arrays differ, walking a's length, so b must be at
     * least as long.
     */
    private static int changed(int[] a, int[] b) {
        int n = 0;
        for (int i = 0; i < a.length; i++) if (a[i] != b[i]) n++;
        return n;
    }

    private static void idle() {
        // Runs the tasks already due on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent openPicker() {
        // The editor starts the picker for a result, and the recorded intent is needed later to
        // match receiveResult to that request.
        ed.ButtonColorOnClick(null);
        return shadowOf(ed).getNextStartedActivityForResult().intent;
    }

    /** The platform's order: editor stopped, the picker's result, editor resumed. */
    private int[] handBack(Intent toPicker, Intent result) throws Exception {
        // The result arrives while the editor is stopped, as on a device, and rendered then waits
        // for whatever render the result or the resume started.
        ctl.pause().stop();
        shadowOf(ed).receiveResult(toPicker, Activity.RESULT_OK, result);
        ctl.restart().resume();
        return rendered();
    }

    @Test
    public void sampleRenderAfterDelayedProgressRecoloursOnlyTheHair() throws Exception {
        // A paused executor holds AsyncTask background work until runAll, so the dialog delay can
        // be watched while the render is still pending.
        PausedExecutorService pool = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(pool);
        openSample();
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // At 300 ms of looper time the dialog must not exist yet, and at 600 ms it must be
        // showing, so it appears somewhere in between.
        main.idleFor(Duration.ofMillis(300));
        assertNull("no dialog before 500 ms", ActivityEditor.progressDialog);
        main.idleFor(Duration.ofMillis(300));
        assertTrue(ActivityEditor.progressDialog.isShowing());
        // Only now does the background render run, and once it is done the static dialog reference
        // must be cleared.
        pool.runAll();
        int[] out = rendered();
        assertNull(ActivityEditor.progressDialog);

        int[] in = px(BitmapFactory.decodeFile(start.getStringExtra("iin_imfile")));
        // The mask file holds two big-endian ints, width then height, followed by one byte per
        // pixel in row order.
        DataInputStream din = new DataInputStream(new FileInputStream(start.getStringExtra("iin_maskfile")));
        // r rounds 0.0225 times the smaller side: a 640 by 480 mask gives 0.0225 * 480 = 10.8,
        // plus 0.5 is 11.3, so r = 11.
        int w = din.readInt(), h = din.readInt(), r = (int) (0.75f * 0.03f * Math.min(w, h) + 0.5f);
        byte[] mask = new byte[w * h];
        din.readFully(mask);
        din.close();
        // Hair pixels change; pixels with no hair within the edge blur radius do not.
        int hair = 0, hairChanged = 0;
        // For each pixel, searches the (2r+1)-wide square around it, clipped to the image, and
        // stops at the first non-zero mask byte.
        for (int k = 0; k < w * h; k++) {
            int x = k % w, y = k / w;
            boolean near = false;
            for (int j = Math.max(0, y - r); j <= Math.min(h - 1, y + r) && !near; j++)
                for (int i = Math.max(0, x - r); i <= Math.min(w - 1, x + r) && !near; i++)
                    near = mask[j * w + i] != 0;
            // Indexing in and out with the mask's k assumes the photo, the output and the mask all
            // share one size.
            if (!near) assertEquals(in[k], out[k]);
            if (mask[k] != 0) hair++;
            if (mask[k] != 0 && in[k] != out[k]) hairChanged++;
        }
        // Integer arithmetic: with 1000 hair pixels, more than 950 must have changed, and the
        // failure message shows both counts.
        assertTrue(hairChanged + "/" + hair, hairChanged > hair * 95 / 100);
    }

    /**
     * Compares the visibility of the colour and edge slider panels with the given View constants.
     */
    private void panels(int color, int edges) {
        assertEquals(color, ed.findViewById(R.id.layout_seekbars_color).getVisibility());
        assertEquals(edges, ed.findViewById(R.id.layout_seekbars_edges).getVisibility());
    }

    @Test
    public void slidersAndDetectionRerenderKeepingZoomAndPersist() throws Exception {
        openSample();
        int[] first = rendered();
        panels(View.GONE, View.GONE);
        // Opening one panel closes the other, and pressing the same button again closes it, as the
        // later panel checks show.
        ed.ButtonEdgeSlidersOnClick(null);
        ed.ButtonColorSlidersOnClick(null);
        panels(View.VISIBLE, View.GONE);
        ImageView_ZoomPan image = ed.findViewById(R.id.editor_image);
        Matrix fitted = image.getDisplayMatrix();
        for (int a : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP})
            image.dispatchTouchEvent(MotionEvent.obtain(0, 0, a, a == 0 ? 10 : 40, a == 0 ? 10 : 30, 0));
        Matrix panned = image.getDisplayMatrix();
        assertNotEquals(fitted, panned);

        SeekBar lum = ed.findViewById(R.id.seekBarLuminance);
        // The listener is captured first because setProgress from code does not end a touch, so
        // the test calls onStopTrackingTouch itself to trigger the render.
        SeekBar.OnSeekBarChangeListener release = shadowOf(lum).getOnSeekBarChangeListener();
        lum.setProgress(20);
        release.onStopTrackingTouch(lum);
        int[] second = rendered();
        // More than 1000 changed pixels shows the new luminance reached the output.
        assertTrue(changed(first, second) > 1000);
        assertEquals("the zoom stays", panned, image.getDisplayMatrix());
        // A second release with the progress unchanged must start no render task.
        release.onStopTrackingTouch(lum);
        assertNull("same value, no render", ReflectionHelpers.getField(ed, "renderTask"));

        ed.ButtonEdgeSlidersOnClick(null);
        panels(View.GONE, View.VISIBLE);
        // Clicking the detection checkbox alone re-renders, and any changed pixel passes.
        ed.findViewById(R.id.checkbox_usedetection).performClick();
        assertTrue(changed(second, rendered()) > 0);
        ed.ButtonEdgeSlidersOnClick(null);
        panels(View.GONE, View.GONE);

        // Stored on stop; a saved instance state wins over the stored values.
        Bundle state = new Bundle();
        // Saves the state while pausing, then stops, which is when the options reach the prefs
        // file, with progress 20 stored as 0.2.
        ctl.pause().saveInstanceState(state).stop();
        SharedPreferences prefs = ed.getSharedPreferences("nhprefs14", 0);
        assertEquals("0.2 true", prefs.getFloat("optlum", 0) + " " + prefs.getBoolean("optdetect", false));
        // The stored luminance is overwritten before the rebuild, so a slider reading 20 rather
        // than the 50 that 0.5 would give shows the saved bundle wins.
        prefs.edit().putFloat("optlum", 0.5f).commit();
        ed = Robolectric.buildActivity(ActivityEditor.class, start).setup(state).get();
        assertEquals(20, ed.<SeekBar>findViewById(R.id.seekBarLuminance).getProgress());
        assertTrue(ed.<CheckBox>findViewById(R.id.checkbox_usedetection).isChecked());
    }

    @Test
    public void swatchPickedInPickerRendersWithItsPaletteAndUpLeadsBack() throws Exception {
        openSample();
        int[] red = rendered();
        Intent toPicker = openPicker();
        ActivityController<ActivityPickerHair> pc = Robolectric.buildActivity(ActivityPickerHair.class, toPicker).setup();
        ActivityPickerHair picker = pc.get();
        // The tab strip is the first child of the tabs view, and its children are the tab
        // TextViews in page order.
        ViewGroup tabs = (ViewGroup) picker.<ViewGroup>findViewById(R.id.tabs).getChildAt(0);
        String names = "";
        for (int i = 0; i < tabs.getChildCount(); i++) names += ((TextView) tabs.getChildAt(i)).getText() + " ";
        assertEquals("Bright Light Dark ", names);
        // The third tab's click listener selects page 2, and idle lets the pager settle.
        tabs.getChildAt(2).performClick();
        idle();
        assertEquals(2, picker.<ViewPager>findViewById(R.id.pager).getCurrentItem());
        // Each page fragment carries its index in the page argument, so filtering on 2 finds the
        // grid of the third tab.
        GridView grid = (GridView) picker.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f.getArguments().getInt("page") == 2).findFirst().get().getView();
        assertEquals(6, grid.getAdapter().getCount());
        for (int i = 0; i < 6; i++)
            assertNotNull("swatch " + i, ((BitmapDrawable) ((ImageView) grid.getAdapter().getView(i, null, grid)).getDrawable()).getBitmap());
        // Clicking position 1 finishes the picker with RESULT_OK and that swatch's palette path in
        // pal_file.
        grid.performItemClick(null, 1, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Intent result = shadowOf(picker).getResultIntent();
        String pal = "hairimages/dark/black01.jpg.pal";
        assertEquals(pal, result.getStringExtra("pal_file"));
        pc.pause().stop().destroy();

        // The returned palette must change more than 10000 pixels against the first render.
        assertTrue(changed(red, handBack(toPicker, result)) > 10000);
        ctl.pause().stop();
        // The chosen palette is in the prefs once the editor stops.
        assertEquals(pal, ed.getSharedPreferences("nhprefs14", 0).getString("optpalettefile", null));

        // After the pick, a new picker built from the same intent opens on page 2 again.
        ActivityPickerHair again = Robolectric.buildActivity(ActivityPickerHair.class, toPicker).setup().get();
        assertEquals(2, again.<ViewPager>findViewById(R.id.pager).getCurrentItem());
        // Up finishes the picker and starts the editor by class, while Up in the editor only
        // finishes it.
        shadowOf(again).clickMenuItem(android.R.id.home);
        assertTrue(again.isFinishing());
        assertEquals(ActivityEditor.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        shadowOf(ed).clickMenuItem(android.R.id.home);
        assertTrue(ed.isFinishing());
    }

    /** Save: the dialog names a file under Pictures/<app_name>/; clicks the button. */
    private File save(int button) {
        // The dialog message is dialog_save_msg followed by the full target path, so stripping the
        // prefix gives the file.
        ed.ButtonSaveOnClick(null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String msg = shadowOf(dialog).getMessage().toString(), prefix = ed.getString(R.string.dialog_save_msg);
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), ed.getString(R.string.app_name));
        assertTrue(msg, msg.startsWith(prefix + dir + "/"));
        // The negative button must leave no file, the positive one writes it, and idle runs the
        // posted work before the caller checks.
        dialog.getButton(button).performClick();
        idle();
        return new File(msg.substring(prefix.length()));
    }

    /**
     * Sums absolute differences over the three low bytes (blue, green, red), skipping alpha; a
     * total under 9 times the pixel count means a mean below 3 per channel, which allows for JPEG
     * loss.
     */
    private static void assertJpegOf(int[] expected, File file) {
        int[] saved = px(BitmapFactory.decodeFile(file.getPath()));
        assertEquals(expected.length, saved.length);
        long diff = 0;
        for (int i = 0; i < saved.length; i++)
            for (int s = 0; s < 24; s += 8) diff += Math.abs((expected[i] >> s & 255) - (saved[i] >> s & 255));
        assertTrue("mean difference", diff < 3L * 3 * saved.length);
    }

    @Test
    public void footButtonLabelsReadWholeOnTheDefault320dpScreen() {
        openSample();
        // Pins the screen width, so that the one-line check below holds at 320dp.
        assertEquals(320, ed.getResources().getConfiguration().screenWidthDp);
        ViewGroup root = (ViewGroup) ed.<ViewGroup>findViewById(android.R.id.content).getChildAt(0);
        // The foot bar is the last child of the layout root and must hold five buttons, each laid
        // out on exactly one line.
        ViewGroup foot = (ViewGroup) root.getChildAt(root.getChildCount() - 1);
        assertEquals(5, foot.getChildCount());
        for (int i = 0; i < 5; i++) {
            Button b = (Button) foot.getChildAt(i);
            assertEquals(b.getText().toString(), 1, b.getLineCount());
        }
    }

    @Test
    public void saveAsksThenWritesJpegOfTheResultAndAnnouncesIt() throws Exception {
        openSample();
        int[] out = rendered();
        assertFalse(save(AlertDialog.BUTTON_NEGATIVE).exists());
        File file = save(AlertDialog.BUTTON_POSITIVE);
        assertJpegOf(out, file);
        assertEquals(ed.getString(R.string.msg_photosaved) + file, ShadowToast.getTextOfLatestToast());
        // The first broadcast must be the media scanner request for the saved file's Uri.
        Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals("android.intent.action.MEDIA_SCANNER_SCAN_FILE", scan.getAction());
        assertEquals(Uri.fromFile(file), scan.getData());
    }

    @Test
    public void shareSendsTheSavedJpegOrSaysNoAppTakesIt() throws Exception {
        openSample();
        int[] out = rendered();
        ed.ButtonShareOnClick(null);
        // With nothing resolving an image/jpeg send, sharing only toasts and starts no activity.
        assertEquals(ed.getString(R.string.error_share_nointent), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(ed).getNextStartedActivity());

        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = app.activityInfo.name = "com.example.share";
        // Once a handler resolves the send, sharing starts a chooser that wraps the send, and its
        // stream must be a JPEG of the render.
        shadowOf(ed.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("image/jpeg"), app);
        ed.ButtonShareOnClick(null);
        Intent chooser = shadowOf(ed).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER + Intent.ACTION_SEND + "image/jpeg", chooser.getAction() + send.getAction() + send.getType());
        assertJpegOf(out, new File(send.<Uri>getParcelableExtra(Intent.EXTRA_STREAM).getPath()));
    }

    @Test
    public void interstitialShowsWhenTheThirdNewPaletteIsRendered() throws Exception {
        openSample();
        rendered();
        // The banner has made an ad request by the time the first render is done.
        assertNotNull(ed.<AdView>findViewById(R.id.edit_adview).getLastRequest());
        InterstitialAd ad = ReflectionHelpers.getField(ed, "interstitialAd");
        // black01 is picked twice, so the repeat does not count; blonde02 and blue01 are the
        // second and third new palettes, and only after the third must the interstitial have shown
        // once.
        String[] picks = {"dark/black01", "dark/black01", "light/blonde02", "bright/blue01"};
        int[] shows = {0, 0, 0, 1};
        for (int i = 0; i < picks.length; i++) {
            handBack(openPicker(), new Intent().putExtra("pal_file", "hairimages/" + picks[i] + ".jpg.pal"));
            assertEquals("after pick " + i, shows[i], ad.getShowCount());
        }
    }
}
