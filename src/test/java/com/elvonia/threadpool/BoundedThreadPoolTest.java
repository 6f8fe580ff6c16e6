/*
 * Checks that BoundedThreadPool, built with 1, 3 and 10, runs eight tasks, all blocked until every
 * one is submitted, on exactly three threads, and that shutdown may be called twice.
 */
package com.elvonia.threadpool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class BoundedThreadPoolTest {

    @Test
    public void tasksBeyondTheTwoQueuePlacesGrowThePoolToItsMaximumAndAllRun() throws Exception {
        BoundedThreadPool pool = new BoundedThreadPool(1, 3, 10);
        // Every task waits on release until all eight are submitted, so the pool has to hold all
        // of them at once.
        CountDownLatch release = new CountDownLatch(1);
        CountDownLatch done = new CountDownLatch(8);
        // A concurrent set, because names are added from the pool's threads.
        Set<String> threads = ConcurrentHashMap.newKeySet();
        for (int i = 0; i < 8; i++) {
            pool.execute(() -> {
                threads.add(Thread.currentThread().getName());
                try {
                    release.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                done.countDown();
            });
        }
        release.countDown();
        assertTrue(done.await(60, TimeUnit.SECONDS));
        // Exactly three distinct thread names: all eight tasks ran on three threads.
        assertEquals(3, threads.size());
        pool.shutdown();
        // A second shutdown is expected to be harmless.
        pool.shutdown();
    }
}
