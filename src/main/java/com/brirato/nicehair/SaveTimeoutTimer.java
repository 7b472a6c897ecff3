package com.brirato.nicehair;

import android.os.CountDownTimer;

/**
 * Shows the saving dialog once 500 ms pass, unless the task cancels it first; the 501 ms tick
 * interval exceeds the run, and onTick is empty.
 */
final class SaveTimeoutTimer extends CountDownTimer
{
	final SaveMaskTask task;
	
	SaveTimeoutTimer(SaveMaskTask task)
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
        	activity.showSaveDialog();
	}
}
