/*
 * Takes one path as the first execute argument. File.delete returns false rather than throwing
 * when nothing is deleted, and the callback reports that false as an error.
 */
package men.couinati.bahaoui;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path off the main thread and hands the outcome to its
 * DeleteCallback on the main thread.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {

    private final DeleteCallback callback;

    public DeleteFileTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onDeleted(deleted);
    }
}
