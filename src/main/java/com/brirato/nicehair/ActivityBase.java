/*
 * Shared base for the app's screens. It sets up analytics on create and reports each start and
 * stop. It builds an options menu whose help, moreapps, emailus and loveus items a subclass can
 * hide through four flags. Menu choices open the loveus dialog, a confirm-before-email dialog
 * handled by ConfirmEmailListener, or a more-apps dialog fed from three parallel resource-id
 * arrays. Those arrays are shuffled together, so the url, icon and name at each index stay
 * matched. The dialog calls back onMoreAppSelected with a position, which opens that app's store
 * page, and subclasses supply showHelp.
 */
package com.brirato.nicehair;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.brirato.vyslib.LoveAppDialog;
import com.brirato.vyslib.MoreAppsDialog;
import com.brirato.vyslib.MoreAppsListener;
import com.brirato.vyslib.PlatformUtils;

import java.util.Random;

public abstract class ActivityBase extends android.support.v7.app.AppCompatActivity implements MoreAppsListener {

    /**
     * Used as the analytics event category for the more-apps events below.
     */
    private final String logTag = "ActivityBase";

    /**
     * Kept so onPause can dismiss whichever dialog was last shown; each is replaced when its menu
     * item is picked again.
     */
    private DialogFragment loveDialog = null;
    private DialogFragment moreAppsDialog = null;

    /**
     * Read only in onCreateOptionsMenu, so a subclass must set these before the menu is built, or
     * rebuild the menu, for a change to show.
     */
    boolean hideHelpItem = false;
    boolean hideMoreAppsItem = false;
    boolean hideEmailItem = false;
    boolean hideLoveItem = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // After the platform setup, getTracker is called only for its side effects: it configures
        // Google Analytics and creates the app tracker on first use. The returned tracker is not
        // kept.
        super.onCreate(savedInstanceState);

