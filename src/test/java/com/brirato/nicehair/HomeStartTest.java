/*
 * Checks the home screen as the launcher opens it. The toolbar carries app_name, the background
 * image has a bitmap, and the second child of the image's parent holds the Camera, Gallery and
 * Samples buttons in that order. The tips fragment appears on the first launch. A second launch in
 * the same test, after the first activity is finished, must show no tips, so what the first start
 * records outlives that activity.
 */
package com.brirato.nicehair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start: the home screen as the launcher opens it, and the tips on the first resume only. */
@RunWith(RobolectricTestRunner.class)
public class HomeStartTest {
    /**
     * Shared with MenuTest; setup drives create through resume, so the tips decision has already
     * been made when it returns.
     */
    static ActivityHome launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(ActivityHome.class, intent).setup().get();
    }

    @Test
    public void homeShowsToolbarButtonsAndBackgroundThenTipsOnFirstStartOnly() {
        ActivityHome home = launch();
        Toolbar toolbar = home.findViewById(R.id.toolbar);
        assertEquals(home.getString(R.string.app_name), toolbar.getTitle().toString());
        ImageView background = home.findViewById(R.id.imageViewHome);
        assertNotNull(((BitmapDrawable) background.getDrawable()).getBitmap());
        ViewGroup buttons = (ViewGroup) ((ViewGroup) background.getParent()).getChildAt(1);
        assertEquals("Camera", ((Button) buttons.getChildAt(0)).getText().toString());
        assertEquals("Gallery", ((Button) buttons.getChildAt(1)).getText().toString());
        assertEquals("Samples", ((Button) buttons.getChildAt(2)).getText().toString());
        assertNotNull(home.getFragmentManager().findFragmentByTag("fragment_hometips"));

        home.finish();
        ActivityHome second = launch();
        assertFalse(second.isFinishing());
        assertNull(second.getFragmentManager().findFragmentByTag("fragment_hometips"));
    }
}
