/*
 * Runs the hair-recolor editor screen. It reads the image and mask paths from the launching intent
 * and restores the palette, luminance, saturation, edge and detection settings, from the saved
 * bundle or else from shared preferences, then renders through an ImageProcessTask. startRender
 * runs on every onResume and when the detection checkbox changes; the task's result comes back
 * through onRenderResult, which keeps both bitmaps for the next render and shows the output in the
 * zoom view. Settings are written out in onSaveInstanceState and onStop, which feed the two
 * restore paths in onCreate.
 */
package com.brirato.nicehair;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.mediation.admob.AdMobExtras;
import com.brirato.vyslib.CrashlyticsHelper;
import com.brirato.vyslib.DebugUtils;
import com.brirato.vyslib.PlatformUtils;
import com.brirato.vyslib.StorageUtils;
import com.brirato.vyslib.imagezoom.DisplayType;
import com.brirato.vyslib.imagezoom.ImageView_ZoomPan;
import com.brirato.vyslib.imagezoom.graphics.ZoomBitmapDrawable;

import java.io.File;
import java.io.FileOutputStream;

public class ActivityEditor extends ActivityBase {
    /**
     * Static, so it is shared by every instance of this activity; dismissProgress sets it back to
     * null whether or not the dismiss succeeds.
     */
    static ProgressDialog progressDialog = null;
    /**
     * Matched in onActivityResult to recognize the result coming back from ActivityPickerHair.
     */
    private final int pickerRequestCode = 231;
    private DialogFragment progressFragment = null;
    /**
     * The same preference file is read in onCreate and written in onStop.
     */
    private final String prefsName = "nhprefs14";
    /**
     * These keys serve both as Bundle keys in onSaveInstanceState and as SharedPreferences keys in
     * onStop, so both restore paths in onCreate read the same names.
     */
    private final String palettePrefKey = "optpalettefile";
    private final String luminancePrefKey = "optlum";
    private final String saturationPrefKey = "optsat";
    private final String edgesPrefKey = "optedges";
    private final String detectPrefKey = "optdetect";
    private final String adChangeCountKey = "adchangecount";
    static {
        // Runs once when the class is initialized, so the native library is loaded before any
        // native method can be called.
        System.loadLibrary("nicehair");
    }
    static native int ndk1(Bitmap bitmap);
    static native int ndk4(Bitmap inBitmap, Bitmap outBitmap, float edges, float sat, float lum, boolean detection);
    static native int ndk2(Bitmap retBmpHuman, String maskFile);
    static native int ndk3(AssetManager mgr, String palFile);

    private final String logTag = "ActivityEditor";

