package com.zalnolin.fmslib;

/**
 * A thread that can be asked to stop: run() checks isCancelled() at its safe points.
 */
public class FMSThread extends Thread {
    private volatile boolean cancelled;

    public FMSThread() {
        super();
    }

    public FMSThread(Runnable runnable) {
        super(runnable);
    }

    public void cancel() {
        cancelled = true;
        interrupt();
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