        ((NiceHairApp) getApplication()).getTracker(TrackerType.APP_TRACKER);

    }

    @Override
    protected void onPause() {
        super.onPause();

        // dismissAllowingStateLoss lets the dialog close even if the activity's state has already
        // been saved, where a plain dismiss would throw.
        if (loveDialog != null) {
            loveDialog.dismissAllowingStateLoss();
        }

        if (moreAppsDialog != null) {
            moreAppsDialog.dismissAllowingStateLoss();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with reportActivityStop in onStop, so the library sees when this activity becomes
        // visible and stops being visible.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_activity_base, menu);
        // Each hidden item is looked up by id and skipped if the inflated menu lacks it.
        if (hideMoreAppsItem) {
            MenuItem item = menu.findItem(R.id.action_moreapps);
            if (item != null) {
                item.setVisible(false);
            }
        }
        if (hideLoveItem) {
            MenuItem item = menu.findItem(R.id.action_loveus);
            if (item != null) {
                item.setVisible(false);
            }
        }
        if (hideEmailItem) {
            MenuItem item = menu.findItem(R.id.action_emailus);
            if (item != null) {
                item.setVisible(false);
            }
        }
        if (hideHelpItem) {
            MenuItem item = menu.findItem(R.id.action_help);
            if (item != null) {
                item.setVisible(false);
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // true marks the item as handled; only ids not matched below reach the superclass, whose
        // result is returned.
        boolean toRet = true;
        int id = item.getItemId();

        if (id == R.id.action_help) {
            showHelp();
        } else if (id == R.id.action_loveus) {
            // The fragment is added without a container and committed allowing state loss, so a
            // tap arriving after state save still shows it instead of throwing.
            loveDialog = LoveAppDialog.newInstance(this);
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.add(loveDialog, "fragment_loveapp");
            ft.commitAllowingStateLoss();
        } else if (id == R.id.action_emailus) {
            // One listener serves both buttons; the email is only composed if the user confirms.
            ConfirmEmailListener cel = new ConfirmEmailListener(this);
            AlertDialog.Builder abuilder = new AlertDialog.Builder(this);
            abuilder.setMessage(R.string.dialog_msg_confirmsendemail)
                    .setPositiveButton(R.string.dialog_btn_sendemail, cel);
            abuilder.setTitle(R.string.dialog_title_confirmsendemail);
            abuilder.setNegativeButton(R.string.dialog_btn_cancel, cel);
            AlertDialog alert = abuilder.create();
            alert.show();
        } else if (id == R.id.action_moreapps) {
            // Reshuffled on every open, before the arrays are handed to the dialog, so each
            // showing may list the apps from index 2 on in a new order.
            shuffleAppOrder();
            NiceHairApp.sendEvent(logTag, "MoreAppsShow", "", this);
            moreAppsDialog = MoreAppsDialog.newInstance(this, appIconIds, appNameIds);
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.add(moreAppsDialog, "MoreAppsShow");
            ft.commitAllowingStateLoss();
        } else {
            toRet = super.onOptionsItemSelected(item);
        }
        return toRet;
    }

    /**
     * Parallel to appIconIds and appNameIds: entry i of each describes the same app, and
     * shuffleAppOrder swaps all three at once to keep that pairing.
     */
    private final int[] appUrlIds = new int[] {
            R.string.app_url_eyestudio,
            R.string.app_url_niceeyes,
            R.string.app_url_tinyplanet,
            R.string.app_url_toastart,
            R.string.app_url_facefun,
            R.string.app_url_faceswap,
            R.string.app_url_animalfaces
    };

    private final int[] appIconIds = new int[] {
            R.drawable.ad_es,
            R.drawable.ad_ne,
            R.drawable.ad_tp,
            R.drawable.ad_ta,
            R.drawable.ad_ff,
            R.drawable.ad_fs,
            R.drawable.ad_af
    };

    private final int[] appNameIds = new int[] {
            R.string.app_name_eyestudio,
            R.string.app_name_niceeyes,
            R.string.app_name_tinyplanet,
            R.string.app_name_toastart,
            R.string.app_name_facefun,
            R.string.app_name_faceswap,
            R.string.app_name_animalfaces
    };

    // Randomly swaps entries from index 2 onwards; the first two stay in place
    private void shuffleAppOrder() {
        Random rnd = new Random();

        // Fifteen attempts, each picking two indices in 2..6, since nextInt(5) gives 0..4. A pick
        // such as v1=3, v2=5 swaps that pair in all three arrays. Equal picks are skipped, so
        // fewer than fifteen swaps can occur.
        for (int i=0; i<15; i++) {
            int v1 = rnd.nextInt(5) + 2;
            int v2 = rnd.nextInt(5) + 2;
            if (v1 != v2 && v1 >= 0 && v2 >= 0 && v1 < appUrlIds.length && v2 < appUrlIds.length) {

                int tmp1 = appUrlIds[v1];
                int tmp2 = appIconIds[v1];
                int tmp3 = appNameIds[v1];

                appUrlIds[v1] = appUrlIds[v2];
                appIconIds[v1] = appIconIds[v2];
                appNameIds[v1] = appNameIds[v2];

                appUrlIds[v2] = tmp1;
                appIconIds[v2] = tmp2;
                appNameIds[v2] = tmp3;
            }
        }
    }

    @Override
    public final void onMoreAppSelected(int position) {
        // Positions outside the array are ignored. The position indexes appUrlIds in its current
        // shuffled order, the same order given to the dialog as icons and names.
        if (position >= 0 && position < appUrlIds.length) {

            String appUrl = getString(appUrlIds[position]);

            NiceHairApp.sendEvent(logTag, "MoreApps", appUrl, this);

            Uri uriMarket;
            Uri uriHttp;

            // Amazon devices get Amazon's store scheme and web page; others get Google Play's.
            if (PlatformUtils.isAmazonDevice()) {
                uriMarket = Uri.parse( "amzn://apps/android?p=" + appUrl);
                uriHttp = Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=" + appUrl);
            } else {
                uriMarket = Uri.parse("market://details?id=" + appUrl);
                uriHttp = Uri.parse("http://play.google.com/store/apps/details?id=" + appUrl);
            }

            Intent intentMarket = new Intent(Intent.ACTION_VIEW, uriMarket);
            Intent intentHttp = new Intent(Intent.ACTION_VIEW, uriHttp);

            // The store app link is tried first; if no activity handles it, the web page opens
            // instead.
            try {
                startActivity(intentMarket);
            } catch (ActivityNotFoundException e) {
                startActivity(intentHttp);
            }
        }
    }

    /**
     * Called from the help menu item; each subclass decides what help is shown.
     */
    protected abstract void showHelp();
}
