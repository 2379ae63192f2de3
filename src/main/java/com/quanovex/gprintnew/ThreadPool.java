/*
 * Process-wide, lazily created singleton around one cached thread pool that runs background tasks.
 */
package com.quanovex.gprintnew;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 后台任务线程池
 */
public class ThreadPool {
    private static ThreadPool threadPool;
    /**
     * A cached pool reuses idle threads and creates new ones as needed, so tasks do not wait
     * behind one another.
     */
    private final ExecutorService executorService = Executors.newCachedThreadPool();

    private ThreadPool() {
    }

    /**
     * Synchronized so two first calls cannot create two pools.
     */
    public static synchronized ThreadPool getInstantiation() {
        if (threadPool == null) {
            threadPool = new ThreadPool();
        }
        return threadPool;
    }

    public void addTask(Runnable runnable) {
        executorService.execute(runnable);
    }
}
