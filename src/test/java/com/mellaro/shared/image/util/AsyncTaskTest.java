/*
 * Tests the project's AsyncTask under Robolectric. One test records each callback with the thread
 * it ran on. The other records the start and end of background steps, to show that plain execute
 * runs tasks one after another while the thread pool runs them side by side. Worker threads and
 * the test thread both append to one shared list. The main looper is paused, so it is idled by
 * hand to deliver the callbacks that run on the main thread.
 */
package com.mellaro.shared.image.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AsyncTaskTest {

    /**
     * Synchronized because worker threads add to it while the test thread reads it. It is an
     * instance field, so each test method starts with an empty list, since JUnit makes a new
     * instance for each test.
     */
    private final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    /**
     * Labels the caller by whether it is on the main looper's thread, so each recorded call also
     * shows where it ran.
     */
    private String thread() {
        return Looper.getMainLooper().isCurrentThread() ? "main" : "worker";
    }

    /**
     * Runs the queued main-looper tasks, then sleeps 10 ms, for up to 500 rounds until lastCall is
     * recorded. On timeout it returns quietly and leaves the following assertEquals to report the
     * mismatch.
     */
    private void runMainLooperUntil(String lastCall) throws InterruptedException {
        for (int i = 0; i < 500 && !calls.contains(lastCall); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void runsEachStepOnItsThreadInOrder() throws Exception {
        AsyncTask<Integer, Integer, String> task = new AsyncTask<Integer, Integer, String>() {
            @Override
            protected void onPreExecute() {
                calls.add("pre " + thread());
            }

            @Override
            protected String doInBackground(Integer... params) {
                calls.add("background " + params[0] + " " + thread());
                publishProgress(50);
                return "done";
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                calls.add("progress " + values[0] + " " + thread());
            }

            @Override
            protected void onPostExecute(String result) {
                calls.add("post " + result + " " + thread());
            }
        };
        task.execute(7);
        // onPreExecute has run before execute returns.
        assertEquals("pre main", calls.get(0));
        // Progress and post are posted to the main looper, so they are recorded only once it is
        // idled here.
        runMainLooperUntil("post done main");
        assertEquals(Arrays.asList("pre main", "background 7 worker", "progress 50 main", "post done main"), calls);

        // A second execute on the same task must throw IllegalStateException.
        try {
            task.execute(8);
            fail("a task runs once");
        } catch (IllegalStateException expected) {
        }
    }

    /**
     * Each step records its start, sleeps, then records its end. An interrupt cuts the sleep
     * short, but the end is still recorded.
     */
    private AsyncTask<Void, Void, Void> step(final String name, final long sleep) {
        return new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                calls.add(name + " start");
                try {
                    Thread.sleep(sleep);
                } catch (InterruptedException e) {
                }
                calls.add(name + " end");
                return null;
            }
        };
    }

    @Test
    public void executeRunsOneAfterAnotherAndThePoolSideBySide() throws Exception {
        // With plain execute, b starts only after a ends, even though a sleeps 200 ms and b not at
        // all.
        step("a", 200).execute();
        step("b", 0).execute();
        runMainLooperUntil("b end");
        assertEquals(Arrays.asList("a start", "a end", "b start", "b end"), calls);

        calls.clear();
        step("c", 200).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        step("d", 0).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // By the time c has ended, d, which does not sleep, has already finished. Four calls with
        // "c end" last show that the two tasks overlapped.
        runMainLooperUntil("c end");
        // d ran to its end while c was still sleeping.
        assertEquals(4, calls.size());
        assertEquals("c end", calls.get(3));
    }
}
