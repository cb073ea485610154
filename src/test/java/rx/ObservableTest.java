/*
 * Checks the core types end to end. Sources built with Operator feed observers whose signals are
 * recorded as Notification lists. The tests cover the callback overloads of subscribe, an interval
 * on a virtual clock stopped through its Subscription, Observer's single termination and failure
 * handling, and the order in which a Subscription unsubscribes itself and its children.
 */
package rx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static rx.Notification.OnCompleted;
import static rx.Notification.OnError;
import static rx.Notification.OnNext;
import static rx.observers.ListObserver.createValues;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import rx.internal.observers.Operator;
import rx.observers.ListObserver;
import rx.schedulers.VirtualTimeScheduler;

public class ObservableTest {

    @Test
    public void sourcesReachTheObserver() {
        ListObserver<Integer> one = new ListObserver<>();
        Observable.<Integer>create(o -> Operator.of(o, 7)).subscribe(one);
        assertEquals(createValues(OnNext(7), OnCompleted()), one.getValues());

        ListObserver<Integer> several = new ListObserver<>();
        Observable.<Integer>create(o -> Operator.of(o, 1, 2, 3)).subscribe(several);
        assertEquals(createValues(OnNext(1), OnNext(2), OnNext(3), OnCompleted()), several.getValues());

        ListObserver<Integer> range = new ListObserver<>();
        // Steps by 2 from 0 while below 5, so the values are 0, 2 and 4.
        Observable.<Integer>create(o -> Operator.range(o, 0, 5, 2)).subscribe(range);
        assertEquals(createValues(OnNext(0), OnNext(2), OnNext(4), OnCompleted()), range.getValues());

        ListObserver<Integer> empty = new ListObserver<>();
        Observable.<Integer>create(Operator::empty).subscribe(empty);
        assertEquals(createValues(OnCompleted()), empty.getValues());

        Exception error = new Exception("boom");
        ListObserver<Integer> failed = new ListObserver<>();
        Observable.<Integer>create(o -> Operator.error(o, error)).subscribe(failed);
        assertEquals(createValues(OnError(error)), failed.getValues());

        ListObserver<Integer> never = new ListObserver<>();
        // never sends no signal at all, not even a completion.
        Observable.<Integer>create(Operator::never).subscribe(never);
        assertTrue(never.getValues().isEmpty());
    }

    @Test
    public void callbacksGetTheSignalsAndTheSubscriptionStopsTheStream() {
        List<Object> seen = new ArrayList<>();
        Observable<Integer> numbers = Observable.create(o -> Operator.of(o, 1, 2));
        // With only onNext given, the completion leaves no trace in seen.
        numbers.subscribe(seen::add);
        numbers.subscribe(seen::add, seen::add);
        numbers.subscribe(seen::add, seen::add, () -> seen.add("done"));
        Exception error = new Exception();
        // The error goes to the second callback, so it lands in the same list after the earlier
        // values.
        Observable.<Integer>create(o -> Operator.error(o, error)).subscribe(seen::add, seen::add);
        // Each subscribe reruns the source, so 1, 2 appears three times, and only the third call
        // adds done.
        assertEquals(Arrays.asList(1, 2, 1, 2, 1, 2, "done", error), seen);

        VirtualTimeScheduler scheduler = new VirtualTimeScheduler();
        List<Long> ticks = new ArrayList<>();
        // 1 ms initial delay, then 1 ms period, on the virtual clock, so nothing ticks until the
        // clock is advanced.
        Subscription subscription = Observable.<Long>create(o -> Operator.interval(o, 1, 1, TimeUnit.MILLISECONDS, scheduler))
            .subscribe(ticks::add);
        // Runs the ticks due at 1, 2 and 3 ms, which are numbered 0, 1 and 2.
        scheduler.advanceTimeBy(3, TimeUnit.MILLISECONDS);
        // Cancels the tick queued for 4 ms, so the next 3 ms add nothing.
        subscription.unsubscribe();
        scheduler.advanceTimeBy(3, TimeUnit.MILLISECONDS);
        assertEquals(Arrays.asList(0L, 1L, 2L), ticks);
    }

    @Test
    public void observersEndOnceAndReportFailures() {
        List<Object> seen = new ArrayList<>();
        Exception error = new Exception();
        Observer.<Integer>onNext(seen::add).onNext(1);
        // Each static factory builds an observer with only that one callback.
        Observer.onError(seen::add).onError(error);
        Observer.onCompleted(() -> seen.add("done")).onCompleted();
        assertEquals(Arrays.asList(1, error, "done"), seen);

        // A throwing onNext ends through onError, and nothing is delivered after that.
        IllegalStateException thrown = new IllegalStateException();
        List<Object> errors = new ArrayList<>();
        Observer<Integer> failing = new Observer<>(x -> { throw thrown; }, errors::add, () -> errors.add("done"));
        failing.onNext(1);
        // The observer closed when onNext threw, so this value and the completion are dropped, and
        // errors holds only thrown.
        failing.onNext(2);
        failing.onCompleted();
        assertEquals(Arrays.asList(thrown), errors);
        assertTrue(failing.isUnsubscribed());

        // The default onError rethrows wrapped, from an observer that is already closed.
        Observer<Integer> plain = new Observer<>();
        // assertThrows returns the exception, so its cause can be checked against the original
        // error.
        RuntimeException wrapped = assertThrows(RuntimeException.class, () -> plain.onError(error));
        assertSame(error, wrapped.getCause());
        assertTrue(plain.isUnsubscribed());
    }

    @Test
    public void subscriptionUnsubscribesOnceAndReachesWhatWasAdded() {
        List<String> log = new ArrayList<>();
        Subscription parent = new Subscription(() -> log.add("parent"));
        parent.add(new Subscription(() -> log.add("child")));
        Subscription removed = new Subscription(() -> log.add("removed"));
        parent.add(removed);
        // remove unsubscribes the child at once, so removed is logged before the parent is
        // unsubscribed.
        parent.remove(removed);
        assertEquals(Arrays.asList("removed"), log);

        // The parent's own action runs before its children; the second call finds the flag set and
        // does nothing.
        parent.unsubscribe();
        parent.unsubscribe();
        assertEquals(Arrays.asList("removed", "parent", "child"), log);

        // Adding to a parent that is already unsubscribed unsubscribes the newcomer at once, so
        // late becomes the fourth entry.
        parent.add(new Subscription(() -> log.add("late")));
        assertEquals("late", log.get(3));
    }
}
