/*
 * Decodes the resource id on a background thread and writes it as JPEG at quality 90, returning
 * path on success; onPostExecute then runs on the main thread and sets inviteImageUri only for a
 * non-null result.
 */
package com.opera.mini.android;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the invite image (the drawable given to execute) to a file as JPEG, then hands the
 * file's URI to the platform for sharing.
 */
final class InviteImageTask extends AsyncTask<Integer, Object, Object> {
    private final MainActivity activity;
    private final AndroidPlatform.InviteImageTarget target;
    private final String path;

    InviteImageTask(MainActivity activity, AndroidPlatform.InviteImageTarget target, String path) {
        this.activity = activity;
        this.target = target;
        this.path = path;
    }

    @Override
    protected Object doInBackground(Integer... res) {
        Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(), res[0]);
        if (bitmap == null) {
            return null;
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(path);
            // A false from compress gives null without deleting the file.
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out) ? path : null;
        } catch (IOException e) {
            // A file that could not be opened or written is removed so no partial image stays
            // behind.
            new File(path).delete();
            return null;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }
    }

    @Override
    protected void onPostExecute(Object written) {
        if (written != null) {
            target.platform.inviteImageUri = Uri.fromFile(new File(target.path));
        }
    }
}
