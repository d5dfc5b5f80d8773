package com.esri.arcgis.discovery.admin.util;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs tasks side by side, one thread each, and waits for them.
 */
public class CallableUtil
{
    private static final AtomicInteger THREAD_COUNT = new AtomicInteger();

    /** Runs all tasks and waits until every one has ended; the futures are in the tasks' order. */
    public static <T> List<Future<T>> execute(List<? extends Callable<T>> tasks) throws InterruptedException
    {
        if (tasks.isEmpty())
        {
            return new ArrayList<Future<T>>();
        }
        ExecutorService executor = newExecutor(tasks.size());
        try
        {
            return executor.invokeAll(tasks);
        }
        finally
        {
            executor.shutdown();
        }
    }

    /**
     * Runs all tasks and waits until every one has ended or the time is up; tasks still running then are
     * cancelled (their futures throw CancellationException). The futures are in the tasks' order.
     */
    public static <T> List<Future<T>> execute(List<? extends Callable<T>> tasks, long timeout, TimeUnit unit) throws InterruptedException
    {
        if (tasks.isEmpty())
        {
            return new ArrayList<Future<T>>();
        }
        ExecutorService executor = newExecutor(tasks.size());
        try
        {
            return executor.invokeAll(tasks, timeout, unit);
        }
        finally
        {
            executor.shutdownNow();
        }
    }

    private static ExecutorService newExecutor(int threads)
    {
        return Executors.newFixedThreadPool(threads, runnable ->
        {
            Thread thread = new Thread(runnable, "callable-" + THREAD_COUNT.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        });
    }
}
