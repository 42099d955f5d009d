package mobile9.core;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Runs tasks keyed by string off the UI thread and hands their Result to the callbacks registered
 * last for the key, on the main thread. Also keeps objects (backends, adapters) per activity, so a
 * fragment re-created inside the same activity gets them back. Call it from the main thread.
 */
public class BackgroundWorker {
    private static final Executor executor = Executors.newCachedThreadPool();
    private static final Map<String, BackgroundWorker$Callbacks> callbacks = new HashMap<>();
    /**
     * The run whose result is delivered for each key; an older run of the key is dropped.
     */
    private static final Map<String, Object> running = new HashMap<>();
    private static final Map<FragmentActivity, Map<String, Object>> stores = new WeakHashMap<>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, Object> objects;

    public BackgroundWorker(FragmentActivity activity) {
        Map<String, Object> store = stores.get(activity);
        if (store == null) {
            store = new HashMap<>();
            stores.put(activity, store);
        }
        objects = store;
    }

    /**
     * Starts the task, also when one runs under the key already: that one's result is dropped.
     */
    public void execute(final String key, final Bundle args, final BackgroundWorker$Callbacks cb) {
        final Object run = new Object();
        callbacks.put(key, cb);
        running.put(key, run);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final Result result = cb.runTask(key, args);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (running.get(key) == run) {
                            running.remove(key);
                            callbacks.get(key).onTaskResult(key, result);
                        }
                    }
                });
            }
        });
    }

    /**
     * The running task goes on, but its result is not delivered.
     */
    public void cancel(String key) {
        running.remove(key);
        callbacks.remove(key);
    }

    public void put(String key, Object o) {
        objects.put(key, o);
    }

    public Object get(String key) {
        return objects.get(key);
    }

    public void remove(String key) {
        objects.remove(key);
    }
}
