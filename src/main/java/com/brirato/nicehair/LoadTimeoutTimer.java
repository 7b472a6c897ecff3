package com.brirato.nicehair;

import android.os.CountDownTimer;

/**
 * Shows the loading dialog once 500 ms pass, unless the task cancels it first; the 501 ms tick
 * interval exceeds the run, and onTick is empty.
 */
final class LoadTimeoutTimer extends CountDownTimer
{
	final LoadBitmapTask task;
	
	LoadTimeoutTimer(LoadBitmapTask task)
	{
		super(500, 501);
		this.task = task;
	}
	@Override public void onTick(long millisUntilFinished) 
	{
	}
	@Override public void onFinish() 
	{
		ActivityLocateHair activity = task.activityRef.get();
        if (activity != null && !activity.isFinishing())
        	activity.showLoadDialog();
	}
}
