/*
 * doInBackground streams the URL into the file and publishes percentages; onProgressUpdate and
 * onPostExecute pass these to the callback on the main thread. Any exception, such as a bad URL or
 * an unwritable path, ends the task with false.
 */
package com.fendefen.countdown.tasks;

import android.app.Activity;
import android.os.AsyncTask;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a URL (the first argument) to a file path (the second) in the background, reporting the
 * percent done and the success to the callback.
 */
public class DownloadTask extends AsyncTask<String, Integer, Boolean> {
    private final TaskCallback callback;

    public DownloadTask(Activity activity, TaskCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... args) {
        try {
            URLConnection connection = new URL(args[0]).openConnection();
            // This is -1 when the server sends no length, and then no progress is published.
            long length = connection.getContentLengthLong();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(args[1])) {
                byte[] buffer = new byte[8192];
                long done = 0;
                // read returns -1 at the end of the stream, which ends the loop.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    // For example, 4,000,000 of 10,000,000 bytes gives 40. The product is computed
                    // in long, so it does not overflow for large files.
                    if (length > 0) publishProgress((int) (done * 100 / length));
                }
            }
            // Reached only after both streams have been closed without error.
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        callback.onProgress(values[0]);
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onFinished(success);
    }
}
