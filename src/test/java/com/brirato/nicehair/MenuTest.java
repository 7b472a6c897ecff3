/*
 * Robolectric tests of the home screen's options menu. home clears the first-start flag before
 * launching through HomeStartTest, so no tips dialog is open, and select fires an item through the
 * toolbar menu, then idles so dialog fragments attach. Dialogs are found by fragment tag and their
 * buttons are clicked and then idled. resolves registers a handler with the shadow package
 * manager, so an intent the app looks up there resolves. The tests cover help, love-us, email,
 * more-apps and the store link fallbacks.
 */
package com.brirato.nicehair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.plus.PlusOneButton;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

/** The options menu of the screens, driven through the home screen's menu. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    private static final String PKG = "com.brirato.nicehair";

    // The home screen after its first start, so no tips are open yet.
    private static ActivityHome home() {
        // The flag is written before launch, so the activity's first-start check reads false.
        RuntimeEnvironment.getApplication().getSharedPreferences("nhhomeprefs", 0).edit()
                .putBoolean("bfirsttime", false).commit();
        return HomeStartTest.launch();
    }

    // Through the toolbar's own menu, which the activity built.
    private static void select(ActivityHome home, int id) {
        // performIdentifierAction returns true only when the item exists and was handled, and the
        // assert requires that.
        assertTrue(menu(home).performIdentifierAction(id, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Menu menu(ActivityHome home) {
        return ((Toolbar) home.findViewById(R.id.toolbar)).getMenu();
    }

    private static AlertDialog dialog(ActivityHome home, String tag) {
        DialogFragment f = (DialogFragment) home.getFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, f);
        return (AlertDialog) f.getDialog();
    }

    private static void click(AlertDialog d, int which) {
        d.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static TextView find(View v, String text) {
        // Depth-first search in child order; contentEquals matches any CharSequence, including
        // styled text, and the first match wins, with null when there is none.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return (TextView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            TextView t = find(((ViewGroup) v).getChildAt(i), text);
            if (t != null) return t;
        }
        return null;
    }

    private static void resolves(ActivityHome home, Intent intent) {
        // Any entry matching the intent makes it resolvable through the package manager.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.handler";
        info.activityInfo.name = "Handler";
        shadowOf(home.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    @Test
    public void menuHasFourItemsAndHelpShowsTheFourTipsOneAtATime() {
        ActivityHome home = home();
        Menu menu = menu(home);
        for (int id : new int[]{R.id.action_help, R.id.action_loveus, R.id.action_emailus, R.id.action_moreapps})
            assertTrue(menu.findItem(id).isVisible());
        // Setting hideEmailItem and rebuilding the menu hides only the email item.
        home.hideEmailItem = true;
        home.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        menu = menu(home);
        assertFalse(menu.findItem(R.id.action_emailus).isVisible());
        assertTrue(menu.findItem(R.id.action_help).isVisible());

        assertNull(home.getFragmentManager().findFragmentByTag("fragment_hometips"));
        // Help opens the same tips fragment that the first start shows.
        select(home, R.id.action_help);
        AlertDialog tips = dialog(home, "fragment_hometips");
        assertTrue(tips.isShowing());
        int[] tipIds = {R.string.tip_bestimage_1, R.string.tip_bestimage_2, R.string.tip_bestimage_3, R.string.tip_bestimage_4};
        int[] imageIds = {R.drawable.tip_darkhair1, R.drawable.tip_darkhair2, R.drawable.tip_bg1, R.drawable.tip_bg2};
        for (int i = 0; i < 4; i++) {
            TextView tip = find(tips.getWindow().getDecorView(), home.getString(tipIds[i]));
            ViewGroup content = (ViewGroup) tip.getParent();
            assertEquals(2, content.getChildCount());
            // Images alternate sides, first child for even tips and second for odd ones, and each
            // page holds exactly the image and the text.
            ImageView image = (ImageView) content.getChildAt(i % 2 == 0 ? 0 : 1);
            assertEquals(imageIds[i], shadowOf(image.getDrawable()).getCreatedFromResId());
            // The positive button reads Next until the fourth tip, where it reads Done and closes
            // the dialog and removes its fragment.
            assertEquals(i < 3 ? "Next" : "Done", tips.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
            click(tips, DialogInterface.BUTTON_POSITIVE);
        }
        assertFalse(tips.isShowing());
        assertNull(home.getFragmentManager().findFragmentByTag("fragment_hometips"));
    }

    @Test
    public void loveUsStarsOpenThisAppsStorePageAndCancelCloses() {
        ActivityHome home = home();
        select(home, R.id.action_loveus);
        AlertDialog love = dialog(home, "fragment_loveapp");
        assertTrue(love.isShowing());
        PlusOneButton plus = love.findViewById(R.id.plus_one_button);
        // The +1 button carries this package's web store page.
        assertEquals("https://market.android.com/details?id=" + PKG, plus.getUrl());
        // Tapping the stars opens the market: Uri for this package.
        love.findViewById(R.id.layout_stars).performClick();
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("market://details?id=" + PKG), started.getData());

        click(love, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(love.isShowing());
        assertNull(home.getFragmentManager().findFragmentByTag("fragment_loveapp"));
    }

    @Test
    public void emailUsAsksThenSendsToTheAddressOrToastsWithoutAnEmailApp() {
        ActivityHome home = home();
        select(home, R.id.action_emailus);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(home.getString(R.string.dialog_msg_confirmsendemail), shadowOf(confirm).getMessage().toString());
        // Confirming with no app for a plain/text send only toasts err_no_emailintent.
        click(confirm, DialogInterface.BUTTON_POSITIVE);
        assertEquals(home.getString(R.string.err_no_emailintent), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(home).getNextStartedActivity());

        resolves(home, new Intent(Intent.ACTION_SEND).setType("plain/text"));
        select(home, R.id.action_emailus);
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("support@example.com", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Hair Colour", send.getStringExtra(Intent.EXTRA_SUBJECT));
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        // The body opens with manufacturer, model and SDK level in brackets and ends with the
        // fixed suffix and two newlines.
        assertTrue(text, text.startsWith("[" + Build.MANUFACTURER + ":" + Build.MODEL + ":" + Build.VERSION.SDK_INT + ":"));
        assertTrue(text, text.endsWith(":1.0].\n\n"));
    }

    @Test
    public void moreAppsShowsSevenAppsInTurnWrappingAndDownloadsTheShownOne() {
        ActivityHome home = home();
        select(home, R.id.action_moreapps);
        AlertDialog more = dialog(home, "MoreAppsShow");
        assertTrue(more.isShowing());
        // The fragment's imageids argument gives the icon order of the dialog's pages.
        int[] icons = home.getFragmentManager().findFragmentByTag("MoreAppsShow").getArguments().getIntArray("imageids");
        int[] iconOrder = {R.drawable.ad_es, R.drawable.ad_ne, R.drawable.ad_tp, R.drawable.ad_ta, R.drawable.ad_ff, R.drawable.ad_fs, R.drawable.ad_af};
        TextView name = more.findViewById(R.id.textview_adtitle);
        TextView progress = more.findViewById(R.id.textview_progress);
        Set<String> names = new HashSet<>();
        for (int i = 0; i < 7; i++) {
            assertEquals((i + 1) + " of 7", progress.getText().toString());
            String n = name.getText().toString();
            // Only the first two names are fixed, but all seven must differ; substring(11) drops
            // the Sample app prefix, and the number left picks the expected icon.
            if (i < 2) assertEquals("Sample app " + (i + 1), n);
            names.add(n);
            assertEquals(iconOrder[Integer.parseInt(n.substring(11)) - 1], icons[i]);
            assertNotNull(((ImageView) more.findViewById(R.id.adimage)).getDrawable());
            // Positive opens the shown app's store page and keeps the dialog; negative moves on to
            // the next app.
            click(more, DialogInterface.BUTTON_POSITIVE);
            Intent started = shadowOf(home).getNextStartedActivity();
            assertEquals(Uri.parse("market://details?id=com.example.app" + n.substring(11)), started.getData());
            assertTrue(more.isShowing());
            click(more, DialogInterface.BUTTON_NEGATIVE);
        }
        assertEquals(7, names.size());
        // Negative after the seventh app wraps back to the first.
        assertEquals("1 of 7", progress.getText().toString());
        assertEquals("Sample app 1", name.getText().toString());
    }

    @Test
    public void storeLinksFallBackToTheWebPageAndUseAmazonsOnAnAmazonDevice() {
        ActivityHome home = home();
        // checkActivities lets only resolvable intents start, so with just the web page registered
        // the stars must fall back to it.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Uri web = Uri.parse("http://play.google.com/store/apps/details?id=" + PKG);
        resolves(home, new Intent(Intent.ACTION_VIEW, web));
        select(home, R.id.action_loveus);
        dialog(home, "fragment_loveapp").findViewById(R.id.layout_stars).performClick();
        assertEquals(web, shadowOf(home).getNextStartedActivity().getData());

        // With the manufacturer changed, the more-apps download link for app 1 becomes the other
        // store's web page.
        ShadowBuild.setManufacturer("Amazon");
        Uri amazonWeb = Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=com.example.app1");
        resolves(home, new Intent(Intent.ACTION_VIEW, amazonWeb));
        select(home, R.id.action_moreapps);
        click(dialog(home, "MoreAppsShow"), DialogInterface.BUTTON_POSITIVE);
        assertEquals(amazonWeb, shadowOf(home).getNextStartedActivity().getData());
    }
}
