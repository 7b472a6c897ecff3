/*
 * Writes a binary hair mask to a file off the UI thread and, on success, opens the editor activity
 * with the image and mask file names. init must run before execute, because it supplies the mask
 * and path and creates the timer that shows a saving dialog after half a second. writeMask returns
 * an error code that onPostExecute reports and then maps: 0 starts the editor, -1002 shows help,
 * and any other code shows an error toast.
 */
package com.brirato.nicehair;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.CountDownTimer;

import com.brirato.vyslib.PlatformUtils;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;

final class SaveMaskTask extends AsyncTask<String, Void, Integer>
{
	Bitmap mask;
	String maskPath;
	CountDownTimer timer;
	WeakReference<ActivityLocateHair> activityRef;
	private final String threadName = "ActivityLocateHair_Thread";
	public SaveMaskTask(ActivityLocateHair activity)
	{
		super();
		activityRef = new WeakReference<ActivityLocateHair>(activity);
	}

	final void init(Bitmap mask, String maskPath)
	{
		this.mask = mask;
		this.maskPath = maskPath;
		timer = new SaveTimeoutTimer(this);
	}
	
	@Override protected void onPreExecute() 
	{
		timer.start();
		super.onPreExecute();
	}
	
	@Override protected Integer doInBackground(String... args)
	{
		return writeMask();
	}
		
	@Override protected void onPostExecute(Integer result)
	{
		super.onPostExecute(result);
		if (!isCancelled())
		{
			timer.cancel();
			ActivityLocateHair activity = activityRef.get();
			if (activity != null)
			{
				activity.dismissSaveDialog();
				int err = result.intValue();
				// saveTask is cleared before the result is handled, so it is dropped for every
				// outcome.
				activity.saveTask = null;
				if (err != 0)
					NiceHairApp.sendErrorEvent("ActivityLocateHair", "SaveMask:" + err, activity);
				switch (err)
				{
				case 0: 
					
					Intent intent = new Intent(activity.getApplicationContext(), ActivityEditor.class);
					intent.putExtra("iin_imfile", activity.imageFileName);
					intent.putExtra("iin_maskfile", activity.maskFileName);
					intent.putExtra("iin_sampleim", false);
					activity.startActivity(intent); 
					break;
				// -1002 means every pixel was 0, so nothing was marked.
				case -1002: 
					activity.showHelp();					
					break;
				// Covers -1000, -1001, -1003, -1004 and -1005.
				default: PlatformUtils.showToast(activity.getString(R.string.error_savemask), 2, activity); break;
				}				
			}
		}
	}
	
	@Override protected void onCancelled(Integer result)
	{
		timer.cancel();
		ActivityLocateHair activity = activityRef.get();
		if (activity != null)
		{
			activity.dismissSaveDialog();
		} 
	}
	
	// Returns 0 on success, -1000 bad mask, -1001/-1002/-1003 mask not usable,
	// -1004 file not found, -1005 other write error.
	private Integer writeMask()
	{
		int err;
		// A null or zero-sized mask skips all file work and yields -1000.
		if (mask != null && mask.getHeight() > 0 && mask.getWidth() > 0)
		{
			byte[] data;
			boolean allTransp = true;
			boolean allOpaq = true;
			File file = new File(maskPath);
			// Deleting the old file first means a skipped write leaves no stale mask. A failed
			// delete is only reported, and only if the task is not cancelled and the activity
			// still exists.
			if (file.exists())
			{
				if (!file.delete()) 
				{
					if (!isCancelled()) 
					{
						ActivityLocateHair activity = activityRef.get();
						if (activity != null) 
							NiceHairApp.sendErrorValueEvent(threadName, "DelMaskFileFailed", 0, activity);
					}
				}
			}
			
			try
			{
				int width = mask.getWidth();
				int height = mask.getHeight();
				// One byte per pixel in row-major order; for a 3×2 mask, pixel (2,1) lands at
				// index 1*3+2 = 5 of 6.
				data = new byte[width * height];
				for (int j = 0; j < height; j++)
				{
					for (int i = 0; i < width; i++)
					{
						int dInd = (j * width) + i;
						// Only a pixel value of exactly 0 counts as empty; any other value, even a
						// transparent pixel with nonzero color bits, is stored as 0xFF.
						if (mask.getPixel(i, j) == 0)
						{
							allOpaq = false;
							data[dInd] = (byte)0;
						}
						else 
						{
							allTransp = false;
							data[dInd] = (byte)0xFF;
						}
					}
				}
				// A mask that is entirely empty or entirely set is not written at all, so the
				// caller sees an error code and no new file.
				if (allTransp || allOpaq) {}
				else
				{
					// The file holds two big-endian ints, width then height, followed by the pixel
					// bytes; a 3×2 mask gives 8 + 6 = 14 bytes.
					DataOutputStream dout = new DataOutputStream(new FileOutputStream(maskPath));
					try
					{
						dout.writeInt(width);
						dout.writeInt(height);
						dout.write(data);
						dout.flush();
					}
					finally
					{
						dout.close();
					}
				}
			}
			catch (FileNotFoundException e) { return -1004;}
			catch (Exception e) { return -1005;}
			// Reached only when no exception was thrown, since each catch returns its own code
			// first.
			if (allTransp && allOpaq)
				err = -1001;
			else if (allTransp)
				err = -1002;
			else if (allOpaq)
				err = -1003;
			else 
				err = 0;
		}
		else
			err = -1000;
		return err;
	}
	 
}
