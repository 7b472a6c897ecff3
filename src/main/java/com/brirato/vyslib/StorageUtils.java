package com.brirato.vyslib;

import android.app.Activity;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

/*
Utilities for dealing with storage devices
 */
public final class StorageUtils {

    // Return: -2 null exception; -1 no mount; 1 rw; 0 ro
    // Get storage state - write access, etc
    private static int getStorageState() {
        // -2 means the state lookup threw. Callers that test for 1 treat it the same as unmounted
        // or read-only storage.
        String state = null;
        try {
            state = Environment.getExternalStorageState();
        }
        catch (NullPointerException e) {
            return -2;
        }
        boolean mExternalStorageAvailable = false;
        boolean mExternalStorageWriteable = false;
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            mExternalStorageAvailable = mExternalStorageWriteable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // We can only read the media
            mExternalStorageAvailable = true;
            mExternalStorageWriteable = false;
        } else {
            // Something else is wrong. It may be one of many other states, but all we need to know is we can neither read nor write
            mExternalStorageAvailable = mExternalStorageWriteable = false;
        }
        // All branches below overwrite this 0: both flags give 1, read-only gives 0, anything else
        // gives -1.
        int ret = 0;
        if(mExternalStorageAvailable && mExternalStorageWriteable)
            ret=1;
        else if(mExternalStorageAvailable && !mExternalStorageWriteable)
            ret=0;
        else if(!mExternalStorageAvailable)
            ret = -1;
        return ret;
    }

    // Get app files root on external storage
    // Falls back to internal files area, then cache dir, if external storage is not usable
    private static File getAppFilesDir(Activity activity) {
        File ret = null;
        // Only read-write external storage (state 1) is used. Read-only media falls through to the
        // internal files area.
        if(StorageUtils.getStorageState()==1) {
            // Try external storage
            ret = activity.getExternalFilesDir(null);
            if(ret!=null) {
                if (!ret.exists()) {
                    // A failed mkdirs clears ret so the internal fallback below is tried instead.
                    if (!ret.mkdirs()) {
                        ret = null;
                    }
                }
            }
            if(ret!=null) {
                // .nomedia keeps media scanners out of this folder. A failure to create it is
                // ignored and the directory is still returned.
                File nomediafile = new File(ret, ".nomedia");
                try {
                    nomediafile.createNewFile();
                } catch (IOException e) { }
                return ret;
            }
        }
        // Maybe external not mounted.... try internal
        if(ret==null) {
            try {
                ret = activity.getFilesDir();
                if (ret == null)
                    ret = activity.getFilesDir();
            } catch (Exception e) {
                ret = activity.getFilesDir();
            }
            if (ret!=null) {
                ret.mkdirs();
            }
        }
        // No luck - give up on Files area, get temp dir...
        if(ret==null || !ret.exists()) {
            // Cache dir is the last resort, used when the files dir is null or could not be
            // created.
            ret = activity.getCacheDir();
        }
        return ret;
    }

    // Get files sub directory somewhere suitable
    public static File getSubDir(String subdir, Activity activity) {
        File rootdir = getAppFilesDir(activity);
        if(rootdir==null)
            return null;
        File ret = new File(rootdir, subdir);
        if(!ret.exists())
            ret.mkdirs();
        // If the subdirectory cannot be made, or the name is an existing plain file, the root is
        // returned instead.
        if(!ret.exists() || !ret.isDirectory()) {
            ret = rootdir;
        }

        // Lastly, create .nomedia file so that don't all our binary stuff filling gallery
        File nomediafile = new File(ret, ".nomedia");
        if(!nomediafile.exists()) {
            try { nomediafile.createNewFile(); } catch( IOException e) { e.getMessage(); };
        }

        return ret;
    }

    // Get new photo destination (returns null if no folder could be created)
    public static File newPhotoFile(final Activity activity, final String sSubFolderName) {
        File dest = null;
        // Try top level pictures first
        try {
            // The files-dir fallback below runs only if this throws. A path that later cannot be
            // created makes the method return null.
            dest = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), sSubFolderName );
        } catch (Exception e) { dest = null; }
        // Maybe external not mounted.... try internal files area
        if(dest==null) {
            try {
                File t2 = activity.getExternalFilesDir(null);
                if(t2!=null)
                    dest = new File(t2, sSubFolderName);
            }
            catch (Exception e) {
                dest=null;
            }
        }
        // Check whatever it is exists already and is a folder...
        if(dest!=null) {
            try {
                if (!dest.exists())
                    dest.mkdirs();
                if(!dest.exists())
                    dest=null;
            }
            catch (Exception e) {
                dest=null;
            }
        }
        if(dest!=null)
            dest = new File(dest, String.valueOf(System.currentTimeMillis()) + ".jpg");
        return dest;
    }

}
