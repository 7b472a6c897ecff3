/*
 * A Robolectric shadow of Activity whose navigateUpTo starts the up intent from the real activity
 * with FLAG_ACTIVITY_CLEAR_TOP, finishes that activity and always returns true; tests only get it
 * when they name it among their shadows.
 */
package com.brirato.nicehair;

import android.app.Activity;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

/**
 * Robolectric does not carry out Activity.navigateUpTo on SDK 35: this starts the parent as the
 * platform does, clearing the task above it, and finishes.
 */
@Implements(Activity.class)
public class ShadowNavigateUp extends ShadowActivity {
    @RealObject
    private Activity realActivity;

    @Implementation
    protected boolean navigateUpTo(Intent upIntent) {
        // A copy takes the flag, so the caller's intent is left unchanged.
        realActivity.startActivity(new Intent(upIntent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        realActivity.finish();
        return true;
    }
}
