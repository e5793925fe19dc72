/*
 * Runs runInBackground on AsyncTask's worker thread while a watchdog on the main looper waits for
 * the timeout. onPreExecute arms the watchdog, and onPostExecute or onCancelled removes it.
 * onTimeout therefore runs only when neither of those comes first.
 */
package com.alnodex.free.booklibrary.net;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.TimeUnit;

public abstract class TimeoutAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    private final long timeout;
    private final TimeUnit timeUnit;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable watchdog = new Runnable() {
        @Override
        public void run() {
            // cancel(true) interrupts the worker thread, and the result then goes to onCancelled
            // instead of onPostExecute.
            cancel(true);
            onTimeout();
        }
    };

    public TimeoutAsyncTask(Activity activity, long timeout, TimeUnit timeUnit) {
        this.timeout = timeout;
        this.timeUnit = timeUnit;
    }

    protected abstract Result runInBackground(Params... params);

    protected void onTaskStart() {
    }

    protected void onTimeout() {
    }

    /**
     * A subclass that overrides this must call super, or the watchdog is never armed and the task
     * can run without a time limit.
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        onTaskStart();
        // The delay is converted to milliseconds; for example, a timeout of 30 with
        // TimeUnit.SECONDS posts the watchdog 30000 ms ahead.
        handler.postDelayed(watchdog, timeUnit.toMillis(timeout));
    }

    @Override
    protected Result doInBackground(Params... params) {
        return runInBackground(params);
    }

    @Override
    protected void onPostExecute(Result result) {
        handler.removeCallbacks(watchdog);
        super.onPostExecute(result);
    }

    @Override
    protected void onCancelled(Result result) {
        handler.removeCallbacks(watchdog);
        super.onCancelled(result);
    }
}
