/*
 * Opens this app's store listing when the star area of LoveAppDialog is tapped, choosing Amazon or
 * Google addresses by device. The store-app URI is tried first and the web page is the fallback.
 */
package com.brirato.vyslib;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

final class RateAppClickListener implements View.OnClickListener {
    final LoveAppDialog dialog;

    RateAppClickListener(LoveAppDialog loveAppDialog) {
        dialog = loveAppDialog;
    }

    @Override
    public final void onClick(View v) {
        gotoPlayStore(dialog.getActivity());
    }

    // Goto the play store and show this app
    private static void gotoPlayStore(final Context context ) {
        Uri market = null;
        Uri web = null;

        // Both URIs are built from the host context's package name, so the listing matches the
        // running app.
        if(PlatformUtils.isAmazonDevice()) {
            // Amazon
            market = Uri.parse( "amzn://apps/android?p=" + context.getPackageName()); //amzn://apps/android?p=bbc.mobile.news.uk
            web = Uri.parse( "http://www.amazon.com/gp/mas/dl/android?p=" + context.getPackageName() ); //http://www.amazon.com/gp/mas/dl/android?p=bbc.mobile.news.uk
        }
        else {
            // Google
            market = Uri.parse( "market://details?id=" + context.getPackageName() );
            web = Uri.parse( "http://play.google.com/store/apps/details?id=" + context.getPackageName() );
        }
        Intent marketIntent = new Intent(Intent.ACTION_VIEW, market);
        Intent webIntent = new Intent(Intent.ACTION_VIEW, web);
        // A device with no handler for the store scheme throws ActivityNotFoundException, which
        // sends the user to the web address instead.
        try { context.startActivity(marketIntent); } catch( ActivityNotFoundException e ) {
            context.startActivity( webIntent );
        }
    }
}
