/*
 * Runs the app's periodic background work on one worker thread, which is this service acting as
 * its own Runnable. The first onStartCommand sets up the pool, bootstrap and download manager,
 * then starts the thread; later calls only wake it. Each loop cycle runs jobs only while the app
 * status contains "completed", then waits on the thread object's monitor for WAIT_TIME.
 * onStartCommand and onDestroy call notify on that same monitor to cut the wait short. onDestroy
 * also sets shutdown, which ends the loop.
 */
package com.elvonia.core;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.elvonia.sync2.SyncManager;
import com.elvonia.download2.AppConfig;
import com.elvonia.base.AppGlobals;
import com.elvonia.core.bridge.CoreBootstrap;
import com.elvonia.cron.CronManager;
import com.elvonia.data.ObjectHandler;
import com.elvonia.download.DownloadManager;
import com.elvonia.app.LogHolder;
import com.elvonia.threadpool.BoundedThreadPool;

/**
 * Service that runs the background jobs periodically on its own thread.
 * This Service will also be called from Broadcast receiver
 *
 */
public class BackgroundService extends Service implements Runnable {

    /**
     * Variable to do background job
     */
    private DownloadManager downloadManager;
    private Runnable mRunnable;
    private BoundedThreadPool threadPool;
    private final String CLASSNAME = "BackgroundService";
    private final long DEF_WAIT_TIME = 1200000; // 20 minutes (in milliseconds)
    private final Object backgroundJobLock = new Object();
    private static String TAG = "BackgroundActivity";
    Thread thread = null;
    private long WAIT_TIME = 0;
    /**
     * Reads "background_job_freq" from AppConfig and uses the number as the wait duration. An
     * empty value or any exception (null, or not a number) falls back to DEF_WAIT_TIME. For
     * example, "60000" gives 60000, and "abc" throws NumberFormatException, which gives 1200000.
     */
    private void setWaitTime() {
        try {
            String waittimemins = AppConfig.getInstance().get("background_job_freq");
            WAIT_TIME = waittimemins.length() > 0 ? Long.parseLong(waittimemins) : DEF_WAIT_TIME;
        } catch (Exception e) {
            WAIT_TIME = DEF_WAIT_TIME;
        }
    }
    /**
     * Set only in onDestroy. run checks it before each cycle, before running jobs, and before
     * waiting.
     */
    private boolean shutdown = false;

