/*
 * Lets the user mark the hair region of a photo by painting on it, erase strokes, or switch to a
 * zoom tool, then saves the painted mask in the background. The image and mask paths arrive as
 * intent extras; each resume starts a LoadBitmapTask for the image unless one is still running,
 * and the Next button starts a SaveMaskTask with the canvas's edit bitmap. The brush size lives in
 * brushSizeRatio and is pushed to the ImageViewAndPaint canvas and the preview. The progress
 * dialogs are static fields that the show and dismiss helpers create and clear, and onPause
 * cancels running tasks and dismisses both dialogs.
 */
package com.brirato.nicehair;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.mediation.admob.AdMobExtras;
import com.brirato.vyslib.CrashlyticsHelper;
import com.brirato.vyslib.DebugUtils;
import com.brirato.vyslib.PlatformUtils;
import com.brirato.vyslib.TipsDialogFragment;
import com.brirato.vyslib.imagezoom.DisplayType;
import com.brirato.vyslib.imagezoom.graphics.ZoomBitmapDrawable;

import java.io.File;

public class ActivityLocateHair extends ActivityBase {
    private final String logTag = "ActivityLocateHair";
	String imageFileName = null, maskFileName = null;
	
	/**
	 * The tool modes; mode decides whether the brush preview is drawn and in which colour.
	 */
	private final int MODE_ERASE = 0, MODE_PAINT = 1, MODE_ZOOM = 2; 
	int mode = MODE_PAINT;
	
	// Status of the brush seek bars. Range 0.0 - 1.0
	float brushSizeRatio = 0.5f;
	
	// The brush size varies between 20 and 100 before conversion to pixels
	private final int minBrushSize = 20;
	
	/**
	 * Serves as the seek bar's maximum and as the top of the brush size range before dp
	 * conversion, so the size runs from 20 at ratio 0 to 100 at ratio 1.
	 */
	private final int brushSeekMax = 100; 
	
	// Brush preview
	ImageView brushPreviewView = null;
	
	// Task that loads the background image
	LoadBitmapTask loadTask = null;
	
	// Task that saves the mask
	SaveMaskTask saveTask = null;
	
	private final boolean tipsEnabled = true;
	
	private AdView adView = null;
	
	/**
	 * Static, so these dialog references are shared across every instance of the activity; the
	 * dismiss helpers always reset them to null.
	 */
	static ProgressDialog loadImageDialog = null, saveMaskDialog = null;
	
	ImageViewAndPaint imageCanvas = null;
	
