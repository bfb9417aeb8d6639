package com.y2w.av.rtc;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.concurrent.Executor;

/**
 * Runs tasks one at a time, in order, on its own thread with a Looper, started by the
 * constructor.
 */
public class LooperExecutor extends HandlerThread implements Executor {

    private final Handler handler;

    public LooperExecutor() {
        super("LooperExecutor");
        setDaemon(true);
        start();
        handler = new Handler(getLooper());
    }

    @Override
    public void execute(Runnable command) {
        handler.post(command);
    }

    public boolean checkOnLooperThread() {
        return Thread.currentThread() == this;
    }
}
