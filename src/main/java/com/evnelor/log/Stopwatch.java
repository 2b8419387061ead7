package com.evnelor.log;

/** Measures elapsed time; stop keeps the time measured so far and start resumes. */
public class Stopwatch {
    private long elapsedNanos;
    private long startNanos;
    private boolean running;

    public static Stopwatch startNew() {
        Stopwatch watch = new Stopwatch();
        watch.start();
        return watch;
    }

    public synchronized void start() {
        if (!running) {
            startNanos = System.nanoTime();
            running = true;
        }
    }

    public synchronized void stop() {
        if (running) {
            elapsedNanos += System.nanoTime() - startNanos;
            running = false;
        }
    }

    /** Zeroes the time and stops the watch. */
    public synchronized void reset() {
        elapsedNanos = 0;
        running = false;
    }

    public synchronized long getElapsedMillis() {
        long nanos = elapsedNanos;
        if (running)
            nanos += System.nanoTime() - startNanos;
        return nanos / 1000000L;
    }
}