    private String imagePath;
    private String maskFile;
    private boolean sampleImage;
    private String palettePath;
    float luminance;
    float saturation;
    float edges;
    private boolean useDetection;
    private Bitmap inputBitmap = null;
    private Bitmap outputBitmap = null;
    /**
     * Default cap of 1024*1024 = 1,048,576 pixels. byteLimit is declared after it, so it starts at
     * 4 bytes per pixel, 4,194,304 bytes. onCreate replaces both with BitmapLimits values unless
     * that call throws.
     */
    private int pixelLimit = 1024*1024;
    private int byteLimit = pixelLimit * 4;
    /**
     * At most one task is tracked here; startRender does not start a new one while this one is
     * RUNNING.
     */
    private ImageProcessTask renderTask = null;
    /**
     * Passed to the task as loadPalette. It is set in onCreate and on a palette change, and
     * cleared in onRenderResult.
     */
    private boolean needsRender;
    private ImageView_ZoomPan imageView = null;
    /**
     * Null until the first render result arrives; onRenderResult uses that null to tell the first
     * display apart from later ones.
     */
    private Matrix displayMatrix = null;
    float lastLuminance = -1;
    float lastSaturation = -1;
    float lastEdges = -1;
    private final boolean enabledFlag = true;
    private AdView bannerAdView = null;
    private final boolean adsEnabled = true;
    private InterstitialAd interstitialAd = null;
    /**
     * Read only in onRenderResult: even at a threshold count, the interstitial is shown only when
     * this is true.
     */
    boolean showInterstitial = false;
    /**
     * Counts palette changes. It is persisted with the other settings, so the ad thresholds in
     * onRenderResult carry across sessions.
     */
    protected int adChangeCount = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_editor);
        CrashlyticsHelper.logBoolean(logTag, true);
        if(!CrashlyticsHelper.logMemoryStats()) {
            NiceHairApp.sendErrorEvent(logTag, "GetMemFailed", this);
        }
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Banner setup. The request carries the theme colors as AdMob extras, and debug builds
        // register the test device ids from resources plus the emulator.
        if(adsEnabled) {
            bannerAdView = (AdView) findViewById(R.id.edit_adview);
            Bundle bundle = new Bundle();
            bundle.putString("color_bg", getResources().getString(R.color.primary));
            bundle.putString("color_bg_top", getResources().getString(R.color.primary));
            bundle.putString("color_link", getResources().getString(R.color.primary_text));
            bundle.putString("color_text", getResources().getString(R.color.primary_text));
            bundle.putString("color_url", getResources().getString(R.color.primary_text));
            AdMobExtras adExtra = new AdMobExtras(bundle);
            AdRequest.Builder builder = new AdRequest.Builder();
            if(DebugUtils.isDebugBuild(getApplicationContext())) {
                String[] testDevices = this.getResources().getStringArray(R.array.test_device_ids);
                for(String dev: testDevices)
                    builder.addTestDevice(dev);
                builder.addTestDevice(AdRequest.DEVICE_ID_EMULATOR);
            }
            AdRequest adRequest = builder.addNetworkExtras(adExtra).build();
            bannerAdView.loadAd(adRequest);
            // Reset here but overwritten below by the restored value.
            adChangeCount = 0;
            showInterstitial = false;
            // Built from the application context with an EditorAdListener, and a first load is
            // requested at once so an ad can be ready by the time a threshold is reached.
            interstitialAd = new InterstitialAd(this.getApplicationContext());
            interstitialAd.setAdUnitId(getString(R.string.google_ads_id_fullsrc));
            interstitialAd.setAdListener(new EditorAdListener(this));
            loadInterstitial();
        }
        imageView = (ImageView_ZoomPan) findViewById(R.id.editor_image);
        if(imageView == null) {
            NiceHairApp.sendErrorEvent(logTag, "imageviewnull", this);
        } else {
            imageView.setDisplayType(DisplayType.FIT_TO_SCREEN);
        }

        final Intent intent = getIntent();
        sampleImage = intent.getBooleanExtra("iin_sampleim", false);
        imagePath = intent.getStringExtra("iin_imfile");
        maskFile = intent.getStringExtra("iin_maskfile");
        if(imagePath == null) {
            NiceHairApp.sendErrorEvent(logTag, "imfilenamenull", this);
        }
        if(maskFile == null) {
            NiceHairApp.sendErrorEvent(logTag, "maskfilenamenull", this);
        }

        // On recreation the bundle wins over preferences. On a fresh start, preferences supply
        // each slider default of 0.75 and detection off.
        if(savedInstanceState != null) {
            palettePath = savedInstanceState.getString(palettePrefKey);
            luminance = savedInstanceState.getFloat(luminancePrefKey);
            saturation = savedInstanceState.getFloat(saturationPrefKey);
            edges = savedInstanceState.getFloat(edgesPrefKey);
            useDetection = savedInstanceState.getBoolean(detectPrefKey);
            adChangeCount = savedInstanceState.getInt(adChangeCountKey);
        } else {
            final SharedPreferences prefs = this.getSharedPreferences(prefsName, MODE_PRIVATE);
            palettePath = prefs.getString(palettePrefKey, "hairimages/bright/red01" +".jpg" +".pal");
            saturation = prefs.getFloat(saturationPrefKey, 0.75f);
            luminance = prefs.getFloat(luminancePrefKey, 0.75f);
            edges = prefs.getFloat(edgesPrefKey, 0.75f);
            useDetection = prefs.getBoolean(detectPrefKey, false);
            adChangeCount = prefs.getInt(adChangeCountKey, 0);
        }

        // Releases any bitmaps still held, so the first startRender hands null buffers to the
        // task.
        if(inputBitmap != null) {
            inputBitmap.recycle();
            inputBitmap = null;
        }
        if(outputBitmap != null) {
            outputBitmap.recycle();
            outputBitmap = null;
        }

        final CheckBox checkBox = (CheckBox) findViewById(R.id.checkbox_usedetection);
        if(checkBox != null)
            checkBox.setChecked(useDetection);

        final SeekBar seeklum = (SeekBar) findViewById(R.id.seekBarLuminance);
        seeklum.setMax(100);
        // Rounds the 0..1 setting onto the 0..100 bar. For example, 0.75 gives 75.5, which
        // truncates to 75; 0.756 gives 76.1, which becomes 76.
        seeklum.setProgress((int) (luminance * 100.0f + 0.5));
        seeklum.setOnSeekBarChangeListener(new LuminanceSeekListener(this));

        final SeekBar seeksat = (SeekBar) findViewById(R.id.seekBarSaturation);
        seeksat.setMax(100);
        seeksat.setProgress((int) (saturation * 100.0f + 0.5));
        seeksat.setOnSeekBarChangeListener(new SaturationSeekListener(this));

        final SeekBar seekedges = (SeekBar) findViewById(R.id.seekBarEdges);
        seekedges.setMax(100);
        seekedges.setProgress((int) (edges * 100.0f + 0.5));
        seekedges.setOnSeekBarChangeListener(new EdgesSeekListener(this));

        // Both slider panels start hidden; the toggle buttons open them.
        setColorSlidersVisible(false);
        setEdgeSlidersVisible(false);

        // If BitmapLimits throws, the 1024*1024 defaults stay in force and only an error event is
        // sent.
        try {
            pixelLimit = BitmapLimits.getMaxBitmapPixels();
            byteLimit = BitmapLimits.getMaxBitmapBytes();
        } catch(Exception e) {
            NiceHairApp.sendErrorEvent(logTag, "BMPLimitException", this);
        }
        // Forces the palette to load on the first render after creation.
        needsRender = true;
    }

    @Override
    protected void onResume() {
        CrashlyticsHelper.logInt("Progress", 0);
        // Sets the inherited hideHelpItem flag and asks for the options menu to be rebuilt, before
        // super.onResume.
        hideHelpItem = true;
        invalidateOptionsMenu();
        super.onResume();
        if(bannerAdView != null)
            bannerAdView.resume();
        // Runs on every resume, including the return from the palette picker; that is how a newly
        // chosen palette gets rendered.
        startRender();
    }

    @Override
    protected void onPause() {
        CrashlyticsHelper.logInt("Progress", 1);
        super.onPause();
        if(bannerAdView != null)
            bannerAdView.pause();
        // Closes any progress UI without a state-saving check, since the activity is pausing.
        if(progressFragment != null) {
            progressFragment.dismissAllowingStateLoss();
        }
        dismissProgress();
        // Only a RUNNING task is cancelled and dropped, which lets the next startRender create a
        // fresh task. A PENDING or FINISHED task stays referenced, and startRender replaces it
        // anyway.
        if(renderTask != null) {
            if(renderTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
                renderTask.cancel(true);
                renderTask = null;
            }
        }
    }

    @Override
    protected void onStop() {
        CrashlyticsHelper.logInt("Progress", 2);
        // Persists the same values that onSaveInstanceState stores, so a fresh start gets back the
        // last settings.
        final SharedPreferences prefs = this.getSharedPreferences(prefsName, MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();

        editor.putString(palettePrefKey, palettePath);
        editor.putFloat(saturationPrefKey, saturation);
        editor.putFloat(luminancePrefKey, luminance);
        editor.putFloat(edgesPrefKey, edges);
        editor.putBoolean(detectPrefKey, useDetection);
        editor.putInt(adChangeCountKey, adChangeCount);

        // Commit to storage
        editor.apply();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        CrashlyticsHelper.logInt("Progress", 3);
        if(bannerAdView != null) {
            // The banner is removed from its parent before destroy() is called.
            ViewGroup parent = (ViewGroup)bannerAdView.getParent();
            if(parent != null)
                parent.removeView(bannerAdView);
            bannerAdView.destroy();
            bannerAdView = null;
        }
        if(interstitialAd != null) {
            // Clears the listener, which holds this activity, so late ad callbacks no longer reach
            // it.
            interstitialAd.setAdListener(null);
            interstitialAd = null;
        }
        if(inputBitmap != null) {
            inputBitmap.recycle();
            inputBitmap = null;
        }
        if(outputBitmap != null) {
            outputBitmap.recycle();
            outputBitmap = null;
        }
        CrashlyticsHelper.logInt("Progress", 4);
        // The view's own bitmap is detached first and only then recycled, so the view never holds
        // a recycled bitmap. The cast assumes the view's drawable is a ZoomBitmapDrawable.
        if(imageView != null) {
            ZoomBitmapDrawable zdr = (ZoomBitmapDrawable)imageView.getDrawable();
            if(zdr != null) {
                Bitmap bm = zdr.getBitmap();
                imageView.setImageDrawable(null);
                imageView.setImageBitmap(null);
                if(bm != null)
                    bm.recycle();
            }
        }
        renderTask = null;

        super.onDestroy();
    }

    public void checkboxClicked(View view) {
        final CheckBox checkBox = (CheckBox)view;
        // A render is started only when the checked state really differs from useDetection; a
        // click that leaves it the same does nothing.
        if(checkBox.isChecked()) {
            if(!useDetection) {
                useDetection = true;
                startRender();
            }
        } else {
            if(useDetection) {
                useDetection = false;
                startRender();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Uses the same keys as the preferences; onCreate reads these first when a bundle is
        // present.
        savedInstanceState.putString(palettePrefKey, palettePath);
        savedInstanceState.putFloat(saturationPrefKey, saturation);
        savedInstanceState.putFloat(luminancePrefKey, luminance);
        savedInstanceState.putFloat(edgesPrefKey, edges);
        savedInstanceState.putBoolean(detectPrefKey, useDetection);
        savedInstanceState.putInt(adChangeCountKey, adChangeCount);
    }
    /**
     * Same test-device handling as the banner request, but without the color extras.
     * interstitialAd must already exist, so this depends on the setup in onCreate.
     */
    final void loadInterstitial() {
        CrashlyticsHelper.logInt("Progress", 5);
        AdRequest.Builder builder = new AdRequest.Builder();
        if(DebugUtils.isDebugBuild(getApplicationContext())) {
            String[] testDevices = this.getResources().getStringArray(R.array.test_device_ids);
            for(String dev: testDevices)
                builder.addTestDevice(dev);
            builder.addTestDevice(AdRequest.DEVICE_ID_EMULATOR);
        }
        AdRequest adRequest = builder.build();
        interstitialAd.loadAd(adRequest);
    }
    @Override
    public final void showHelp() {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        switch(id) {
            // The toolbar's up arrow finishes the editor; every other item goes to the base class.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void ButtonSaveOnClick(View button)
    {
        NiceHairApp.sendEvent(logTag, "SaveOrShare", "Save", this);
        CrashlyticsHelper.logInt("Progress", 9);
        setColorSlidersVisible(false);
        setEdgeSlidersVisible(false);
        // When no file can be made, getSaveFile has already shown a toast and no dialog appears.
        File destFile = getSaveFile();
        if(destFile != null) {
            // One listener, given the target file, handles both the save and cancel buttons.
            DialogInterface.OnClickListener saveListener = new SavePhotoListener(this, destFile);
            String dialogText = getString(R.string.dialog_save_msg) + destFile.getAbsolutePath();
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.dialog_save_title);
            builder.setMessage(dialogText);
            builder.setPositiveButton(R.string.dialog_btn_save, saveListener);
            builder.setNegativeButton(R.string.dialog_btn_savecancel, saveListener);
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    public void ButtonShareOnClick(View button) {
        CrashlyticsHelper.logInt("Progress", 10);
        NiceHairApp.sendEvent(logTag, "SaveOrShare", "Share", this);
        setColorSlidersVisible(false);
        setEdgeSlidersVisible(false);
        Intent intent;
        Uri uri;

        // Sharing always writes a new file first and shares its file URI; when no app can take
        // ACTION_SEND for JPEG, a toast appears instead of the chooser.
        File destFile = getSaveFile();
        if(destFile != null) {
            if(saveBitmap(destFile)) {
                uri = Uri.fromFile(destFile);
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("image/jpeg");
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                if(!PlatformUtils.isIntentAvailable(intent, this)) {
                    PlatformUtils.showToast(getString(R.string.error_share_nointent), Toast.LENGTH_LONG, this);
                } else {
                    startActivity(Intent.createChooser(intent, getString(R.string.dialog_shareintent_title)));
                }
            }
        }
    }

    private File getSaveFile() {
        // Returns null when storage can't provide a file; the caller must check for that.
        File destFile = StorageUtils.newPhotoFile(this, getString(R.string.app_name));
        if(destFile == null) {
            NiceHairApp.sendErrorEvent(logTag, "OnSave_PicSaveFileIsNull", this);
            PlatformUtils.showToast(getString(R.string.error_savefailed_sd), 2, this);
        }
        return destFile;
    }

    boolean saveBitmap(File destFile) {
        boolean fRet = false;
        // The palette path is reported as soon as a save is attempted, before the write succeeds
        // or fails.
        NiceHairApp.sendEvent(logTag, "HairSaved", palettePath, this);
        try {
            // Falls back to whatever bitmap the zoom view shows when no render output is held, for
            // example before the first render finishes.
            Bitmap bitmapToSave = outputBitmap;
            if(bitmapToSave == null) {
                NiceHairApp.sendErrorEvent(logTag, "OnSave_BmpOIsNull", this);
                if(imageView != null) {
                    ZoomBitmapDrawable drawable = (ZoomBitmapDrawable) imageView.getDrawable();
                    if(drawable != null)
                        bitmapToSave = drawable.getBitmap();
                    else {
                        NiceHairApp.sendErrorEvent(logTag, "OnSave_DrawOutIsNull", this);
                        PlatformUtils.showToast(getString(R.string.error_savefailed), 2, this);
                    }
                } else {
                    NiceHairApp.sendErrorEvent(logTag, "OnSave_ViewIsNull", this);
                    PlatformUtils.showToast(getString(R.string.error_savefailed), 2, this);
                }
            }
            if(bitmapToSave != null) {
                // The stream is closed in finally, so it is released even if compress throws. JPEG
                // quality is 90.
                FileOutputStream out = new FileOutputStream(destFile);
                try {
                    bitmapToSave.compress(Bitmap.CompressFormat.JPEG, 90, out);
                } finally {
                    out.close();
                }
                fRet = true;
            } else {
                NiceHairApp.sendErrorEvent(logTag, "OnSave_BmpSaveIsNull", this);
                fRet = false;
            }
        } catch (Exception e) {
            NiceHairApp.sendErrorEvent(logTag, "OnSave_Exception1", this);
            fRet = false;
            PlatformUtils.showToast(getString(R.string.error_savefailed_ex) + destFile.toString(), 2, this);
        }
        // Notify that a new picture has been saved
        if(fRet) {
            Uri savedImageURI = Uri.fromFile(destFile);
            Intent scannerIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", savedImageURI);
            sendBroadcast(scannerIntent);
        }
        return fRet;
    }

    public void ButtonColorSlidersOnClick(View button) {
        LinearLayout layout = (LinearLayout) findViewById(R.id.layout_seekbars_color);
        if(layout != null) {
            // The two slider panels are exclusive: opening one closes the other, and tapping an
            // open panel's button closes it.
            if(layout.getVisibility() == View.VISIBLE) {
                setColorSlidersVisible(false);
            } else {
                setColorSlidersVisible(true);
                setEdgeSlidersVisible(false);
            }
        }
    }

    public void ButtonEdgeSlidersOnClick(View button) {
        LinearLayout layout = (LinearLayout) findViewById(R.id.layout_seekbars_edges);
        if(layout != null) {
            if(layout.getVisibility() == View.VISIBLE) {
                setEdgeSlidersVisible(false);
            } else {
                setEdgeSlidersVisible(true);
                setColorSlidersVisible(false);
            }
        }
    }

    /**
     * The picker's result is handled in onActivityResult under pickerRequestCode.
     */
    public void ButtonColorOnClick(View button) {
        CrashlyticsHelper.logInt("Progress", 11);
        setColorSlidersVisible(false);
        setEdgeSlidersVisible(false);
        Intent intent = new Intent(this, ActivityPickerHair.class);
        startActivityForResult(intent, pickerRequestCode);
    }

    private void setColorSlidersVisible(boolean vis) {
        // GONE rather than INVISIBLE, so a hidden panel takes no layout space.
        int visInt = View.GONE;
        if(vis)
            visInt = View.VISIBLE;
        LinearLayout layout = (LinearLayout) findViewById(R.id.layout_seekbars_color);
        if(layout != null)
            layout.setVisibility(visInt);
    }
    private void setEdgeSlidersVisible(boolean vis) {
        int visInt = View.GONE;
        if(vis)
            visInt = View.VISIBLE;
        LinearLayout layout = (LinearLayout) findViewById(R.id.layout_seekbars_edges);
        if(layout != null)
            layout.setVisibility(visInt);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        CrashlyticsHelper.logInt("Progress", 12);
        // Only an OK result from the picker, with data attached, is handled.
        if(requestCode == pickerRequestCode) {
            if (resultCode == RESULT_OK) {
                if(intent != null) {
                    final String newPalette = intent.getStringExtra("pal_file");
                    // Re-picking the current palette changes nothing and does not count toward
                    // ads. A new palette bumps the counter and flags a reload, which the
                    // startRender in the following onResume picks up.
                    if (!newPalette.equals(palettePath)) {
                        adChangeCount++;
                        needsRender = true;
                        palettePath = newPalette;
                    }
                    NiceHairApp.sendEvent(logTag, "HairSelected", palettePath, this);
                }
            }
        }
    }

    final void startRender()
    {
        CrashlyticsHelper.logInt("Progress", 13);
        boolean shouldStart = false;
        // A request made while a task is RUNNING is dropped, so settings changed in the meantime
        // take effect only on the next call.
        if(renderTask != null) {
            if (renderTask.getStatus().equals(AsyncTask.Status.RUNNING))
                shouldStart = false;
            else
                shouldStart = true;
        } else {
            shouldStart = true;
        }

        if(shouldStart) {
            CrashlyticsHelper.logBoolean("InThread", true);
            renderTask = new ImageProcessTask(this);
            renderTask.context = this;
            renderTask.imagePath = imagePath;
            renderTask.maskPath = maskFile;
            renderTask.sampleImage = sampleImage;
            renderTask.loadPalette = needsRender;
            renderTask.palettePath = palettePath;
            renderTask.luminance = luminance;
            renderTask.saturation = saturation;
            renderTask.edges = edges;
            renderTask.useDetection = useDetection;
            renderTask.maxPixels = pixelLimit;
            renderTask.maxBytes = byteLimit;
            // The bitmaps from the last result go to the task so it can reuse them. Both are null
            // on the first render.
            renderTask.humanBitmap = inputBitmap;
            renderTask.outBitmap = outputBitmap;
            // The timer is tied to this task and delays the progress UI; the task starts with the
            // settings copied above.
            renderTask.countDownTimer = new ProgressDelayTimer(renderTask);
            renderTask.execute();
        }
    }

    public final void onRenderResult(Bitmap humanBitmap, Bitmap outBitmap) {
        CrashlyticsHelper.logBoolean("InThread", false);
        needsRender = false;
        // The returned bitmaps become the buffers for the next render even when one is null. A
        // null is only reported, tagged "human", ".out" or both.
        inputBitmap = humanBitmap;
        outputBitmap = outBitmap;
        if((inputBitmap == null) || (outputBitmap == null)) {
            String errorStr = "";
            if (inputBitmap == null)
                errorStr += "human";
            if (outputBitmap == null)
                errorStr += ".out";
            NiceHairApp.sendErrorEvent(logTag, "NullRetFromThread:" + errorStr, this);
        }
        // The first result gets a new identity matrix, so null is passed and the view applies its
        // fit-to-screen default. Later results reuse the view's current display matrix, so zoom
        // and pan survive a re-render.
        if(displayMatrix == null)
            displayMatrix = new Matrix();
        else
            displayMatrix = imageView.getDisplayMatrix();
        imageView.setBitmapWithMatrix(outputBitmap, displayMatrix.isIdentity() ? null : displayMatrix);
        imageView.invalidate();

        // Clearing the reference lets the next startRender begin at once.
        renderTask = null;
        // At exactly 3, 10, 20 or 30 the count is bumped past that value, so a later render with
        // no palette change won't trigger again. Example: the third palette change makes 3; its
        // render moves it to 4 and may show an ad.
        if(adChangeCount == 3 || adChangeCount == 10 || adChangeCount == 20 || adChangeCount == 30) {
            adChangeCount++;
            if(showInterstitial) {
                CrashlyticsHelper.logInt("Progress", 6);
                // The ad is shown only if it has finished loading; otherwise this threshold passes
                // with no ad.
                if(interstitialAd.isLoaded())
                    interstitialAd.show();
            }
        }
        // Past 45 the count wraps to 0, so the 3/10/20/30 cycle starts over.
        if(adChangeCount > 45)
            adChangeCount = 0;
    }

    final void dismissProgress() {
        // dismiss() can throw IllegalArgumentException when the dialog's window is no longer
        // attached. Both kinds of failure are only reported, and the field is cleared either way.
        try {
            if(progressDialog != null) {
                if(progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        } catch(IllegalArgumentException iae) {
            NiceHairApp.sendErrorEvent(logTag, "DismissProgressDialog", this);
        } catch(Exception e) {
            NiceHairApp.sendErrorEvent(logTag, "DismissProgressDialog2", this);
        } finally {
            progressDialog = null;
        }
    }

}
