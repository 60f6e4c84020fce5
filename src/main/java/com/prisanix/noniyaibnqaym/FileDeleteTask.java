package com.prisanix.noniyaibnqaym;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports the result on the main thread. A file that is
 * already missing counts as deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onDeleted(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = paths.length > 0;
        for (final String path : paths) {
            if (path == null || path.length() == 0) {
                success = false;
                continue;
            }
            final File file = new File(path);
            if (!file.delete() && file.exists()) {
                success = false;
            }
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (callback != null) {
            callback.onDeleted(success);
        }
    }
}
