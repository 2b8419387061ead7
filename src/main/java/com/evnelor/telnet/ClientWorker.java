package com.evnelor.telnet;

import android.os.Handler;
import android.os.Looper;

import com.evnelor.log.Logger;
import com.evnelor.ptt.client.PttClient;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeoutException;

/**
 * Runs work for one PttClient off the UI thread, one piece at a time per client, and hands the
 * outcome to onWorkDone on the UI thread. Work that throws closes the client, and its outcome
 * holds the error text.
 */
public class ClientWorker {

    private static final HashMap<PttClient, ExecutorService> executors = new HashMap<PttClient, ExecutorService>();

    public final PttClient client;

    private volatile boolean cancelled;
    private volatile Thread workerThread;

    public ClientWorker(PttClient client) {
        this.client = client;
    }

    /**
     * Runs off the UI thread; what it puts in params.result reaches onWorkDone.
     */
    protected void doWork(Object ctx, TaskParams params) throws Exception {
    }

    protected void onWorkDone(Object ctx, TaskOutcome outcome) {
    }

    protected void completeWork(TaskOutcome outcome) {
        onWorkDone(this, outcome);
    }

    public void execute(final Object... args) {
        final Handler handler = new Handler(Looper.getMainLooper());
        executorFor(client).execute(new Runnable() {
            @Override
            public void run() {
                final TaskOutcome outcome = work();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        completeWork(outcome);
                    }
                });
            }
        });
    }

    private TaskOutcome work() {
        TaskOutcome outcome = new TaskOutcome();
        workerThread = Thread.currentThread();
        try {
            if (cancelled)
                throw new StopException();
            TaskParams params = new TaskParams();
            doWork(this, params);
            outcome.result = params.result;
        } catch (Throwable e) {
            Logger.error(toString(), String.valueOf(e.getMessage()), e);
            outcome.result = errorText(e);
            try {
                client.close(true);
            } catch (Throwable closeError) {
                Logger.error(toString(), String.valueOf(closeError.getMessage()), closeError);
            }
        } finally {
            workerThread = null;
        }
        return outcome;
    }

    static String errorText(Throwable e) {
        if (e instanceof TimeoutException)
            return "連線逾時，請稍後再試";
        if (e instanceof FailureException)
            return "無法連線或連線已中斷";
        if (e instanceof StopException || e instanceof InterruptedException)
            return "作業已取消";
        return "連線失敗" + (e.getMessage() == null ? "" : ": " + e.getMessage());
    }

    private static synchronized ExecutorService executorFor(PttClient client) {
        ExecutorService executor = executors.get(client);
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread thread = new Thread(r, "Mo PTT Worker Thread");
                    thread.setDaemon(true);
                    return thread;
                }
            });
            executors.put(client, executor);
        }
        return executor;
    }

    /**
     * Lets the running work finish and stops the client's thread afterwards; never blocks.
     */
    public static synchronized void closeExecutor(PttClient client) {
        ExecutorService executor = executors.remove(client);
        if (executor != null)
            executor.shutdown();
    }

    /**
     * Work not yet started ends as cancelled; running work is interrupted when asked.
     */
    public void cancelAsync(boolean mayInterrupt) {
        cancelled = true;
        Thread thread = workerThread;
        if (mayInterrupt && thread != null)
            thread.interrupt();
    }
}
