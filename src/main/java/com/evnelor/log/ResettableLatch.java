package com.evnelor.log;

/**
 * A gate that stays open once signalled until reset (manual reset). An interrupted wait returns
 * with the thread's interrupt flag set.
 */
public class ResettableLatch {
    private boolean set;

    public ResettableLatch(boolean set) {
        this.set = set;
    }

    public synchronized void signal() {
        set = true;
        notifyAll();
    }

    public synchronized void reset() {
        set = false;
    }

    public synchronized void await() {
        try {
            while (!set)
                wait();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Waits up to ms milliseconds (0 only polls); returns whether the gate is open. */
    public synchronized boolean await(int ms) {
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
        return set;
    }
}
