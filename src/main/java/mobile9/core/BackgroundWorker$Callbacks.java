package mobile9.core;

import android.os.Bundle;

public interface BackgroundWorker$Callbacks {

    /**
     * Runs on a worker thread.
     */
    Result runTask(String key, Bundle args);

    /**
     * Runs on the main thread, on the callbacks registered last for the key.
     */
    void onTaskResult(String key, Result result);
}
