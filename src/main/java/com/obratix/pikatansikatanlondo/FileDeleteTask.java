package com.obratix.pikatansikatanlondo;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports on the main thread whether they are all gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    /**
     * Receives the result of the delete
     */
    public interface DeleteCallback {
        void onDeleteFinished(boolean deleteSuccessful);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // True when none of the files exists afterwards
        boolean allDeleted = true;
        for (String path : paths) {
            File file = new File(path);
            allDeleted &= file.delete() || !file.exists();
        }
        return allDeleted;
    }

    @Override
    protected void onPostExecute(Boolean allDeleted) {
        callback.onDeleteFinished(allDeleted);
    }
}
