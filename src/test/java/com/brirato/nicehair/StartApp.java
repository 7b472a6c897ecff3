/*
 * Launches ActivityHome with a launcher intent through Robolectric. It draws its decor view into
 * an ARGB bitmap of the view's laid-out size and writes that bitmap as a PNG.
 */
package com.brirato.nicehair;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (see README), kept out of the test run: starts NiceHairApp and ActivityHome
 * as a launcher does and writes a PNG of the screen shown.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup lays out the window, so the decor view has a size; a width or height of 0 would
        // make createBitmap throw.
        ActivityHome home = Robolectric.buildActivity(ActivityHome.class, launch).setup().get();
        View screen = home.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        // The path is resolved against the working directory of the run.
        File png = new File("target/home.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Home screen written to " + png);
    }
}
