/*
 * Lists bundled asset files by extension and copies them out to ordinary files. Both public
 * methods go through the Context's AssetManager. copyAsset hands the opened stream to copyToFile,
 * which DownloadTask also uses for content Uris, so both paths share one copy loop that always
 * closes the source stream.
 */
package com.brirato.vyslib;

import android.content.Context;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;

/*
Listing and copying bundled assets
 */
public final class AssetUtils {

    // "dir/name" of each asset in dir ending in sExt, sorted by name; null if dir cannot be listed
    public static String[] listAssets(final String dir, final String sExt, final Context context) {
        String[] names;
        try {
            // An IOException here, or a null listing below, gives null rather than an empty array,
            // so callers must test for null before indexing.
            names = context.getAssets().list(dir);
        } catch (IOException e) {
            return null;
        }
        if (names == null)
            return null;
        // Sorted, so two listings index the same way
        Arrays.sort(names);
        ArrayList<String> ret = new ArrayList<String>();
        for (String name : names) {
            // Matching is by case-sensitive suffix; for example, with sExt ".png", "a.png" becomes
            // "dir/a.png" but "a.PNG" is dropped.
            if (name.endsWith(sExt))
                ret.add(dir + "/" + name);
        }
        return ret.toArray(new String[0]);
    }

    // Returns 0 on success, 1 if the asset cannot be opened, 2 if the copy fails
    public static int copyAsset(final String asset, final String destPath, final Context context) {
        InputStream in;
        try {
            in = context.getAssets().open(asset);
        } catch (IOException e) {
            return 1;
        }
        try {
            copyToFile(in, destPath);
        } catch (IOException e) {
            return 2;
        }
        return 0;
    }

    // Copies in to the file at destPath; in is closed even when the file cannot be opened
    static void copyToFile(final InputStream in, final String destPath) throws IOException {
        try {
            OutputStream out = new FileOutputStream(destPath);
            try {
                byte[] buffer = new byte[8192];
                int n;
                // read returns -1 at the end of the stream, which ends the loop; each chunk of up
                // to 8192 bytes is written as soon as it is read.
                while ((n = in.read(buffer)) > 0)
                    out.write(buffer, 0, n);
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
