/*
 * Runs one background computation per instance. executeOnExecutor moves the status from PENDING to
 * RUNNING and hands a FutureTask to the executor. The FutureTask calls doInBackground and posts
 * the result through a main-looper Handler, and finish calls onPostExecute unless cancel was
 * called, then marks the task FINISHED.
 */
package com.velrotor.reader.utilities.android;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The app's own AsyncTask: runs {@link #doInBackground} on an executor and delivers the result to
 * {@link #onPostExecute} on the main thread unless it was cancelled. The executors are the
 * platform's.
 */
public abstract class AsyncTask<Params, Progress, Result> {

    public static final Executor THREAD_POOL_EXECUTOR = android.os.AsyncTask.THREAD_POOL_EXECUTOR;
    public static final Executor SERIAL_EXECUTOR = android.os.AsyncTask.SERIAL_EXECUTOR;

    private static final Handler sHandler = new Handler(Looper.getMainLooper());

    public enum Status {
        PENDING,
        RUNNING,
        FINISHED
    }

    private volatile Status mStatus = Status.PENDING;
    /**
     * Kept apart from the future's own cancelled state and set before mFuture.cancel, so finish
     * already sees it when the posted result arrives.
     */
    private volatile boolean mCancelled;
    private Params[] mParams;

    /**
     * Set when call starts, so done can tell a task that ran, which posts its own result, from one
     * cancelled before it ran.
     */
    private final AtomicBoolean mTaskInvoked = new AtomicBoolean();

    private final FutureTask<Result> mFuture = new FutureTask<Result>(new Callable<Result>() {
        @Override
        public Result call() throws Exception {
            mTaskInvoked.set(true);
            Result result = null;
            try {
                result = doInBackground(mParams);
                return result;
            } finally {
                // Posts in finally so that a throwing doInBackground still reaches finish, with a
                // null result; the exception stays in the future, and get rethrows it as
                // ExecutionException.
                postResult(result);
            }
        }
    }) {
        @Override
        protected void done() {
            // a task cancelled before it ran still reports its end
            if (!mTaskInvoked.get()) {
                postResult(null);
            }
        }
    };

    protected abstract Result doInBackground(Params... params);

    protected void onPostExecute(Result result) {
    }

    public final Status getStatus() {
        return mStatus;
    }

    public final boolean isCancelled() {
        return mCancelled;
    }

    public final boolean cancel(boolean mayInterruptIfRunning) {
        mCancelled = true;
        return mFuture.cancel(mayInterruptIfRunning);
    }

    public final Result get() throws InterruptedException, ExecutionException {
        // Blocks until done; after a cancel, FutureTask throws CancellationException.
        return mFuture.get();
    }

    public final Result get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        return mFuture.get(timeout, unit);
    }

    @SafeVarargs
    public final AsyncTask<Params, Progress, Result> execute(Params... params) {
        return executeOnExecutor(SERIAL_EXECUTOR, params);
    }

    @SafeVarargs
    public final AsyncTask<Params, Progress, Result> executeOnExecutor(Executor executor, Params... params) {
        // Each instance runs once: a second execute throws, even after FINISHED.
        if (mStatus != Status.PENDING) {
            throw new IllegalStateException("Cannot execute task: the task is " + mStatus);
        }
        mStatus = Status.RUNNING;
        mParams = params;
        executor.execute(mFuture);
        return this;
    }

    private void postResult(final Result result) {
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                finish(result);
            }
        });
    }

    private void finish(Result result) {
        if (!isCancelled()) {
            onPostExecute(result);
        }
        // Set after onPostExecute on the main thread, so getStatus still reads RUNNING inside
        // onPostExecute.
        mStatus = Status.FINISHED;
    }
}
