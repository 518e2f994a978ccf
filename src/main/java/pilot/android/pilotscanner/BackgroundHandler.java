/*
 * Runs a periodic background sync, posted on a Handler, while holding a partial wake lock.
 * RegContext must run first: it sets up the wake lock and handler, makes the first schedule and
 * initialises Logger and FileUploader. schedule posts one Task about a minute after the previous
 * run and takes the wake lock. Task.run does the work in a thread-pool AsyncTask: it uploads the
 * logger, the registered StatusScannerActivity's scans and queued files when each reports pending
 * work, then releases the lock. finish cancels the pending post and runs the task at once.
 */
package pilot.android.pilotscanner;

import android.app.AlarmManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.widget.Toast;

public class BackgroundHandler {
    private static PowerManager pm;
    private static PowerManager.WakeLock wl;
    /**
     * Set only through schedule(StatusScannerActivity); scan sync is skipped while it is null.
     */
    private static StatusScannerActivity ssact;

    private static Handler h;
    private static Task task;
    private static long lastRun;

    /**
     * AlarmManager.INTERVAL_FIFTEEN_MINUTES is 900000 ms, so this is 60000 ms, one minute, and
     * MAX_ACQUIRE is 120000 ms.
     */
    private static long SYNC_DELTA = AlarmManager.INTERVAL_FIFTEEN_MINUTES / 15;
    private static long MAX_ACQUIRE = SYNC_DELTA *2;

    public static void RegContext(Context context) {
        Log.i("PilotScanner", "BackgroundHandler.RegContext - start");
        pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "wl");

        // The handler is created once, on the calling thread's looper, so the first schedule
        // happens only on the first registration.
        if (h == null) {
            Log.i("PilotScanner", "BackgroundHandler.RegContext - create handler");
            h = new Handler();
            schedule();
        }

        Logger.init(context);
        FileUploader.init(context);
    }

    public static void schedule() {
        Log.i("PilotScanner", "BackgroundHandler.schedule - start");

        // At most one task is pending; later calls post nothing until Task.run clears task.
        if (task == null) {
            Log.i("PilotScanner", "BackgroundHandler.schedule - create task");

            // Counts from the last run: while lastRun is still 0 the delay is negative and the
            // task is due at once; after a run at time t the next is due at t + 60000 ms.
            long delay = lastRun + SYNC_DELTA - System.currentTimeMillis();

            task = new Task();
            h.postDelayed(task, delay);
            // The timed acquire lets the lock expire after two minutes even if the task never
            // releases it.
            wl.acquire(MAX_ACQUIRE);
        }
    }

    public static void schedule(StatusScannerActivity ssact){
        BackgroundHandler.ssact = ssact;
    }


    public static void finish() {
        Log.i("PilotScanner", "BackgroundHandler.finish - start");

        if (task != null) {
            Log.i("PilotScanner", "BackgroundHandler.finish - run task");
            // Run now instead of when the posted copy comes due.
            h.removeCallbacks(task);
            // run only starts the background AsyncTask, so the work still happens off the calling
            // thread.
            task.run();
        }
    }

    private static class Task implements Runnable {

        @Override
        public void run() {
            AsyncTask<Void, Void, String> ToRun = new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... params) {
                    Log.i("PilotScanner", "BackgroundHandler.Task.run - start");

                    // Cleared first, so that a schedule() from this run's work sets the next run.
                    task = null;
                    lastRun = System.currentTimeMillis();

                    if (Logger.needsSync){
                        Log.i("PilotScanner", "BackgroundHandler.Task.run - sync logger");

                        Logger.upload();

                    }

                    if (StatusScannerActivity.needsSync & ssact!= null){
                        Log.i("PilotScanner", "BackgroundHandler.Task.run - sync StatusScannerActivity");

                        ssact.syncScans(false);
                    }

                    if (FileUploader.needsUploading > 0){
                        Log.i("PilotScanner", "BackgroundHandler.Task.run - FileUploader.needsUploading = " + FileUploader.needsUploading);

                        String result = FileUploader.processFilesFromSql();
                        if (result.length() > 0){

                        }
                    }

                    // Released after all three syncs; isHeld skips the release when the timed lock
                    // has already expired.
                    if (wl != null && wl.isHeld()){
                        wl.release();
                    }

                    Log.i("PilotScanner", "BackgroundHandler.Task.run - end");
                    return null;
                }

                @Override
                protected void onPostExecute(String result){
                    try {
                        // Runs on the main thread after the work; a null toast text throws
                        // NullPointerException, which is caught so that nothing is shown.
                        if (!StatusScannerActivity.UploadScansProgress.uploadToastText.isEmpty()) {
                            Toast.makeText(ssact, StatusScannerActivity.UploadScansProgress.uploadToastText, Toast.LENGTH_LONG).show();
                        }
                    } catch (NullPointerException err) {}
                }
            };

            // The thread pool executor lets this run alongside other AsyncTasks rather than
            // queueing behind them on the serial executor.
            ToRun.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
        }
    }
}
