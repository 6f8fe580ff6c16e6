/*
 * Wraps a ThreadPoolExecutor whose queue takes an offered task only while it holds at most one, so
 * once two tasks wait the executor adds threads up to the maximum, and beyond that the rejection
 * handler pushes the task into the unbounded queue instead of failing it.
 */
package com.elvonia.threadpool;

import com.elvonia.download2.AppConfig;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class BoundedThreadPool {

    int activeTasks = 0;
    private int maxThreads;
    private int minThreads;
    private int keepAliveSeconds;
    private ThreadPoolExecutor executor;
    private BlockingQueue<Runnable> queue;
    private AppConfig config;



    public BoundedThreadPool(int minThreads, int maxThreads, int keepAliveSeconds){
        this.maxThreads = maxThreads;
        this.minThreads = minThreads;
        this.keepAliveSeconds = keepAliveSeconds;
        this.configureExecutor();


    }
    public BoundedThreadPool(int reserved,String homePath){

        config = AppConfig.getInstance();
        // Empty config values fall back to 3, 8 and 10 seconds; a non-numeric value throws
        // NumberFormatException from the constructor.
        minThreads = config.get("minthread").isEmpty() ? 3 : Integer.parseInt(config.get("minthread"));
        maxThreads = config.get("maxthread").isEmpty() ? 8 : Integer.parseInt(config.get("maxthread"));
        keepAliveSeconds = config.get("keepalivetime").isEmpty() ? 10 : Integer.parseInt(config.get("keepalivetime"));


        configureExecutor();
    }

    private void configureExecutor(){

       queue = new LinkedBlockingQueue<Runnable>()
        {
            public boolean tryOffer (Runnable runnable)
            {
                // With 3 core and 8 maximum threads and no task finishing, tasks 1-3 start core
                // threads, 4-5 wait in the queue, 6-10 start extra threads and later ones reach
                // the rejection handler.
                if (size() <= 1) {
                    return super.offer(runnable);
                } else {
                    return false;
                }
            }

            @Override
            public boolean offer(Runnable o) {
                // The executor hands tasks to the queue through offer, so routing it here applies
                // the limit.
                return this.tryOffer(o);
            }
        };


        executor = new ThreadPoolExecutor(minThreads, maxThreads, keepAliveSeconds, TimeUnit.SECONDS, this.queue);
        executor.setRejectedExecutionHandler(new RejectedExecutionHandler() {
        @Override
        public void rejectedExecution(Runnable r, ThreadPoolExecutor executor)
        {
            try {
                // put does not go through offer, so the task is queued past the limit.
                executor.getQueue().put(r);
            } catch (InterruptedException e)
            {
                // Restores the interrupt flag; the task is then dropped.
                Thread.currentThread().interrupt();
            }
        }
    });
    }

    public void shutdown(){
        // An ordinary shutdown lets queued tasks finish but accepts no new ones.
        if(!executor.isShutdown()){
            executor.shutdown();
        }
    }


    public void execute(Runnable job){
        executor.execute(job);
    }

}
