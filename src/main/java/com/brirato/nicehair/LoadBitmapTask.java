/*
 * Loads an image file off the UI thread into an RGB_565 bitmap capped by the pixel and byte limits
 * in BitmapLimits, then hands it to the activity's image canvas. init must run before execute,
 * because it sets the path and creates the timer that onPreExecute starts. That timer shows a
 * loading dialog only if loading lasts past half a second. The activity is held through a weak
 * reference, so a destroyed activity is skipped rather than updated.
 */
package com.brirato.nicehair;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.CountDownTimer;

import com.brirato.vyslib.BitmapLoader;
import com.brirato.vyslib.BitmapResult;

import java.lang.ref.WeakReference;

final class LoadBitmapTask extends AsyncTask<String, Void, BitmapResult>
{
	String filePath;
	int maxWidth, maxHeight;
	CountDownTimer timer;
	WeakReference<ActivityLocateHair> activityRef;
	public LoadBitmapTask(ActivityLocateHair activity)
	{
		super();
		activityRef = new WeakReference<ActivityLocateHair>(activity);
	}

	final void init(String filePath, int maxWidth, int maxHeight)
	{
		this.filePath = filePath;
		this.maxWidth = maxWidth;
		this.maxHeight = maxHeight;
		timer = new LoadTimeoutTimer(this);
	}
	
	@Override protected void onPreExecute() 
	{
		timer.start();
		super.onPreExecute();
	}
	
	@SuppressWarnings("deprecation")
	@Override protected BitmapResult doInBackground(String... args)
	{
		BitmapResult bresult = null;
		// A task cancelled before the background step runs skips the load and returns null.
		if (!isCancelled())
		{
			bresult = BitmapLoader.loadScaledBitmap(
						filePath,
						BitmapLimits.getMaxBitmapPixels(),
						BitmapLimits.getMaxBitmapBytes(),
						false,
						Bitmap.Config.RGB_565);
		}
		return bresult;
		
	}
		
	@Override protected void onPostExecute(BitmapResult bresult)
	{
		super.onPostExecute(bresult);
		if (!isCancelled())
		{
			// Stopping the timer here keeps the dialog from appearing after a fast load.
			timer.cancel();
			ActivityLocateHair activity = activityRef.get();
			if (activity != null)
			{
				activity.dismissLoadDialog();
				Bitmap bitmap = bresult.bitmap;
				// 1000 is the loader's success status
				if (bitmap == null || bresult.status != 1000)
					NiceHairApp.sendErrorEvent("ActivityLocateHair", "LoadBitmapError_locatehair" + bresult.status, activity);
				// A failed load still reaches setImage with a null bitmap, and a nonzero return
				// from setImage is reported as a separate event.
				if (activity.imageCanvas == null)
					NiceHairApp.sendErrorEvent("ActivityLocateHair", "ImageCanvasNull", activity);
				else
				{
					int err = activity.imageCanvas.setImage(bitmap);
					if (err != 0)
						NiceHairApp.sendErrorEvent("ActivityLocateHair", "setImageBitmapFail:" + err, activity);
				}
				activity.loadTask = null;
			}
		}
	}
	
	/**
	 * Runs in place of onPostExecute after cancellation; it stops the timer and dismisses the
	 * dialog but leaves the canvas untouched.
	 */
	@Override protected void onCancelled(BitmapResult result)
	{
		timer.cancel();
		ActivityLocateHair activity = activityRef.get();
		if (activity != null)
		{
			activity.dismissLoadDialog();
		} 
	} 
		
}
