package com.alvonor.GetHttpResponse;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * An IntentService that hands each started intent to a thread pool, so several requests run at
 * once; the service stops itself when no intent is left.
 */
public abstract class ConcurrentIntentService extends Service {
    private static final int THREADS = 4;
    private ExecutorService executor;
    private int pending = 0;
    private int lastStartId;

    protected abstract void onHandleIntent(Intent intent);

    @Override
    public void onCreate() {
        super.onCreate();
        executor = Executors.newFixedThreadPool(THREADS);
    }

    @Override
    public synchronized int onStartCommand(final Intent intent, int flags, int startId) {
        pending++;
        lastStartId = startId;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    onHandleIntent(intent);
                } finally {
                    done(1);
                }
            }
        });
        return START_NOT_STICKY;
    }

    private synchronized void done(int count) {
        pending -= count;
        if (pending <= 0) {
            stopSelf(lastStartId);
        }
    }

    /** drops the intents that wait and interrupts those that run */
    public void cancel() {
        List<Runnable> dropped;
        synchronized (this) {
            dropped = executor.shutdownNow();
            executor = Executors.newFixedThreadPool(THREADS);
        }
        done(dropped.size());
    }

    @Override
    public void onDestroy() {
        executor.shutdownNow();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
