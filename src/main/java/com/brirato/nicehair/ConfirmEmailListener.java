/*
 * Handles both buttons of the confirm-email dialog built in ActivityBase: confirming composes a
 * support email, and cancelling does nothing.
 */
package com.brirato.nicehair;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.widget.Toast;

import com.brirato.vyslib.PlatformUtils;

final class ConfirmEmailListener implements DialogInterface.OnClickListener {

    final ActivityBase activity;

    ConfirmEmailListener(ActivityBase activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (which) {

            case DialogInterface.BUTTON_POSITIVE:
                // The address comes from resources and the subject is the app's label. The body is
                // prefilled with manufacturer, model, SDK level and app version in brackets, then
                // two newlines for the user's text.
                String address = activity.getString(R.string.email_addr);
                String subject = activity.getString(activity.getApplicationInfo().labelRes);
                String body = "[" + Build.MANUFACTURER + ":" + Build.MODEL + ":" + Build.VERSION.SDK_INT + ":" + PlatformUtils.getVersionInfo(activity) + "].\n\n";

                try{
                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("plain/text");

                    // If no app can handle the send intent, a long toast says so instead of
                    // opening the chooser.
                    if (!PlatformUtils.isIntentAvailable(sendIntent, activity)) {
                        PlatformUtils.showToast(activity.getString(R.string.err_no_emailintent), Toast.LENGTH_LONG, activity);
                    } else {
                        if (address != null) {
                            sendIntent.putExtra(Intent.EXTRA_EMAIL, new String [] { address });
                        }
                        if (subject != null) {
                            sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                        }
                        if (body != null) {
                            sendIntent.putExtra(Intent.EXTRA_TEXT, body);
                        }
                        // A chooser lets the user pick the mail app each time.
                        activity.startActivity(Intent.createChooser(sendIntent, activity.getString(R.string.dialog_title_chooseemailclient)));
                    }
                } catch (ActivityNotFoundException e) {
                    // A failed launch is not shown to the user; it is only logged as an analytics
                    // error event.
                    NiceHairApp.sendErrorEvent("ActivityBase", "SendEmailErr", activity);
                }
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                break;
        }
    }
}
