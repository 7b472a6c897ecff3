/*
 * Callback for a finished DownloadTask; it receives the task's source Uri and output path.
 */
package com.brirato.vyslib;

import android.net.Uri;

// Receives the result of a DownloadTask: errCode 0 means the file at outFile is complete
public interface DownloadListener {
    void onDownloadFinished(int errCode, Uri imFile, String outFile);
}
