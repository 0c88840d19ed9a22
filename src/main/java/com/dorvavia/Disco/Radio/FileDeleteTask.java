/*
 * One execute call deletes all the given paths in sequence.
 */
package com.dorvavia.Disco.Radio;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports the outcome to its DeleteCallback on the main
 * thread. The outcome is true only when every given path was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onDeleted(boolean isDeleted);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // A call with no paths counts as a failure. A null path or a failed delete makes the
        // result false, but the remaining paths are still tried.
        boolean deleted = paths.length > 0;
        for (String path : paths) {
            if (path == null || !new File(path).delete()) deleted = false;
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean isDeleted) {
        if (callback != null) callback.onDeleted(isDeleted);
    }
}
