/*
 * Checks BackgroundWorker's delivery rules. A task runs off the main thread, its result reaches
 * onTaskResult on the main looper, only the latest run for a key is delivered, and cancel drops a
 * pending result while values stored with put survive. Each task blocks on the release latch, so
 * both runs are queued before either finishes. idleMainLooper then lets the posted results
 * through.
 */
package mobile9.core;

import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BackgroundWorkerTest {
    /**
     * Results in delivery order, as "key:data".
     */
    private final List<String> delivered = new ArrayList<>();
    /**
     * Holds every task until the test opens it, so the order of execute and cancel calls is fixed
     * before any task ends.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * The thread that last ran a task, compared with the main thread afterwards.
     */
    private Thread taskThread;

    private BackgroundWorker$Callbacks callbacks(final String name) {
        return new BackgroundWorker$Callbacks() {
            @Override
            public Result runTask(String key, Bundle args) {
                taskThread = Thread.currentThread();
                try {
                    // Waits at most 5 s, so a missing countDown cannot hang the test.
                    release.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                }
                // The data is the callbacks' name, which tells the two runs apart in delivered.
                return new Result(null, name);
            }

            @Override
            public void onTaskResult(String key, Result result) {
                assertSame(Looper.getMainLooper().getThread(), Thread.currentThread());
                delivered.add(key + ":" + result.data);
            }
        };
    }

    /**
     * Idles the main looper for a while, so results posted by the worker threads get delivered.
     */
    private void idleMainLooper() throws InterruptedException {
        // 50 rounds of 10 ms, about half a second, for the worker threads to post.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void deliversOnMainThreadToLatestRun() throws Exception {
        BackgroundWorker worker = new BackgroundWorker(Robolectric.buildActivity(FragmentActivity.class).create().get());
        worker.execute("k", null, callbacks("first"));
        // A second run with the same key: only its result, "second", is expected.
        worker.execute("k", null, callbacks("second"));
        release.countDown();
        idleMainLooper();
        assertNotSame(Looper.getMainLooper().getThread(), taskThread);
        assertEquals("[k:second]", delivered.toString());
    }

    @Test
    public void cancelDropsTheResult() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).create().get();
        BackgroundWorker worker = new BackgroundWorker(activity);
        worker.put("backend", "kept");
        worker.execute("k", null, callbacks("first"));
        // Cancelled while the task is still blocked, so its result is not delivered.
        worker.cancel("k");
        release.countDown();
        idleMainLooper();
        assertTrue(delivered.isEmpty());
        // A new worker on the same activity is expected to read the stored value.
        assertEquals("kept", new BackgroundWorker(activity).get("backend"));
    }
}
