/*
 * Runs a Uri-to-file copy off the main thread. doInBackground opens the stream through the
 * ContentResolver taken at construction and passes it to AssetUtils.copyToFile. onPostExecute then
 * hands the result code to the listener on the main thread.
 */
package com.brirato.vyslib;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.InputStream;

/**
 * Copies the content behind a Uri to a file in the background, then reports to the listener:
 * 0 when done, 1 when the content cannot be opened, 2 when the copy fails.
 */
public final class DownloadTask extends AsyncTask<Void, Void, Integer> {
    private final ContentResolver resolver;
    private final Uri uri;
    private final String outPath;
    private final DownloadListener listener;

    public DownloadTask(final Context context, final Uri uri, final String outPath, final DownloadListener listener) {
        super();
        this.resolver = context.getContentResolver();
        this.uri = uri;
        this.outPath = outPath;
        this.listener = listener;
    }

    @Override
    protected Integer doInBackground(Void... params) {
        InputStream in;
        try {
            in = resolver.openInputStream(uri);
        } catch (Exception e) {
            return 1;
        }
        // openInputStream can return null; that case is reported the same as a failure to open.
        if (in == null)
            return 1;
        try {
            AssetUtils.copyToFile(in, outPath);
        } catch (Exception e) {
            // A partly written file may remain at outPath when 2 is returned, because nothing here
            // deletes it.
            return 2;
        }
        return 0;
    }

    @Override
    protected void onPostExecute(Integer errCode) {
        listener.onDownloadFinished(errCode, uri, outPath);
    }
}
