/*
 * Robolectric tests for the home screen's camera, gallery and sample-photo inputs and the storage
 * permission that guards them. Each test closes the tips dialog, may grant WRITE_EXTERNAL_STORAGE
 * and register a handler for the input's intent, and then clicks a home button. The tests answer
 * each request started for a result with receiveResult, then check the next activity started, the
 * files copied into the working folder, or the toast shown. Gallery copies run on the paused
 * background executor, so they finish only when that executor and then the main looper are
 * drained.
 */
package com.brirato.nicehair;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.brirato.vyslib.StorageUtils;
import com.brirato.vyslib.ViewIds;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

/** The camera, gallery and samples inputs of the home screen, and the storage permission. */
@RunWith(RobolectricTestRunner.class)
public class PhotoInputsTest {
    private ActivityHome home;
    private final PausedExecutorService background = new PausedExecutorService();

    @Before
    public void setUp() {
        // Set before launch so that the copy tasks of the home screen queue here.
        ShadowPausedAsyncTask.overrideExecutor(background);
        home = HomeStartTest.launch();
        // The home screen opens a tips dialog tagged fragment_hometips at start; it is closed
        // before each test.
        dismiss(home.getFragmentManager().findFragmentByTag("fragment_hometips"));
    }

    private static void dismiss(android.app.Fragment tips) {
        ((DialogFragment) tips).dismiss();
        // Idling runs the dismissal, so the fragment is gone before the test begins.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void grant() {
        // Granting before a click makes the button act at once, without a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private static void resolvable(Intent intent) {
        // Without a registered ResolveInfo the shadow package manager finds no handler for the
        // intent; noAppForAnInputShowsItsError relies on that.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.handler";
        info.activityInfo.name = "Handler";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    private static Intent galleryIntent() {
        return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
    }

    // The next intent started for a result, taken off the list of started ones as well
    private Intent takeRequest() {
        // A start for a result is recorded on both lists, so taking it from both leaves
        // getNextStartedActivity free for the next plain start.
        Intent request = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(request, shadowOf(home).getNextStartedActivity());
        return request;
    }

    private Intent nextStarted(Class<?> expected) {
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(expected.getName(), started.getComponent().getClassName());
        return started;
    }

    // The working file of the locate-hair step, with its mask name beside it
    private File openedLocateHair() {
        Intent started = nextStarted(ActivityLocateHair.class);
        // The working photo is named human.jpg, and its mask path is mask.bin in the same folder.
        File image = new File(started.getStringExtra("IMFILENAME"));
        assertEquals("human.jpg", image.getName());
        assertEquals(new File(image.getParentFile(), "mask.bin").getPath(), started.getStringExtra("MASKFILENAME"));
        return image;
    }

    private void returnGalleryUri(InputStream content) {
        Uri uri = Uri.parse("content://com.example.gallery/photo/7");
        // The shadow resolver returns this stream when the home screen opens the uri.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(uri, content);
        Intent request = takeRequest();
        // The gallery request is wrapped in a chooser, and the GET_CONTENT intent is its
        // EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, request.getAction());
        Intent picker = request.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals("image/*", picker.getType());
        // The result queues the copy on the background executor; runAll does the copy, and idle
        // runs its completion on the main thread.
        shadowOf(home).receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri));
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void sampleAskedForPermissionThenCopiesPhotoAndMaskAndOpensEditor() throws IOException {
        home.buttonSampleOnClick(null);
        // Without the permission, no picker opens and the permission is requested instead.
        assertNull(home.getFragmentManager().findFragmentByTag("fragment_sampleimpick"));
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(home).getLastRequestedPermission().requestedPermissions[0]);
        // The permission request is itself recorded as a start for a result, so it is taken off
        // both lists here.
        takeRequest();
        grant();
        home.onRequestPermissionsResult(shadowOf(home).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        // Idling after the granted result lets the picker fragment be added.
        shadowOf(Looper.getMainLooper()).idle();

        DialogFragment picker = (DialogFragment) home.getFragmentManager().findFragmentByTag("fragment_sampleimpick");
        GridView grid = picker.getDialog().findViewById(ViewIds.grid_view_images);
        assertTrue(grid.getCount() >= 2);
        // Item 1 is taken; its view must be an ImageView holding a loaded thumbnail.
        View second = grid.getAdapter().getView(1, null, grid);
        assertNotNull(((BitmapDrawable) ((ImageView) second).getDrawable()).getBitmap());
        grid.performItemClick(second, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();

        Intent editor = nextStarted(ActivityEditor.class);
        assertTrue(editor.getBooleanExtra("iin_sampleim", false));
        String[] samples = home.getAssets().list("sampleimages");
        java.util.Arrays.sort(samples);
        // Entries 2 and 3 of the sorted asset list are taken as item 1's photo and mask, which
        // assumes two files per sample with the photo sorting first.
        String jpg = samples[2], mbin = samples[3];
        assertEquals(new File(editor.getStringExtra("iin_imfile")).getName(), "human.jpg");
        // The photo and the mask are copied byte for byte from the assets.
        assertArrayEquals(read(home.getAssets().open("sampleimages/" + jpg)),
                Files.readAllBytes(new File(editor.getStringExtra("iin_imfile")).toPath()));
        assertArrayEquals(read(home.getAssets().open("sampleimages/" + mbin)),
                Files.readAllBytes(new File(editor.getStringExtra("iin_maskfile")).toPath()));
        assertFalse(picker.isAdded());
    }

    private static byte[] read(InputStream in) throws IOException {
        try (InputStream s = in) {
            return s.readAllBytes();
        }
    }

    @Test
    public void sampleCancelClosesThePicker() {
        grant();
        home.buttonSampleOnClick(null);
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment picker = (DialogFragment) home.getFragmentManager().findFragmentByTag("fragment_sampleimpick");
        ((AlertDialog) picker.getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(picker.isAdded());
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void galleryCopiesTheChosenPhotoAndOpensLocateHair() throws IOException {
        grant();
        resolvable(galleryIntent());
        home.buttonGalleryOnClick(null);
        byte[] photo = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, 4, 5};
        // The copy is byte for byte, so the content need not be a real image.
        returnGalleryUri(new ByteArrayInputStream(photo));
        assertArrayEquals(photo, Files.readAllBytes(openedLocateHair().toPath()));
    }

    @Test
    public void failedGalleryCopyRemovesThePartialFile() {
        grant();
        resolvable(galleryIntent());
        home.buttonGalleryOnClick(null);
        // The stream gives 100 bytes and then fails, which leaves a partly written file.
        returnGalleryUri(new InputStream() {
            private int sent = 0;

            @Override
            public int read() throws IOException {
                if (sent++ < 100) return 7;
                throw new IOException("connection lost");
            }
        });
        assertNull(shadowOf(home).getNextStartedActivity());
        assertEquals(home.getString(R.string.faileddownload), ShadowToast.getTextOfLatestToast());
        // The partial human.jpg in the working folder must have been deleted.
        assertFalse(new File(StorageUtils.getSubDir("working", home), "human.jpg").exists());
    }

    @Test
    public void cameraPhotoOpensLocateHairAndMissingPhotoShowsError() throws IOException {
        grant();
        resolvable(new Intent(MediaStore.ACTION_IMAGE_CAPTURE));
        home.buttonCameraOnClick(null);
        Intent capture = takeRequest();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The camera writes to the EXTRA_OUTPUT file, and its result carries no data.
        File output = new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        // The first result arrives before the file exists, so an error toast is shown and nothing
        // is started.
        shadowOf(home).receiveResult(capture, Activity.RESULT_OK, null);
        assertNull(shadowOf(home).getNextStartedActivity());
        assertEquals(home.getString(R.string.err_image_capture), ShadowToast.getTextOfLatestToast());

        try (FileOutputStream out = new FileOutputStream(output)) {
            out.write(new byte[]{9, 8, 7});
        }
        // Once the file is written, the same result opens locate-hair on that file.
        shadowOf(home).receiveResult(capture, Activity.RESULT_OK, null);
        assertEquals(output, openedLocateHair());
    }

    @Test
    public void noAppForAnInputShowsItsError() {
        grant();
        // No handler is registered, so each button shows its own error, and no request is started.
        home.buttonCameraOnClick(null);
        assertEquals(home.getString(R.string.err_no_camera), ShadowToast.getTextOfLatestToast());
        home.buttonGalleryOnClick(null);
        assertEquals(home.getString(R.string.err_no_gallery), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(home).getNextStartedActivityForResult());
    }

    @Test
    public void deniedPermissionShowsWhyAndStartsNothing() {
        resolvable(new Intent(MediaStore.ACTION_IMAGE_CAPTURE));
        home.buttonCameraOnClick(null);
        // The request code is taken from the recorded request, and the denied result shows the
        // reason.
        home.onRequestPermissionsResult(shadowOf(home).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(home.getString(R.string.needwritepermission), ShadowToast.getTextOfLatestToast());
        // The permission request is the only start; taking it leaves nothing else.
        takeRequest();
        assertNull(shadowOf(home).getNextStartedActivity());
    }
}
