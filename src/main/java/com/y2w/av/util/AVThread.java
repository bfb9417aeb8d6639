package com.y2w.av.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The thread pool of the library's network calls.
 */
public class AVThread {

    private static final AVThread threadPool = new AVThread();

    private final ExecutorService netPool = Executors.newCachedThreadPool();

    public static AVThread getThreadPool() {
        return threadPool;
    }

    public void executNet(Runnable runnable) {
        netPool.execute(runnable);
    }
}