	/**
	 * Kept so onPause can dismiss the tips dialog before the activity leaves the screen.
	 */
	private DialogFragment tipsFragment = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_locate_hair);
		
        CrashlyticsHelper.logBoolean(logTag, true);
		
		// Get and set up action bar
		final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// Ad stuff
		adView = (AdView) findViewById(R.id.hairloc_adView);
		
		// Colour strings are passed to AdMob as network extras along with the ad request.
		Bundle extras = new Bundle();
		extras.putString("color_bg", getResources().getString(R.color.primary));
		extras.putString("color_bg_top", getResources().getString(R.color.primary));
		extras.putString("color_link", getResources().getString(R.color.primary_text));
		extras.putString("color_text", getResources().getString(R.color.primary_text));
		extras.putString("color_url", getResources().getString(R.color.primary_text));
						
		AdMobExtras admobExtras = new AdMobExtras(extras);
		AdRequest.Builder builder =  new AdRequest.Builder();
		
		// Debug builds register the listed test devices and the emulator, so ads are requested in
		// test mode.
		if (DebugUtils.isDebugBuild(getApplicationContext())) {
			String[] testDevices = getResources().getStringArray(R.array.test_device_ids);
			for (String s : testDevices) builder.addTestDevice(s);
			
			// Add in the emulator AdId
			builder.addTestDevice(AdRequest.DEVICE_ID_EMULATOR);
		}
						
		AdRequest adRequest = builder.addNetworkExtras(admobExtras).build();
		adView.loadAd(adRequest);
		
		// Ad stuff over
		
		// Get intent, file names
		Intent getAppIntent = getIntent();
		// Both paths are required: the image is loaded in onResume and the mask is written to
		// maskFileName when Next is pressed.
		imageFileName = getAppIntent.getStringExtra("IMFILENAME");
		maskFileName = getAppIntent.getStringExtra("MASKFILENAME");
		
    	// Set up the canvas and apply the brush size to it
		imageCanvas = (ImageViewAndPaint) findViewById(R.id.canvas);
		// The brush size is applied before the seek listener is attached, so the canvas starts
		// with the ratio's size.
		imageCanvas.setDisplayType(DisplayType.FIT_TO_SCREEN);
		applyBrushSize();
		
		// Seek bar stuff
       	SeekBar seekBar = (SeekBar) findViewById(R.id.seek_brushsize);
    	seekBar.setMax(brushSeekMax);
    	// The ratio becomes a progress value with rounding: 0.5 gives (int)(0.5 + 50) = 50.
    	seekBar.setProgress((int) (0.5 + (brushSizeRatio * 100)));
    	
    	LocateHairSeekListener seekListener = new LocateHairSeekListener(this);
    	seekBar.setOnSeekBarChangeListener(seekListener);
      	
      	// Reset the brush preview
      	resetBrushPreview();
      	
      	// Start in paint mode
      	buttonPaintOnClick(null);
      	
      	// Check the file names passed in the intent
		if ((imageFileName == null) || (maskFileName == null)) {
			// Each missing name is reported on its own, then a toast is shown; the activity is not
			// finished here.
			if (imageFileName == null) NiceHairApp.sendErrorEvent(logTag, "imfileNULL", this); 
			if (maskFileName == null) NiceHairApp.sendErrorEvent(logTag, "maskfileNULL", this); 
			
    	    String errorString = getString(R.string.error_imagefile);

			PlatformUtils.showToast(errorString, Toast.LENGTH_LONG, this);
		} else {
			// Check if it exists
			File nextFile = new File(imageFileName);
			// A missing image file is only reported; loading still proceeds in onResume.
			if (!nextFile.exists()) NiceHairApp.sendErrorEvent(logTag, "noimage", this);
		}
	}

    @Override
    protected void onPause() {
        // The dialogs are dismissed before the activity is paused so they do not outlive its
        // window.
        if (tipsFragment != null) tipsFragment.dismissAllowingStateLoss();
        if (adView != null) adView.pause();
    	dismissLoadDialog();
    	dismissSaveDialog();
    	    	
    	// If there was a async task running, kill it hard
    	if (loadTask != null) if (loadTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
    		// cancel(true) may interrupt the worker thread; the field is cleared so the next
    		// onResume starts a fresh load.
    		loadTask.cancel(true);
    		loadTask = null;
    	}

    	if (saveTask != null) if (saveTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
    		saveTask.cancel(true);
    		saveTask = null;
    	}
    	
    	super.onPause();
    }    	
    
    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) adView.resume();
        
        // Remove certain items from the action bar
        hideHelpItem = false;
        hideMoreAppsItem = true;
        hideEmailItem = true;
        hideLoveItem = true;
        // invalidateOptionsMenu asks Android to rebuild the options menu once the hide flags have
        // been set.
        this.invalidateOptionsMenu();
        
    	boolean needToCreate = true;
    	
    	// A new load starts unless the current task is still running; because onPause clears a
    	// running task and a finished one no longer reports RUNNING, every resume after a pause
    	// loads the image again.
    	if (loadTask != null) if (loadTask.getStatus().equals(AsyncTask.Status.RUNNING)) needToCreate = false;
    	else if (loadTask != null) if (loadTask.getStatus().equals(AsyncTask.Status.PENDING)){
    		// Dunno what should be done here..
    	}
    	if (needToCreate) {
    		// Work out the max size of the page
            Point maxSize = PlatformUtils.getMaxImageSize(this, 1024);
    		
    		// init must come before execute so the task has the file name and the size limit when
    		// it runs.
    		loadTask = new LoadBitmapTask(this);
    		loadTask.init(this.imageFileName, maxSize.x, maxSize.y);
    		loadTask.execute();
    	}
    }
    
    @Override
    protected void onDestroy() {
    	if (imageCanvas != null) {
    		// Try and recover the memory taken up by the Bitmaps and Canvas objects

    		ZoomBitmapDrawable background = (ZoomBitmapDrawable) imageCanvas.getDrawable();
    		// The drawable is detached from the view before its bitmap is recycled, so the view
    		// never draws a recycled bitmap.
    		if (background != null) {
    			Bitmap bitmapBkd = background.getBitmap();
    			imageCanvas.setImageDrawable(null);
    			imageCanvas.setImageBitmap(null);
    			if (bitmapBkd != null) {
       				bitmapBkd.recycle();
    			}
    		}
    		
    		// Drops the canvas's references to its editing bitmap and canvas.
    		imageCanvas.editBitmap = null;
    		imageCanvas.editCanvas = null;
    	}
    	
    	if (adView != null) {        	
        	// The ad view is taken out of its parent before being destroyed.
        	ViewGroup parentView = (ViewGroup) adView.getParent();
        	if (parentView != null) parentView.removeView(adView);
        	
    		adView.destroy();
    		adView = null;
    	}
    	
    	loadTask = null;
    	saveTask = null;
    	
    	super.onDestroy();
    }

    // Ask for confirmation before leaving through the up button
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // One listener handles both the Yes and No buttons of the confirmation dialog.
                DialogInterface.OnClickListener dialogClickListener = new LocateHairDialogListener(this);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.dialog_msg_goup).setPositiveButton(R.string.dialog_btn_yes, dialogClickListener);
            	builder.setTitle(R.string.dialog_title_goup);
                builder.setNegativeButton(R.string.dialog_btn_no, dialogClickListener);
                builder.create().show();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }
    
    // Retrieve the saved state
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    	// Falls back to the middle of the range, 0.5, when the key is absent.
    	if (savedInstanceState != null) {
    		// Get the brush size slider position
    		brushSizeRatio = savedInstanceState.getFloat("optsliderbrushsize", 0.5f);
    	}
    	
        super.onRestoreInstanceState(savedInstanceState);
    }

    // Save the state
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
    	// Store the current seek positions in an "outstate" bundle
    	savedInstanceState.putFloat("optsliderbrushsize", brushSizeRatio);

    	// Call super()
        super.onSaveInstanceState(savedInstanceState);
    };   
    
	@Override
	public final void showHelp() {		
		// The three arrays run in parallel: entry i of each describes the same tip page.
		int[] imageIds = new int[] {	R.drawable.tip_hair1,
										R.drawable.tip_hair2,
										R.drawable.tip_hair3 };
		
		String[] tips = new String[] {	getString(R.string.tip_hairselect_1),
										getString(R.string.tip_hairselect_2),
										getString(R.string.tip_hairselect_3) };
		
		int[] imageOrientations = new int[] { 0, 1, 2 };
		
		tipsFragment = TipsDialogFragment.newInstance(imageIds, tips, imageOrientations);
		
		FragmentManager fragmentManager = getFragmentManager();
	    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

	    // Added without a container, so the fragment shows as a dialog; committing while allowing
	    // state loss avoids an exception if state was already saved.
	    fragmentTransaction.add(tipsFragment, "fragment_loctips");
	    fragmentTransaction.commitAllowingStateLoss();
	}
    
    private void setBrushSizeVisible(boolean visible) {
    	LinearLayout brushLayout = (LinearLayout) findViewById(R.id.layout_brushsize);

    	if (brushLayout != null) {
	    	// INVISIBLE rather than GONE keeps the layout's space, so the rest of the screen does
	    	// not move when zoom mode hides it.
	    	if (visible) brushLayout.setVisibility(View.VISIBLE);
	    	else brushLayout.setVisibility(View.INVISIBLE);
    	}
    }
    
    /**
     * Draws a circle of the current brush size into the brush preview,
     * unless the zoom tool is active.
     */
    final void drawBrushPreview() {
        // In zoom mode the preview is left unchanged.
        if (mode != MODE_ZOOM) {
            int brushSize = getBrushSizePx();

            if (brushPreviewView == null) brushPreviewView = (ImageView) findViewById(R.id.imbrushsize);

            if (brushPreviewView != null) {
                brushPreviewView.setVisibility(ImageView.VISIBLE);
                brushPreviewView.setImageBitmap(null);

                // The preview bitmap is square, one brush diameter on each side, and cleared to
                // fully transparent.
                Bitmap previewBitmap = Bitmap.createBitmap(brushSize, brushSize, Bitmap.Config.ARGB_8888);
                previewBitmap.eraseColor(0);

                // For a 60 px brush the radius is 30; a 1 px brush gives 0, raised to 1 so the
                // circle is not empty.
                int radius = (int) (brushSize / 2.0f);
                if (radius <= 0) radius = 1;

                Canvas previewCanvas = new Canvas(previewBitmap);

                Paint brushPaint = new Paint();
                brushPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                if (mode == MODE_PAINT) brushPaint.setColor(0x99FF0000);
                else brushPaint.setColor(0xFFFFFFFF);

                Paint outlinePaint = new Paint();
                outlinePaint.setStyle(Paint.Style.FILL_AND_STROKE);
                outlinePaint.setColor(0xFF888888);

                // Grey outline, then the brush colour inside it
                previewCanvas.drawCircle(radius, radius, radius, outlinePaint);
                // The brush colour is drawn 2 px smaller than the grey circle, leaving a 2 px grey
                // ring; the red-tinted colour marks paint mode and white marks erase mode.
                previewCanvas.drawCircle(radius, radius, radius - 2, brushPaint);

                brushPreviewView.setImageBitmap(previewBitmap);
            }
        }
    }
    
    /**
     * Hides the preview and frees its bitmap reference; GONE also removes its layout space.
     */
    final void resetBrushPreview() {
        if (brushPreviewView == null) brushPreviewView = (ImageView) findViewById(R.id.imbrushsize);
        
        if (brushPreviewView != null) {
        	brushPreviewView.setVisibility(ImageView.GONE);
        	brushPreviewView.setImageBitmap(null);
        }
    }
    
    final int getBrushSizePx() {
    	// The ratio is mapped linearly onto 20 to 100 and then converted from dp to pixels; ratio
    	// 0.5 gives 20 + 80 × 0.5 = 60 before conversion.
    	int integralBrushSize = (int) (minBrushSize + ((brushSeekMax - minBrushSize) * (brushSizeRatio)));
    	
    	return (int) (PlatformUtils.dpToPx(integralBrushSize, getResources()));
    }
    
    /**
     * Applies the current brush size to the canvas.
     */
    public final void applyBrushSize() {
    	int brushSize = getBrushSizePx();
    	
    	// A missing canvas is reported instead of throwing.
    	if (imageCanvas != null) imageCanvas.setBrushSize(brushSize);
    	else NiceHairApp.sendErrorEvent(logTag, "ImageCanvasNull_SetBrush", this);
    }
   
    /**
     * Returns all three tool buttons to their unselected icon and white text; each mode handler
     * then highlights only its own button.
     */
    private void resetToolButtons() {
    	ImageView resetImView = null;
		TextView resetTextView = null;

		resetImView = (ImageView) findViewById(R.id.imbtn_paintim);
		resetTextView = (TextView) findViewById(R.id.imbtn_painttxt);
		if (resetImView != null) resetImView.setImageResource(R.drawable.ic_btn_paint);
		if (resetTextView != null) resetTextView.setTextColor(0xFFFFFFFF);
		
		resetImView = (ImageView) findViewById(R.id.imbtn_eraseim);		
		resetTextView = (TextView) findViewById(R.id.imbtn_erasetxt);		
		if (resetImView != null) resetImView.setImageResource(R.drawable.ic_btn_eraser);		
		if (resetTextView != null) resetTextView.setTextColor(0xFFFFFFFF);		
		
		resetImView = (ImageView) findViewById(R.id.imbtn_zoomim);		
		resetTextView = (TextView) findViewById(R.id.imbtn_zoomtxt);		
		if (resetImView != null) resetImView.setImageResource(R.drawable.ic_action_zoom);
				
		if (resetTextView != null) resetTextView.setTextColor(0xFFFFFFFF);
    }
    
    /**
     * Switch or stay in the 'paint mode'
     */
    public void buttonPaintOnClick(View v) {
    	mode = MODE_PAINT;
    	
    	resetToolButtons();

    	// Alter the images and text
    	setBrushSizeVisible(true);
    	
        TextView brushText = (TextView) findViewById(R.id.txt_brushsize);
        
        if (brushText != null) brushText.setText(R.string.seek_brushsize);
        
    	ImageView altImView = null;
		TextView altTextView = null;

		altImView = (ImageView) findViewById(R.id.imbtn_paintim);
		altTextView = (TextView) findViewById(R.id.imbtn_painttxt);
		// The active tool is shown with its alternate icon and yellow text.
		if (altImView != null) altImView.setImageResource(R.drawable.ic_btn_paint2);
		if (altTextView != null) altTextView.setTextColor(0xFFFFFF00);		
		
		// Initialise the ImageViewAndPaint object.
		if (imageCanvas != null) {
			// initPaints is passed false for painting and true for erasing; passThrough is cleared
			// in both brush modes and set only by zoom mode.
			imageCanvas.initPaints(false);
			imageCanvas.passThrough = false;
		} else NiceHairApp.sendErrorEvent(logTag, "ImageCanvasNull_OnPaint", this);
    }
    
    /**
     * Switch to erase mode
     */
    public void buttonEraseOnClick(View v) {
    	mode = MODE_ERASE;
    	
    	resetToolButtons();

    	// change the brush size and text
    	setBrushSizeVisible(true);

        TextView brushText = (TextView) findViewById(R.id.txt_brushsize);
        
        if (brushText != null) brushText.setText(R.string.seek_erasesize);
    	
    	ImageView altImView = null;
		TextView altTextView = null;

		altImView = (ImageView) findViewById(R.id.imbtn_eraseim);
		altTextView = (TextView) findViewById(R.id.imbtn_erasetxt);
		if (altImView != null) altImView.setImageResource(R.drawable.ic_btn_eraser2);
		if (altTextView != null) altTextView.setTextColor(0xFFFFFF00);		
    	
		// Initialise the ImageViewAndPaint object.
		if (imageCanvas != null) {
			imageCanvas.initPaints(true);
			imageCanvas.passThrough = false;
		} else NiceHairApp.sendErrorEvent(logTag, "ImageCanvasNull_OnErase", this);
    }
    
    /**
     * Switch to zoom mode
     */
    public void buttonZoomOnClick(View v) {
    	mode = MODE_ZOOM;
    	
    	resetToolButtons();

    	// Hide the brush size controls
    	setBrushSizeVisible(false);
    	
    	ImageView altImView = null;
		TextView altTextView = null;

		altImView = (ImageView) findViewById(R.id.imbtn_zoomim);
		altTextView = (TextView) findViewById(R.id.imbtn_zoomtxt);
		if (altImView != null) altImView.setImageResource(R.drawable.ic_action_zoom2);		
		if (altTextView != null) altTextView.setTextColor(0xFFFFFF00);		
    	
		if (imageCanvas != null) {
			// Zoom mode does not call initPaints, so the paints from the previous brush mode stay
			// in place for when a brush mode is chosen again.
			imageCanvas.passThrough = true;
		} else NiceHairApp.sendErrorEvent(logTag, "ImageCanvasNull_OnZoom", this);
    }
    
    /**
     * Save the mask in the background.
     */
    public void buttonNextOnClick(View v) {
    	// Save the mask
		final Bitmap imageData = imageCanvas.editBitmap;

		boolean needToCreate = true;
    	
    	// Only one save may run at a time; a press while saving does nothing.
    	if (saveTask != null) if (saveTask.getStatus().equals(AsyncTask.Status.RUNNING)) needToCreate = false;
    	else if (saveTask != null) if (saveTask.getStatus().equals(AsyncTask.Status.PENDING)){
    		// Dunno what should be done here..
    	}

    	if (needToCreate) {    	
	    	// Each save uses a new task, since an AsyncTask can be executed only once.
	    	saveTask = new SaveMaskTask(this);    	
	    	saveTask.init(imageData, this.maskFileName);
	
	    	saveTask.execute();
    	}
    }
    
	final void showLoadDialog() {
		// A new dialog is built only when none is showing, so repeated calls do not stack dialogs.
		if (loadImageDialog == null || !loadImageDialog.isShowing()) {
			loadImageDialog = new ProgressDialog(this);
			loadImageDialog.setTitle(getString(R.string.dialog_progress_title_loadimage));
			loadImageDialog.setMessage(getString(R.string.dialog_progress_msg_loadimage));
			loadImageDialog.setIndeterminate(true);
			loadImageDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			loadImageDialog.setCancelable(true);
			loadImageDialog.setIndeterminate(true);
			loadImageDialog.show();
		}
	}

	final void showSaveDialog() {
		if (saveMaskDialog == null || !saveMaskDialog.isShowing()) {
			saveMaskDialog = new ProgressDialog(this);
			saveMaskDialog.setTitle(getString(R.string.dialog_progress_title_savemask));
			saveMaskDialog.setMessage(getString(R.string.dialog_progress_msg_savemask));
			saveMaskDialog.setIndeterminate(true);
			saveMaskDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			saveMaskDialog.setCancelable(true);
			saveMaskDialog.setIndeterminate(true);
			saveMaskDialog.show();
		}
	}

	final void dismissLoadDialog() {
		// dismiss can throw IllegalArgumentException when the dialog's window is no longer
		// attached; both exception types are reported and swallowed.
		try {
			if (loadImageDialog != null) if (loadImageDialog.isShowing()) {
				loadImageDialog.dismiss();
			}
		} catch (IllegalArgumentException e) {
			NiceHairApp.sendErrorEvent(logTag, "DismissProgressDialog", this);
		} catch (Exception e) {
			NiceHairApp.sendErrorEvent(logTag, "DismissProgressDialog2", this);
		} finally {
			// The reference is cleared even if dismissing failed, so the next show call builds a
			// new dialog.
			loadImageDialog = null;			
		}
	}

	final void dismissSaveDialog() {
		try {
			if (saveMaskDialog != null) if (saveMaskDialog.isShowing()) {
				saveMaskDialog.dismiss();
			}
	    }
		catch (IllegalArgumentException e) { 
			NiceHairApp.sendErrorEvent(logTag, "DismissProgressDialog", this);
		} 
		catch (Exception e) { 
			NiceHairApp.sendErrorEvent(logTag, "DismissProgressDialog2", this);
		}
		finally {
			saveMaskDialog = null;			
		}
	}
}
