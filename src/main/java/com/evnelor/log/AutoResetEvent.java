package com.evnelor.log;

/**
 * A signal that releases one waiter and then closes again (auto reset).
 */
public class AutoResetEvent {
    private boolean set;

    public AutoResetEvent(boolean set) {
        this.set = set;
    }

    public synchronized void set() {
        set = true;
        notifyAll();
    }

    public synchronized void reset() {
        set = false;
    }

    public synchronized void waitOne() throws InterruptedException {
        while (!set)
            wait();
        set = false;
    }

    /** Waits up to ms milliseconds (0 only polls); true when the signal came, and consumes it. */
    public synchronized boolean waitOne(int ms) {
        long deadline = System.currentTimeMillis() + ms;
        try {
            long left = ms;
            while (!set && left > 0) {
                wait(left);
                left = deadline - System.currentTimeMillis();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        boolean signalled = set;
        set = false;
        return signalled;
    }

    public boolean await(int ms) {
        return waitOne(ms);
    }
}
