/*
 * Tests the behaviour of Utilities.Promise under Robolectric. Each test builds promises as
 * anonymous subclasses that override execute(), or as dummy promises that the test settles itself
 * with finish() and fail(). Callbacks record what they saw into shared lists, and the test drains
 * the main looper before it checks those lists. The main looper is drained either through
 * StartApp.settle() or through the shadow looper's idle and idleFor. The tests cover delivery
 * thread, errors, late callbacks, cancel with then(), join, and the order of runLater.
 */
package com.dordanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dordanor.Utilities.Promise;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The rules of Utilities.Promise, the app's background work: results, errors, cancel, join, then, runLater. */
@RunWith(RobolectricTestRunner.class)
public class PromiseTest extends AppTestCase {

    /** execute() runs off the main thread; its result or error reaches the callbacks on the main thread. */
    @Test
    public void resultsAndErrorsReachCallbacksOnTheMainThread() throws Exception {
        final List<Object> seen = Collections.synchronizedList(new ArrayList<>());
        // A one-element array, because the anonymous execute() may only capture effectively final
        // locals but still has to hand its thread back to the test.
        final Thread[] workThread = new Thread[1];
        // The success callback records the result together with whether it ran on the main looper,
        // so the check below looks for the pair [42, true].
        new Promise<Integer>() {
            @Override
            protected Integer execute() {
                workThread[0] = Thread.currentThread();
                return 42;
            }
        }.onSuccess(result -> seen.add(Arrays.asList(result, Looper.myLooper() == Looper.getMainLooper())))
                .onError(error -> seen.add("error"))
                .runAsync();

        // Kept in a local so the checks can find this exact instance among the recorded errors and
        // messages.
        final IOException thrown = new IOException("disk full");
        final Promise<String> failing = new Promise<String>() {
            @Override
            protected String execute() throws Throwable {
                throw thrown;
            }
        };
        // Only the error and completion callbacks should fire here; the completion Callback
        // reaches its own promise through getPromise() to ask whether it failed.
        failing.onSuccess(result -> seen.add("success of failing"))
                .onError(error -> seen.add(error))
                .onCompletion(new Promise.Callback<String>() {
                    @Override
                    public void run() {
                        seen.add("completed failure=" + getPromise().isFailure());
                    }
                })
                .runAsync();
        // The checks below expect both promises and all their callbacks to have run by the time
        // this returns.
        StartApp.settle();

        // The work thread recorded in execute() must differ from the main looper's thread.
        assertNotSame(Looper.getMainLooper().getThread(), workThread[0]);
        assertTrue(seen.toString(), seen.contains(Arrays.asList(42, true)));
        assertTrue(seen.toString(), seen.contains(thrown));
        assertTrue(seen.toString(), seen.contains("completed failure=true"));
        assertFalse(seen.toString(), seen.contains("error") || seen.contains("success of failing"));

        // A promise settled by its holder: fail() wins over a later finish(), and a callback
        // registered after settling still gets the error.
        Promise<String> held = Promise.dummyPromise();
        held.fail(thrown);
        held.finish("too late");
        held.onError(error -> seen.add("late " + error.getMessage()));
        // The late onError is only seen after the main looper is idled, so the check expects it to
        // be delivered through the looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(held.isFailure());
        assertTrue(seen.toString(), seen.contains("late disk full"));
    }

    /** cancel() stops the callbacks, then() waits for the promise before it, join() waits for all. */
    @Test
    public void cancelThenAndJoin() throws Exception {
        final List<String> events = Collections.synchronizedList(new ArrayList<>());
        // Holds first's execute() on its work thread, for at most five seconds, so the test can
        // inspect what happened before first finished.
        final CountDownLatch release = new CountDownLatch(1);
        Promise<String> first = new Promise<String>() {
            @Override
            protected String execute() throws Exception {
                release.await(5, TimeUnit.SECONDS);
                events.add("first done");
                return "first";
            }
        };
        first.onSuccess(result -> events.add("first callback"));
        Promise<String> second = first.then(new Promise<String>() {
            @Override
            protected String execute() {
                events.add("second runs");
                return "second";
            }
        });
        second.onSuccess(result -> events.add("second callback"));
        first.runAsync();
        StartApp.settle();
        // While first is still blocked, neither its callback nor the chained second may have run.
        assertEquals("then() must not start before the promise it follows", Collections.emptyList(), events);

        // Cancelling while execute() is still blocked: the expected list below lacks "first
        // callback" but still has second, so cancel drops first's callbacks without stopping the
        // then() chain.
        first.cancel();
        release.countDown();
        // Work crosses threads here, so settling is repeated up to ten times until the three
        // expected events are in.
        for (int i = 0; i < 10 && events.size() < 3; i++) {
            StartApp.settle();
        }
        assertEquals(Arrays.asList("first done", "second runs", "second callback"), events);

        // join: succeeds once every promise did, fails with the error when one failed.
        Promise<String> a = Promise.dummyPromise();
        Promise<String> b = Promise.dummyPromise();
        final Object[] joined = new Object[2];
        // join() takes a raw list of promises; on success it delivers Boolean.TRUE.
        Promise.join(Arrays.<Promise>asList(a, b)).onSuccess(result -> joined[0] = result);
        a.finish("a");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull("join must wait for every promise", joined[0]);
        b.finish("b");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Boolean.TRUE, joined[0]);

        Promise<String> ok = Promise.dummyPromise();
        Promise<String> bad = Promise.dummyPromise();
        RuntimeException error = new RuntimeException("save failed");
        Promise.join(Arrays.<Promise>asList(ok, bad)).onError(e -> joined[1] = e);
        // bad fails before ok finishes, and the join must still report exactly that error
        // instance.
        bad.fail(error);
        ok.finish("ok");
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(error, joined[1]);
    }

    /** runLater runs on the main thread in delay order, then finishes its promise; a cancelled one never runs. */
    @Test
    public void runLaterKeepsDelayOrderAndSkipsCancelled() {
        // A plain list is enough because every runLater action and callback runs on the main
        // thread.
        final List<String> events = new ArrayList<>();
        Promise.runLater(300, () -> events.add("300"));
        Promise.runLater(100, () -> events.add("100 a")).onSuccess(r -> events.add("100 a finished"));
        Promise.runLater(100, () -> events.add("100 b"));
        Promise<Object> cancelled = Promise.runLater(200, () -> events.add("200 cancelled"));
        // Cancelled before its 200 ms delay elapses, so its action must never appear.
        cancelled.cancel();

        // Advancing the clock 150 ms passes both 100 ms entries but neither the 200 ms nor the 300
        // ms one. The two 100 ms actions run in the order they were registered, and "100 a
        // finished" comes after "100 b", so the finish callback is posted to the looper rather
        // than run inline.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        assertEquals(Arrays.asList("100 a", "100 b", "100 a finished"), events);
        // Another 200 ms brings the clock to 350 ms, past the 300 ms entry; the cancelled 200 ms
        // one stays absent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(Arrays.asList("100 a", "100 b", "100 a finished", "300"), events);
    }
}
