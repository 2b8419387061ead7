package com.evnelor.log;

/**
 * A signal that releases one waiter and then closes again (auto reset).
 */
public class AutoResetEvent extends ResettableLatch {
    public AutoResetEvent(boolean set) {
        super(set);
    }

    public void set() {
        signal();
    }

    public synchronized void waitOne() throws InterruptedException {
        await();
        if (Thread.interrupted())
            throw new InterruptedException();
        reset();
    }

    /** Waits up to ms milliseconds (0 only polls); true when the signal came, and consumes it. */
    public synchronized boolean waitOne(int ms) {
        boolean signalled = super.await(ms);
        reset();
        return signalled;
    }

    @Override
    public boolean await(int ms) {
        return waitOne(ms);
    }
}
