/*
 * Shows the editing progress dialog only if 500 ms pass without the timer being cancelled.
 * ImageProcessTask starts its countDownTimer before rendering and cancels it when done. The 501 ms
 * interval exceeds the duration, so no tick fires.
 */
package com.brirato.nicehair;

import android.app.ProgressDialog;
import android.os.CountDownTimer;

final class ProgressDelayTimer extends CountDownTimer {

    final ImageProcessTask task;

    ProgressDelayTimer(final ImageProcessTask task) {
        super(500, 501);
        this.task = task;
    }

    @Override
    public final void onTick(long millisUntilFinished) {
    }

    @Override
    public final void onFinish() {
        ActivityEditor ae = task.editorRef.get();
        if (ae != null && !ae.isFinishing()) {

            // The dialog lives in a static field on ActivityEditor and is made anew only when none
            // is showing, never for a missing or finishing editor.
            if (ActivityEditor.progressDialog == null || !ActivityEditor.progressDialog.isShowing()) {
                ActivityEditor.progressDialog = new ProgressDialog(ae);
                ActivityEditor.progressDialog.setTitle(ae.getString(R.string.dialog_progress_title_editimage));
                ActivityEditor.progressDialog.setMessage(ae.getString(R.string.dialog_progress_msg_editimage));
                ActivityEditor.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                ActivityEditor.progressDialog.setCancelable(true);
                ActivityEditor.progressDialog.setIndeterminate(true);
                ActivityEditor.progressDialog.show();
            }

        }
    }
}
