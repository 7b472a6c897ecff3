/*
 * Home screen that takes a face photo from the camera, the gallery or bundled sample assets,
 * stores it in a fixed pair of working files (image and mask), and passes their paths on to the
 * next screen. Each input button goes through handleInputChoice, which makes sure the working
 * files exist and storage write permission is granted before it opens the camera, gallery chooser
 * or sample picker; a permission request resumes the same choice in onRequestPermissionsResult.
 * Camera and gallery results arrive in onActivityResult, and gallery content is copied by a
 * DownloadTask that reports back through onDownloadFinished; both then lead to openLocateHair,
 * while a picked sample goes straight to ActivityEditor. imageFile and maskFile are shared by
 * every path, and each input path deletes them before writing new content. The screen also loads a
 * banner ad and shows tips on the first resume.
 */
package com.brirato.nicehair;

import android.Manifest;
import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.mediation.admob.AdMobExtras;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.brirato.vyslib.AssetUtils;
import com.brirato.vyslib.BitmapLoader;
import com.brirato.vyslib.CrashlyticsHelper;
import com.brirato.vyslib.DebugUtils;
import com.brirato.vyslib.DownloadListener;
import com.brirato.vyslib.DownloadTask;
import com.brirato.vyslib.ImagePickerDialog;
import com.brirato.vyslib.ImagePickerListener;
import com.brirato.vyslib.PlatformUtils;
import com.brirato.vyslib.StorageUtils;
import com.brirato.vyslib.TipsDialogFragment;

import java.io.File;

/**
 * Acts as the sample picker's listener through onItemPicked and as the gallery copy's listener
 * through onDownloadFinished.
 */
public class ActivityHome extends ActivityBase implements ImagePickerListener, DownloadListener {
    private final String TAG                 = "ActivityHome";
    private final String PREFS_NAME          = "nhhomeprefs";
    /**
     * Static, so it belongs to the class rather than to one activity instance;
     * dismissLoadingDialog resets it to null so the next gallery import builds a fresh dialog.
     */
    private static ProgressDialog progressDialog = null;

    /**
     * REQUEST_GALLERY and REQUEST_CAMERA tag startActivityForResult calls so onActivityResult can
     * tell them apart; REQUEST_SAMPLE is compared with the request code the sample picker passes
     * to onItemPicked.
     */
    private final int REQUEST_GALLERY = 2000, REQUEST_CAMERA = 3000, REQUEST_SAMPLE = 4000, REQUEST_CODE_SPARE = 6000;
    private final String SAMPLE_DIR = "sampleimages";
    /**
     * The names are fixed, so every new input replaces the previous one and later screens always
     * receive the same paths.
     */
    private final String WORKING_DIR = "working", IMAGE_FILE_NAME = "human.jpg", MASK_FILE_NAME = "mask.bin";
    /**
     * Both stay null until setupWorkingFiles finds the storage subdirectory, and remain null if it
     * cannot.
     */
    private File imageFile = null, maskFile = null;

    //dialogs
    private DialogFragment sampleDialog = null, tipsDialog = null;

    private AdView adView = null;