    @Override
    public IBinder onBind(Intent intent) {
        // With a null binder the service cannot be bound and is driven only through startService.
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            LogHolder.getInstance().getLogger().info("background service has stopped");
            // notify and wait need this monitor, which is the one run waits on. The order matters:
            // set the flag, wake the loop, allow it up to 5000 ms to finish, stop downloads, then
            // interrupt it if it is still alive. A thread's own monitor is notified when the
            // thread ends, so the wait can return early.
            synchronized (thread) {
                if (thread.isAlive()) {
                    shutdown = true;
                    thread.notify();
                    thread.wait(5000);
                    downloadManager.stop();
                    AppGlobals.SyncFlags.activate();
                    LogHolder.getInstance().getLogger().info(TAG+" Background job is stopped up ");
                    if (thread.isAlive()) {
                        thread.interrupt();
                    }
                }
            }
        } catch (InterruptedException ex) {
            // If no LogHolder exists, the error is dropped instead of being logged.
            if(LogHolder.getInstance()==null){
                return;
            }
            LogHolder.getInstance().getLogger().error(ex.getMessage());
        } catch (Exception ex) {
            if(LogHolder.getInstance()==null){
                return;
            }
            LogHolder.getInstance().getLogger().error(ex.getMessage());
        }
    }
    /**
     * Counts only full job cycles. While it is 0, every cycle calls SyncManager.runOnlyFirstTime,
     * including cycles that handle a download-only request.
     */
    private int waitCounter = 0;
    private Object downloadLock = new Object();
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A live worker only needs to be woken so that a new request is handled now and not after
        // WAIT_TIME. Otherwise setup runs before thread.start, because run uses threadPool and
        // downloadManager straight away.
        if (thread != null && thread.isAlive()) {
            synchronized (thread) {
                thread.notify();
            }
        } else {
            setWaitTime();
            threadPool = new BoundedThreadPool(2, 3, 10);

            CoreApplication.setAppContext(getApplicationContext());
            CoreBootstrap.getInstance().initialize(getApplicationContext());
            CoreBootstrap.getInstance().loadEncryptedResources();
            downloadManager = new DownloadManager();
            thread = new Thread(this);
            thread.start();            
            thread.setName("BackGroundJobThread");
            LogHolder.getInstance().getLogger().info("Starting new thread");
        }
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    static final String SMS_NOINTERNET = "No internet available for 1 day for user %s";

    @Override
    public void onTaskRemoved(Intent rootIntent) {

        // When the user removes the task, this sends an explicit "fromservice" broadcast to
        // CoreBroadCastReciever. That receiver ends by calling startService again.
        Intent restartServiceIntent = new Intent("com.elvonia.core.CoreBroadCastReciever");
        restartServiceIntent.setAction("fromservice");
        restartServiceIntent.setClass(this, CoreBroadCastReciever.class);
        sendBroadcast(restartServiceIntent);
    }

    @Override
    public void run() {

        LogHolder.getInstance().getLogger().info("Starting Background activity thread");
        while (!shutdown) {

            LogHolder.getInstance().getLogger().error("background service has started for "+waitCounter+" time");
            try {
                if(!shutdown && LogHolder.getInstance().getAppState().getStatus().contains("completed")){
                    Thread.currentThread().setName("BACKGROUND_THREAD");

                    if (waitCounter == 0) {
                        SyncManager.runOnlyFirstTime();
                    }


                    // A service request with no job request clears the service flag and queues
                    // only the pending downloads, without counting the cycle. Every other case
                    // clears the job flag, queues cron, sync and downloads, and increments
                    // waitCounter.
                    if (CoreBootstrap.getInstance().isServiceRequested() && !CoreBootstrap.getInstance().isJobRequested()) {

                        CoreBootstrap.getInstance().setServiceRequested(false);
                        if(!LogHolder.getInstance().getDownloadPolicy().isRestricted()){
                            threadPool.execute(new Runnable() {
                                @Override
                                public void run() {
                                     downloadManager.downloadPending();
                                }
                            });
                        }
                    } else {
                        CoreBootstrap.getInstance().setJobRequested(false);
                        threadPool.execute(new Runnable() {

                            @Override
                            public void run() {
                                CronManager.runCronJobs();
                            }
                        });
                        threadPool.execute(new Runnable() {

                            @Override
                            public void run() {
                                SyncManager.runBackgroundSync();
                            }
                        });
                        if(!LogHolder.getInstance().getDownloadPolicy().isRestricted()){
                            threadPool.execute(new Runnable() {
                                @Override
                                public void run() {
                                     downloadManager.downloadPending();
                                }
                            });
                        }
                        waitCounter++;
                    }

                    synchronized (backgroundJobLock) {

                        ObjectHandler.flushPendingRelations();
                        ObjectHandler.clearUserObject();
                        // Logs are read when the counter is 0, 6, 12 and so on. Download-only
                        // cycles don't change the counter, so they repeat the read while it sits
                        // on a multiple of 6.
                        if(waitCounter%6 == 0){
                            DbLogger.readLogs("0");
                        }
                    }
                }

                synchronized (thread) {
                    // The wait is skipped when the status is "completed" and a service or job
                    // request arrived during the cycle, so the next cycle starts at once.
                    if (!shutdown && (!LogHolder.getInstance().getAppState().getStatus().contains("completed") || !CoreBootstrap.getInstance().isServiceRequested() && !CoreBootstrap.getInstance().isJobRequested())) {
                        // If the config still yields 0, wait(0) blocks until onStartCommand or
                        // onDestroy calls notify.
                        if (WAIT_TIME <= 0) {
                            setWaitTime();
                        }
                        thread.wait(WAIT_TIME);
                    }
                }
            } catch (Exception ex) {
                 // An exception ends only the current cycle, and the loop continues.
                 LogHolder.getInstance().getLogger().error(TAG+" Exception in Background activity thread"+ex.getMessage());
            }
        }
        LogHolder.getInstance().getLogger().error(TAG+" Ending Background activity thread");
    }
}
