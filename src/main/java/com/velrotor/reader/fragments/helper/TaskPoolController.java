/*
 * Runs on a background thread that starts queued DownloadImageTasks one by one on the shared
 * thread pool, sleeping the delay_medium value in milliseconds between starts so downloads are
 * staggered. Tasks can join the queue through addToPool while the loop runs, and Notify fires on
 * the UI thread once the queue is empty.
 */
package com.velrotor.reader.fragments.helper;

import android.content.Context;
import android.os.AsyncTask;

import com.velrotor.reader.R;
import com.velrotor.reader.utilities.L;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Starts the queued image download tasks one at a time, with a delay between each.
 * 
 *
 */
public class TaskPoolController extends AsyncTask<DownloadImageTask, Void, Void> {

    private static final String TAG = TaskPoolController.class.getSimpleName();

    public static interface Notify {
        public void isDone();
    }

    private final Notify notify;
    private final Context context;
    /**
     * The copy-on-write list lets addToPool run on another thread while doInBackground removes
     * from it.
     */
    private final List<DownloadImageTask> taskPool = new CopyOnWriteArrayList<DownloadImageTask>();

    public TaskPoolController(Context context, Notify notify) {
        super();
        this.context = context;
        this.notify = notify;
    }

    @Override
    protected Void doInBackground(DownloadImageTask... tasks) {
        if (tasks != null && tasks.length > 0) {
            taskPool.addAll(Arrays.asList(tasks));
        }
        // Tasks added after the queue has emptied are not started by this controller.
        while (!taskPool.isEmpty()) {
            DownloadImageTask downloadImageTask = taskPool.remove(0);
            downloadImageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            try {
                Thread.sleep(context.getResources().getInteger(R.integer.delay_medium));
            } catch (InterruptedException e) {
                L.w(TAG, e.getMessage(), e);
                // An interrupt ends the loop and leaves any remaining queued tasks unstarted.
                break;
            }
        }
        return null;
    }

    @Override
    public void onPostExecute(Void param) {
        if (notify != null) {
            notify.isDone();
        }
    }

    public void addToPool(DownloadImageTask downloadImageTask) {
        taskPool.add(downloadImageTask);
    }
}