    /**
     * These values serve as both permission request codes and choice selectors, so they must
     * differ from one another for the switch in onRequestPermissionsResult to resume the right
     * choice.
     */
    private final int PERMISSION_CAMERA = 1001, PERMISSION_GALLERY = 1002, PERMISSION_SAMPLES = 1003;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //finish a duplicate instance started from the launcher
        if (!isTaskRoot()) {
            final Intent intent = getIntent();
            final String intentAction = intent.getAction();
            // Only a launcher MAIN intent on an instance that is not the task root counts as a
            // duplicate; other intents that open this screen inside an existing task are kept.
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && intentAction != null && intentAction.equals(Intent.ACTION_MAIN)) {
                finish();
                // Returning here skips layout, ad and bitmap setup for an instance that is already
                // finishing.
                return;
            }
        }

        CrashlyticsHelper.logBoolean(TAG, true);

        setContentView(R.layout.activity_home);

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        adView = (AdView)this.findViewById(R.id.Home_adView);
        // These extras style the ad with the app's own colours, read as strings from the colour
        // resources.
        final Bundle extras = new Bundle();
        extras.putString("color_bg", this.getResources().getString(R.color.primary));
        extras.putString("color_bg_top", this.getResources().getString(R.color.primary));
        extras.putString("color_link", this.getResources().getString(R.color.primary_text));
        extras.putString("color_text", this.getResources().getString(R.color.primary_text));
        extras.putString("color_url", this.getResources().getString(R.color.primary_text));
        final AdMobExtras adMobExtras = new AdMobExtras(extras);
        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();

        // In debug builds, every listed test device and the emulator are registered, so requests
        // from them get test ads.
        if (DebugUtils.isDebugBuild(this.getApplicationContext())) {
            String[] testIDs = this.getResources().getStringArray(R.array.test_device_ids);
            for (String testID : testIDs)
                adRequestBuilder.addTestDevice(testID);
            adRequestBuilder.addTestDevice(AdRequest.DEVICE_ID_EMULATOR);
        }
        final AdRequest adRequest = adRequestBuilder.addNetworkExtras(adMobExtras).build();
        adView.loadAd(adRequest);

        // RGB_565 uses 2 bytes per pixel instead of ARGB_8888's 4, so a 512 by 512 background
        // takes 512 KB rather than 1 MB; the decoded size is capped by the size PlatformUtils
        // returns.
        Point maxdim = PlatformUtils.getMaxImageSize(this, 512);
        final ImageView imageView = (ImageView)this.findViewById(R.id.imageViewHome);
        final Bitmap imageBitmap = BitmapLoader.loadResourceBitmap(this.getResources(), R.drawable.bg, maxdim.x, maxdim.y, Bitmap.Config.RGB_565);
        imageView.setImageBitmap(imageBitmap);
        // The working files may stay null here; handleInputChoice tries again before any input is
        // taken.
        setupWorkingFiles();
    }

    @Override
    public void onPause() {
        if (adView != null)
            adView.pause();
        // dismissAllowingStateLoss does not throw if the instance state has already been saved,
        // which can happen around pause.
        if (sampleDialog != null)
            sampleDialog.dismissAllowingStateLoss();
        if (tipsDialog != null)
            tipsDialog.dismissAllowingStateLoss();
        dismissLoadingDialog();
        super.onPause();
    }

    @Override
    public void onResume() {
        final int playServicesStatus = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (playServicesStatus !=  ConnectionResult.SUCCESS)
            NiceHairApp.sendErrorEvent(TAG, "GPSErr:" + playServicesStatus, this);
        CrashlyticsHelper.logInt("GPS", playServicesStatus);

        if (adView != null)
            adView.resume();
        final SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // The flag defaults to true, so help shows on the first resume, and it is cleared before
        // showing so later resumes skip it.
        if (prefs.getBoolean("bfirsttime", true)) {
            prefs.edit().putBoolean("bfirsttime", false).apply();
            showHelp();
        }
        super.onResume();
    }

    @Override
    public void onDestroy() {
        final ImageView imageView = (ImageView)this.findViewById(R.id.imageViewHome);
        if (imageView != null) {
            final Drawable drawable = imageView.getDrawable();
            if (drawable instanceof BitmapDrawable) {
                // The view is cleared before the bitmap is recycled, so it never tries to draw a
                // recycled bitmap.
                final Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                imageView.setImageDrawable(null);
                if (bitmap != null)
                    bitmap.recycle();
            }
        }

        if (adView != null) {
            // The ad view is detached from its parent before destroy, and adView is then set to
            // null so later pause and resume calls skip it.
            ViewGroup parent = (ViewGroup)adView.getParent();
            if(parent != null)
                parent.removeView(adView);
            adView.destroy();
            adView = null;
        }

        super.onDestroy();
    }

    @Override
    public final void showHelp() {
        // Four drawables, four tip strings and four ints are passed as parallel arrays of equal
        // length.
        tipsDialog = TipsDialogFragment.newInstance(new int[]{R.drawable.tip_darkhair1, R.drawable.tip_darkhair2,
                R.drawable.tip_bg1, R.drawable.tip_bg2}, new String[]{this.getString(R.string.tip_bestimage_1),
                this.getString(R.string.tip_bestimage_2), this.getString(R.string.tip_bestimage_3),
                this.getString(R.string.tip_bestimage_4)}, new int[]{1, 2, 1, 2});

        FragmentTransaction ft = this.getFragmentManager().beginTransaction();
        ft.add(tipsDialog, "fragment_hometips");
        // Committing with state loss allowed keeps the call from onResume from throwing if state
        // has already been saved.
        ft.commitAllowingStateLoss();
    }

    // sets up the working image and mask files
    private void setupWorkingFiles() {
        final File workingDir = StorageUtils.getSubDir(WORKING_DIR, this);
        // On failure the fields keep their previous values (null on the first call), and only an
        // error event is sent.
        if (workingDir == null)
            NiceHairApp.sendErrorEvent(TAG, "GetStorage_WorkingDirIsNull", this);
        else {
            imageFile = new File(workingDir, IMAGE_FILE_NAME);
            maskFile = new File(workingDir, MASK_FILE_NAME);
        }
    }

    private void deleteWorkingFiles() {
        // Only files that exist are deleted; a failed delete is reported, and the caller carries
        // on.
        if (imageFile != null)
            if (imageFile.exists() && !imageFile.delete())
                NiceHairApp.sendErrorEvent(TAG, "DeleteWorkingImFAIL", this);
        if (maskFile != null)
            if (maskFile.exists() && !maskFile.delete())
                NiceHairApp.sendErrorEvent(TAG, "DeleteWorkingMaskFAIL", this);
    }

    public void buttonCameraOnClick(View view) {
        NiceHairApp.sendEvent(TAG, "SelectInput", "Camera", this);
        handleInputChoice(PERMISSION_CAMERA);
    }

    public void buttonGalleryOnClick(View view) {
        NiceHairApp.sendEvent(TAG, "SelectInput", "Gallery", this);
        handleInputChoice(PERMISSION_GALLERY);
    }

    public void buttonSampleOnClick(View view) {
        NiceHairApp.sendEvent(TAG, "SelectInput", "Samples", this);
        handleInputChoice(PERMISSION_SAMPLES);
    }

    /**
     * request_code is both the permission request code and the choice selector, so a request made
     * here resumes the same choice in onRequestPermissionsResult. Below M the permission is
     * granted at install and the choice runs at once. Every choice writes to the working files,
     * so none starts while there are none.
     */
    private void handleInputChoice(int request_code) {
        if (imageFile == null)
            setupWorkingFiles();
        // Checks again after the retry; if storage is still unavailable, the user sees the
        // failed-download message and nothing opens.
        if (imageFile == null) {
            PlatformUtils.showToast(this.getString(R.string.faileddownload), Toast.LENGTH_LONG, this);
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // When the user has refused before, a toast explaining the need is shown before
                // asking again.
                if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE))
                    PlatformUtils.showToast(this.getString(R.string.needwritepermission2), 2, this);
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request_code);
                // The choice waits for onRequestPermissionsResult, which receives request_code
                // back unchanged.
                return;
            }
        }
        if (request_code == PERMISSION_CAMERA)
            openCamera();
        else if (request_code == PERMISSION_GALLERY)
            openGalleryPicker();
        else if (request_code == PERMISSION_SAMPLES)
            openSamplePicker();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only one permission is requested, so the first result decides; an empty array, which an
        // interrupted request gives, counts as a denial.
        if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)
            PlatformUtils.showToast(this.getString(R.string.needwritepermission), 2, this);
        else
            switch (requestCode) {
                case PERMISSION_CAMERA:
                    openCamera();
                    break;
                case PERMISSION_GALLERY:
                    openGalleryPicker();
                    break;
                case PERMISSION_SAMPLES:
                    openSamplePicker();
                    break;
            }
    }

    private void openSamplePicker() {
        // The same asset listing is repeated in onItemPicked to turn the picked index back into a
        // name, so both calls must return the names in the same order.
        String[] sampleImageNames = AssetUtils.listAssets(SAMPLE_DIR, ".jpg", this);
        if (sampleImageNames == null || sampleImageNames.length <= 0) {
            NiceHairApp.sendErrorEvent(TAG, "nosampleimages", this);
        }
        // The dialog reports its selection to this activity's onItemPicked.
        sampleDialog = ImagePickerDialog.newInstance(this, sampleImageNames, this.getString(R.string.dialog_title_samples));

        FragmentTransaction ft = this.getFragmentManager().beginTransaction();
        ft.add(sampleDialog, "fragment_sampleimpick");
        ft.commitAllowingStateLoss();
    }

    @Override
    public final void onItemPicked(final int selectedItem, int requestCode) {
        if (requestCode == REQUEST_SAMPLE) {
            // The index is valid only against a listing in the same order as the one shown in the
            // picker.
            String[] sampleImageNames = AssetUtils.listAssets(SAMPLE_DIR, ".jpg", this);
            if (sampleImageNames == null || sampleImageNames.length <= 0) {
                NiceHairApp.sendErrorEvent(TAG, "nosampleimages", this);
                return;
            }

            final String imageName = sampleImageNames[selectedItem];
            // Each sample's mask asset has the same base name with an .mbin extension, for example
            // face1.jpg gives face1.mbin; every ".jpg" in the name is replaced.
            final String maskName = imageName.replace(".jpg", ".mbin");
            NiceHairApp.sendEvent(TAG, "SampleImage", imageName, this);

            // Clearing first keeps a failed copy from leaving an older image or mask in place.
            deleteWorkingFiles();

            int errCodeImage = AssetUtils.copyAsset(imageName, imageFile.getAbsolutePath(), this);
            if (errCodeImage != 0)
                NiceHairApp.sendErrorEvent(TAG, "samplecopy_im_fail:" + errCodeImage, this);
            int errCodeMask = AssetUtils.copyAsset(maskName, maskFile.getAbsolutePath(), this);
            if (errCodeMask != 0)
                NiceHairApp.sendErrorEvent(TAG, "samplecopy_mask_fail:" + errCodeMask, this);

            // The editor opens only when both copies return 0; the existence checks that follow
            // only send error events.
            if (errCodeImage == 0 && errCodeMask == 0) {
                if (!imageFile.exists())
                    NiceHairApp.sendErrorEvent(TAG, "SampleImFileMissing", this);
                if (!maskFile.exists())
                    NiceHairApp.sendErrorEvent(TAG, "SampleMaskFileMissing", this);

                Intent intent = new Intent(this, ActivityEditor.class);
                // The editor receives a sample flag and both working paths, because a sample
                // already comes with its mask.
                intent.putExtra("iin_sampleim", true);
                intent.putExtra("iin_imfile", imageFile.getAbsolutePath());
                intent.putExtra("iin_maskfile", maskFile.getAbsolutePath());
                this.startActivity(intent);
            }
        }

        // The dialog is dismissed for any request code, including non-sample picks.
        if (sampleDialog != null)
            sampleDialog.dismissAllowingStateLoss();
    }

    private void openGalleryPicker() {
        final Intent getImageIntent = new Intent(Intent.ACTION_GET_CONTENT);
        getImageIntent.setType("image/*");

        // The availability check covers devices without an image content picker; the catch covers
        // the chooser launch failing anyway.
        if (!PlatformUtils.isIntentAvailable(getImageIntent, this)) {
            NiceHairApp.sendErrorEvent(TAG, "NoGalleryIntent", this);
            PlatformUtils.showToast(this.getString(R.string.err_no_gallery), Toast.LENGTH_LONG, this);
        } else {
            try {
                this.startActivityForResult(Intent.createChooser(getImageIntent, this.getString(R.string.dialog_title_choosegallery)), REQUEST_GALLERY);
            } catch (ActivityNotFoundException e) {
                NiceHairApp.sendErrorEvent(TAG, "NoGalleryIntent2", this);
                PlatformUtils.showToast(this.getString(R.string.err_no_gallery), Toast.LENGTH_LONG, this);
            }
        }
    }

    private void openCamera() {
        // Clearing the old image first means that, after the result, the image file exists only if
        // the camera wrote it.
        deleteWorkingFiles();
        final Uri imageCaptureUri = Uri.fromFile(imageFile);

        final Intent takePicture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // With EXTRA_OUTPUT set, the camera writes the full image to imageFile instead of
        // returning a thumbnail in the result intent.
        takePicture.putExtra(MediaStore.EXTRA_OUTPUT, imageCaptureUri);

        if (!PlatformUtils.isIntentAvailable(takePicture, this)) {
            NiceHairApp.sendErrorEvent(TAG, "NoCameraIntent", this);
            PlatformUtils.showToast(this.getString(R.string.err_no_camera), Toast.LENGTH_LONG, this);
        } else
            this.startActivityForResult(takePicture, REQUEST_CAMERA);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_GALLERY) {
            if (resultCode == RESULT_OK && data != null) {
                // The gallery returns a content URI, not a file, so its bytes are copied into
                // imageFile in the background.
                Uri imageUri = data.getData();
                deleteWorkingFiles();
                if (!this.isFinishing()) {
                    // A dialog that is already showing is reused rather than stacked.
                    if (progressDialog == null || !progressDialog.isShowing()) {
                        progressDialog = new ProgressDialog(this);
                        progressDialog.setTitle(this.getString(R.string.dialog_progress_title_downloadimage));
                        progressDialog.setMessage(this.getString(R.string.dialog_progress_msg_downloadimage));
                        progressDialog.setIndeterminate(true);
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        progressDialog.setCancelable(true);
                        progressDialog.setIndeterminate(true);
                        progressDialog.show();
                    }
                }
                // This activity is passed as the listener, so onDownloadFinished handles both
                // success and failure and closes the dialog.
                new DownloadTask(this, imageUri, imageFile.getAbsolutePath(), this).execute();
            } else if (resultCode == RESULT_CANCELED) {
            } else {
                NiceHairApp.sendErrorEvent(TAG, "galleryfail", this);
            }
        }
        if (requestCode == REQUEST_CAMERA) {
            if (resultCode == RESULT_OK) {
                // If the working files were never set up, they are rebuilt so the existence check
                // below has a path.
                if (imageFile == null) {
                    NiceHairApp.sendErrorEvent(TAG, "im_path_null_on_camera", this);
                    setupWorkingFiles();
                }
                // Because the capture was directed to imageFile, its existence is the success
                // test.
                if (imageFile.exists())
                    openLocateHair();
                else {
                    NiceHairApp.sendErrorEvent(TAG, "CameraCapture1_" + imageFile.getAbsolutePath(), this);
                    PlatformUtils.showToast(this.getString(R.string.err_image_capture), Toast.LENGTH_LONG, this);
                }
            } else if (resultCode == RESULT_CANCELED) {
            } else {
                NiceHairApp.sendErrorEvent(TAG, "CameraCapture2_Failed", this);
                PlatformUtils.showToast(this.getString(R.string.err_image_capture), Toast.LENGTH_LONG, this);
            }
        }
    }

    private void openLocateHair() {
        // Any old mask is removed so the next screen starts without one at MASKFILENAME; a missing
        // image is only reported, and the screen still opens.
        if (maskFile.exists()) {
            if (!maskFile.delete())
                NiceHairApp.sendErrorEvent(TAG, "DelMaskFileFAIL", this);
        }
        if (!imageFile.exists())
            NiceHairApp.sendErrorEvent(TAG, "ImFileMissing", this);
        final String inputImFileName = imageFile.getAbsolutePath();
        final String outputMaskFileName = maskFile.getAbsolutePath();

        final Intent intent = new Intent(this, ActivityLocateHair.class);
        intent.putExtra("IMFILENAME", inputImFileName);
        intent.putExtra("MASKFILENAME", outputMaskFileName);
        this.startActivity(intent);
    }

    @Override
    public final void onDownloadFinished(int errCode, Uri imFile, String outFile) {
        // The dialog is closed on both outcomes; errCode 0 means the copy succeeded.
        dismissLoadingDialog();
        if (errCode == 0)
            openLocateHair();
        else {
            //delete file on error
            File file = new File(outFile);
            if (file.exists())
                file.delete();
            NiceHairApp.sendErrorEvent(TAG, "DownloadImage:" + errCode, this);
            // A second event records the source URI and target path, joined by '#'.
            NiceHairApp.sendErrorEvent(TAG, "DownloadImage:" + imFile + "#" + outFile, this);
            PlatformUtils.showToast(this.getString(R.string.faileddownload), Toast.LENGTH_LONG, this);
        }
    }

    private void dismissLoadingDialog() {
        try {
            // A dismiss after the owning window has gone can throw, so failures are reported
            // instead of crashing.
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
        } catch (IllegalArgumentException e) {
            NiceHairApp.sendErrorEvent(TAG, "DismissProgressDialog", this);
            return;
        } catch (Exception e) {
            NiceHairApp.sendErrorEvent(TAG, "DismissProgressDialog2", this);
            return;
        } finally {
            // This runs even after the returns in the catch blocks, so the field is always null
            // afterwards.
            progressDialog = null;
        }
    }
}
