/*
 * Exercises three worker kinds through schedule, delayed schedule and schedulePeriodically. A
 * new-thread worker must run each kind off the test thread and free its thread once unsubscribed.
 * A trampoline worker must queue work scheduled from running work, skip cancelled entries, survive
 * a throw and reject timed work. Virtual time must run work in due-time order as the test advances
 * the clock.
 */
package rx.schedulers;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

import rx.Scheduler;
import rx.Subscription;
import sun.reflect.generics.reflectiveObjects.NotImplementedException;

public class SchedulersTest {

    @Test
    public void newThreadWorkerRunsNowLaterAndPeriodicallyUntilUnsubscribed() throws InterruptedException {
        Scheduler.Worker worker = new NewThreadScheduler().createWorker();
        AtomicReference<Thread> ranOn = new AtomicReference<>();
        CountDownLatch now = new CountDownLatch(1);
        CountDownLatch delayed = new CountDownLatch(1);
        // A count of three can only reach zero if the periodic task runs at least three times.
        CountDownLatch periodic = new CountDownLatch(3);
        worker.schedule(() -> { ranOn.set(Thread.currentThread()); now.countDown(); });
        worker.schedule(delayed::countDown, 10, MILLISECONDS);
        worker.schedulePeriodically(periodic::countDown, 0, 1, MILLISECONDS);
        assertTrue(now.await(5, SECONDS));
        assertTrue(delayed.await(5, SECONDS));
        assertTrue(periodic.await(5, SECONDS));
        assertNotEquals(Thread.currentThread(), ranOn.get());

        worker.unsubscribe();
        // The periodic task no longer holds the worker's thread.
        assertTrue(((NewThreadWorker) worker).thread.awaitTermination(5, SECONDS));
    }

    @Test
    public void trampolineRunsNestedWorkAfterTheWorkThatScheduledIt() {
        Scheduler.Worker worker = new TrampolineScheduler().createWorker();
        List<String> log = new ArrayList<>();
        // The inner schedule calls happen while this work is still running, so they are queued;
        // "first" leading the log shows they run only after it returns, in the order queued.
        worker.schedule(() -> {
            worker.schedule(() -> log.add("second"));
            Subscription cancelled = worker.schedule(() -> log.add("cancelled"));
            worker.schedule(() -> log.add("third"));
            // Cancelling before the queue drains keeps "cancelled" out of the log.
            cancelled.unsubscribe();
            log.add("first");
        });
        assertEquals(Arrays.asList("first", "second", "third"), log);

        // Work that throws leaves the worker able to run what was queued before and after it.
        assertThrows(IllegalStateException.class, () -> worker.schedule(() -> {
            worker.schedule(() -> log.add("queued by the failing work"));
            throw new IllegalStateException();
        }));
        worker.schedule(() -> log.add("after the failure"));
        assertEquals(Arrays.asList("first", "second", "third", "queued by the failing work", "after the failure"), log);

        // Delayed and periodic requests throw, so this worker accepts only immediate work.
        assertThrows(NotImplementedException.class, () -> worker.schedule(() -> {}, 1, MILLISECONDS));
        assertThrows(NotImplementedException.class, () -> worker.schedulePeriodically(() -> {}, 0, 1, MILLISECONDS));
    }

    @Test
    public void virtualTimeRunsWorkByDueTimeAsTheClockAdvances() {
        VirtualTimeScheduler scheduler = new VirtualTimeScheduler();
        Scheduler.Worker worker = scheduler.createWorker();
        Scheduler.Worker dropped = scheduler.createWorker();
        List<String> log = new ArrayList<>();
        // Due times of 2, 1 and 2 ms run as a, then b and c in the order they were scheduled;
        // now() reports 1 ms as 1000000.
        worker.schedule(() -> log.add("b at " + scheduler.now()), 2, MILLISECONDS);
        worker.schedule(() -> log.add("a at " + scheduler.now()), 1, MILLISECONDS);
        worker.schedule(() -> log.add("c at " + scheduler.now()), 2, MILLISECONDS);
        worker.schedule(() -> log.add("cancelled"), 1, MILLISECONDS).unsubscribe();
        // Runs at 1 ms, then every 2 ms, so the 3 ms advance reaches ticks at 1 and 3; a,
        // scheduled earlier, wins the 1 ms tie.
        Subscription ticks = worker.schedulePeriodically(() -> log.add("tick at " + scheduler.now()), 1, 2, MILLISECONDS);
        dropped.schedule(() -> log.add("dropped"), 1, MILLISECONDS);
        dropped.unsubscribe();

        scheduler.advanceTimeBy(3, MILLISECONDS);
        // Cancelled at 3 ms, the tick due at 5 ms never runs during the 10 ms advance, which
        // leaves the clock at 13 ms.
        ticks.unsubscribe();
        scheduler.advanceTimeBy(10, MILLISECONDS);
        assertEquals(Arrays.asList("a at 1000000", "tick at 1000000", "b at 2000000", "c at 2000000",
            "tick at 3000000"), log);
        assertEquals(13_000_000L, scheduler.now());
    }
}
