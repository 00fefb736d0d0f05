/*
 * Lists a directory's files on a background thread through the explorer and hands the result to a
 * listener on the UI thread. onPreExecute reports the start and schedules a progress dialog for
 * 700 ms later, and doInBackground clears the shared isLoading flag once listing ends.
 * onPostExecute dismisses the dialog if it appeared, then calls onLoadFinished, so a fast load
 * shows no dialog at all.
 */
package com.quabetor.library;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import com.zensalin.automaticcallrecorder.R;
import com.quabetor.library.model.FileItem;

import java.io.File;
import java.util.List;

public class FileListTask extends AsyncTask<Void, Void, List<FileItem>> {

    /**
     * Both callbacks run on the UI thread: the start comes before any listing work, and the finish
     * receives the list returned by the explorer.
     */
    public interface Listener {

        public void onLoadStarted(File directory);

        public void onLoadFinished(List<FileItem> items);
    }

    private AndroidExplorer explorer;
    private File directory;
    private Dialog progressDialog;
    private Listener listener;
    /**
     * Cleared by the worker thread and read by the delayed runnable on the UI thread; it starts
     * true so a check made before the worker has run still counts as loading.
     */
    private boolean isLoading = true;

    public FileListTask(AndroidExplorer explorer, File directory, Listener listener) {
        this.explorer = explorer;
        this.listener = listener;
        this.directory = directory;
    }

    @Override
    protected List<FileItem> doInBackground(Void... arg0) {
        isLoading = true;
        List<FileItem> fileList = explorer.listFileItems(directory);
        isLoading = false;
        return fileList;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (listener != null) {
            listener.onLoadStarted(directory);
        }
        // Only show the progress dialog if loading takes longer than the delay
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isLoading) {
                    // Any exception from showing the dialog is printed and ignored, which leaves
                    // progressDialog null so onPostExecute skips the dismissal.
                    try {
                        Context context = explorer.getContext();
                        progressDialog = ProgressDialog.show(context, context.getString(R.string.app_name), context.getString(R.string.loading));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }, 700);
    }

    @Override
    protected void onPostExecute(List<FileItem> fileList) {
        super.onPostExecute(fileList);
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (listener != null) {
            listener.onLoadFinished(fileList);
        }
    }

}
