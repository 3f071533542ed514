/*
 * Two static pools of two threads each: executeBack queues work to run at once, executeSchedule
 * runs a task once after a delay; tasks beyond two at a time wait in each pool's queue.
 */
package com.hp.eos.android.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class ThreadPool
{
    private static final ExecutorService BACK_POOL = Executors.newFixedThreadPool(2);
    private static final ScheduledExecutorService schedulePool = Executors.newScheduledThreadPool(2);
    
    public static void executeBack(Runnable command)
    {
        BACK_POOL.execute(command);
    }
    
    public static void executeSchedule(Runnable command, long milliseconds)
    {
        // A delay of zero or less runs the task as soon as a thread is free.
        schedulePool.schedule(command, milliseconds, TimeUnit.MILLISECONDS);
    }

}
