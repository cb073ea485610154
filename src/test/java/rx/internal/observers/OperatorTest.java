/*
 * Exercises the Operator factories. Each factory wraps a downstream observer and returns the
 * observer to subscribe upstream, so a chain is written by nesting calls, with the outermost call
 * nearest the source. Each result is recorded in a ListObserver as a Notification list and
 * compared whole. Time-based cases run on a VirtualTimeScheduler that is advanced by hand, and
 * cross-thread cases wait on a CountDownLatch that is counted down on completion. Subjects fed by
 * hand let two streams be interleaved in a chosen order.
 */
package rx.internal.observers;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static rx.Notification.OnCompleted;
import static rx.Notification.OnError;
import static rx.Notification.OnNext;
import static rx.observers.ListObserver.createValues;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

import rx.Observable;
import rx.Observer;
import rx.Scheduler;
import rx.Subscription;
import rx.functions.Aggregator;
import rx.functions.Supplier;
import rx.observers.ListObserver;
import rx.schedulers.NewThreadScheduler;
import rx.schedulers.VirtualTimeScheduler;
import rx.subjects.Subject;

public class OperatorTest {

  @SafeVarargs
  private static <T> Observable<T> of(T... values) {
    // A cold source: every subscribe emits the values in order and then completes.
    return Observable.create(o -> Operator.of(o, values));
  }

  /** Records into list, then counts done down once the completion is recorded. */
  private static <T> Observer<T> recording(ListObserver<T> list, CountDownLatch done) {
    return Operator.peek(Observer.<T>onCompleted(done::countDown), list);
  }

  @Test
  public void transforming() {
    ListObserver<Integer> mapped = new ListObserver<>();
    // map applies the function to each value on its way down, so 1, 2, 3 become 10, 20, 30.
    of(1, 2, 3).subscribe(Operator.map(mapped, (Integer x) -> x * 10));
    assertEquals(createValues(OnNext(10), OnNext(20), OnNext(30), OnCompleted()), mapped.getValues());

    ListObserver<Integer> sums = new ListObserver<>();
    // Emits the seed first, then each running total: 0, then 0+1=1, 1+2=3, 3+3=6.
    of(1, 2, 3).subscribe(Operator.scanLeft(sums, 0, (Integer sum, Integer x) -> sum + x));
    assertEquals(createValues(OnNext(0), OnNext(1), OnNext(3), OnNext(6), OnCompleted()), sums.getValues());

    // Each get of the supplier builds a fresh accumulator whose get returns the running total of
    // string lengths so far.
    Supplier<Aggregator<String, Integer>> length = () -> new Aggregator<String, Integer>() {
      int total = 0;
      public Integer get() { return total; }
      public void accept(String s) { total += s.length(); }
    };
    ListObserver<Integer> lengths = new ListObserver<>();
    of("ab", "c").subscribe(Operator.scanLeft(lengths, length));
    // 0 from the fresh accumulator, then 0+2=2 after "ab" and 2+1=3 after "c".
    assertEquals(createValues(OnNext(0), OnNext(2), OnNext(3), OnCompleted()), lengths.getValues());

    ListObserver<List<Integer>> list = new ListObserver<>();
    // Everything is held until completion, then one list is emitted, followed by the completion.
    of(1, 2, 3).subscribe(Operator.toList(list));
    assertEquals(createValues(OnNext(Arrays.asList(1, 2, 3)), OnCompleted()), list.getValues());

    ListObserver<List<String>> windows = new ListObserver<>();
    // Size 3, a new window every 2 values, so windows start at a, c and e; the one at e holds a
    // single value and is still emitted because the last flag is true.
    of("a", "b", "c", "d", "e").subscribe(Operator.buffer(windows, 3, 2, true));
    assertEquals(createValues(OnNext(Arrays.asList("a", "b", "c")), OnNext(Arrays.asList("c", "d", "e")),
      OnNext(Arrays.asList("e")), OnCompleted()), windows.getValues());
  }

  @Test
  public void bufferWithoutPartialWindowsDropsTheShortOnes() {
    ListObserver<List<String>> overlapping = new ListObserver<>();
    // Size 3 sliding by 1 over four values: the windows starting at a and b fill up, while those
    // starting at c and d would be short.
    of("a", "b", "c", "d").subscribe(Operator.buffer(overlapping, 3, 1, false));
    assertEquals(createValues(OnNext(Arrays.asList("a", "b", "c")), OnNext(Arrays.asList("b", "c", "d")),
      OnCompleted()), overlapping.getValues());
  }

  @Test
  public void filtering() {
    // Emits 1 to 5; the end value, 6, is not emitted, as the skip result below shows.
    Observable<Integer> numbers = Observable.create(o -> Operator.range(o, 1, 6, 1));
    ListObserver<Integer> even = new ListObserver<>();
    numbers.subscribe(Operator.filter(even, (Integer x) -> x % 2 == 0));
    assertEquals(createValues(OnNext(2), OnNext(4), OnCompleted()), even.getValues());

    ListObserver<Integer> taken = new ListObserver<>();
    // take completes right after its second value, without waiting for upstream to finish.
    numbers.subscribe(Operator.take(taken, 2));
    assertEquals(createValues(OnNext(1), OnNext(2), OnCompleted()), taken.getValues());
    ListObserver<Integer> limited = new ListObserver<>();
    numbers.subscribe(Operator.limit(limited, 2));
    // The two ListObservers are compared directly, so limit must record the same signals as take.
    assertEquals(taken, limited);

    ListObserver<Integer> skipped = new ListObserver<>();
    // The first three values are dropped, and 4, 5 and the completion pass.
    numbers.subscribe(Operator.skip(skipped, 3));
    assertEquals(createValues(OnNext(4), OnNext(5), OnCompleted()), skipped.getValues());

    ListObserver<Integer> takenWhile = new ListObserver<>();
    // 3 fails the test, which ends the stream, and 3 itself is not emitted.
    numbers.subscribe(Operator.takeWhile(takenWhile, (Integer x) -> x < 3));
    assertEquals(createValues(OnNext(1), OnNext(2), OnCompleted()), takenWhile.getValues());

    ListObserver<Integer> skippedWhile = new ListObserver<>();
    of(1, 4, 2).subscribe(Operator.skipWhile(skippedWhile, (Integer x) -> x < 3));
    // Only the leading run is skipped: once 4 passes, the later 2 is emitted even though it is
    // below 3.
    assertEquals(createValues(OnNext(4), OnNext(2), OnCompleted()), skippedWhile.getValues());

    ListObserver<Integer> takenUntil = new ListObserver<>();
    // With a predicate, the matching value 2 is still emitted, and then the stream completes.
    numbers.subscribe(Operator.takeUntil(takenUntil, (Integer x) -> x == 2));
    assertEquals(createValues(OnNext(1), OnNext(2), OnCompleted()), takenUntil.getValues());

    ListObserver<String> distinct = new ListObserver<>();
    // Only consecutive repeats are dropped, so the last a, which follows b, is kept.
    of("a", "a", "b", "a").subscribe(Operator.distinctUntilChanged(distinct));
    assertEquals(createValues(OnNext("a"), OnNext("b"), OnNext("a"), OnCompleted()), distinct.getValues());

    ListObserver<String> distinctByLength = new ListObserver<>();
    // Compared by length: b has a's length and is dropped, while d differs from cc and is kept.
    of("a", "b", "cc", "d").subscribe(Operator.distinctUntilChanged(distinctByLength, String::length));
    assertEquals(createValues(OnNext("a"), OnNext("cc"), OnNext("d"), OnCompleted()), distinctByLength.getValues());

    // Upstream's own completion after one of these has completed does not reach downstream again.
    AtomicInteger continued = new AtomicInteger();
    // counted only increments when it is subscribed, so the counter shows how often a concat
    // observer moved on to it.
    Observable<Integer> counted = Observable.create(o -> continued.incrementAndGet());
    numbers.subscribe(Operator.take(Operator.concat(new ListObserver<>(), counted), 2));
    numbers.subscribe(Operator.takeWhile(Operator.concat(new ListObserver<>(), counted), (Integer x) -> x < 3));
    numbers.subscribe(Operator.takeUntil(Operator.concat(new ListObserver<>(), counted), (Integer x) -> x == 2));
    // Each of the three concat observers moved on once, even though numbers goes on to complete
    // after each operator has finished.
    assertEquals(3, continued.get());
  }

  @Test
  public void takeOfNoneCompletesAtOnceAndFailingFunctionsEndInAnError() {
    ListObserver<Integer> none = new ListObserver<>();
    // With a count of 0, the completion is sent before any value arrives.
    of(1, 2).subscribe(Operator.take(none, 0));
    assertEquals(createValues(OnCompleted()), none.getValues());
    // Downstream here stays live after the completion: values that come later still stay out.
    ListObserver<Integer> noneThenNever = new ListObserver<>();
    // The concat into never keeps downstream open past take's completion, so 1 and 2 would show
    // here if take let them through.
    of(1, 2).subscribe(Operator.take(Operator.concat(noneThenNever, Observable.<Integer>create(Operator::never)), 0));
    assertEquals(createValues(), noneThenNever.getValues());

    IllegalStateException error = new IllegalStateException();
    ListObserver<Integer> mapped = new ListObserver<>();
    // The throwing function turns into onError, and the second value is not delivered after it.
    of(1, 2).subscribe(Operator.map(mapped, (Integer x) -> { throw error; }));
    assertEquals(createValues(OnError(error)), mapped.getValues());

    ListObserver<Integer> filtered = new ListObserver<>();
    of(1, 2).subscribe(Operator.filter(filtered, (Integer x) -> { throw error; }));
    assertEquals(createValues(OnError(error)), filtered.getValues());
  }

  @Test
  public void gatingByASecondStream() {
    // Both Subjects are fed by hand below, and each signal reaches every operator subscribed to
    // them.
    Subject<Integer> source = new Subject<>();
    Subject<String> gate = new Subject<>();
    ListObserver<Integer> skipped = new ListObserver<>();
    ListObserver<Integer> takenUntil = new ListObserver<>();
    ListObserver<Integer> untilTaken = new ListObserver<>();
    ListObserver<Integer> takenUntilThenNever = new ListObserver<>();
    // skipUntil drops source values until gate emits.
    source.subscribe(Operator.skipUntil(skipped, gate.asObservable()));
    source.subscribe(Operator.takeUntil(takenUntil, gate.asObservable()));
    source.subscribe(Operator.takeUntil(Operator.concat(takenUntilThenNever, Observable.<Integer>create(Operator::never)),
      gate.asObservable()));
    // After gate emits, untilTake lets nothing more through, so only 1 is recorded before its
    // completion.
    source.subscribe(Operator.untilTake(untilTaken, gate.asObservable()));

    source.onNext(1);
    gate.onNext("open");
    // takeUntil still delivers the next value, then completes.
    source.onNext(2);
    source.onNext(3);
    source.onCompleted();

    assertEquals(createValues(OnNext(2), OnNext(3), OnCompleted()), skipped.getValues());
    assertEquals(createValues(OnNext(1), OnNext(2), OnCompleted()), takenUntil.getValues());
    assertEquals(createValues(OnNext(1), OnCompleted()), untilTaken.getValues());
    // takeUntil's completion leads into never, so only 1 and 2 are recorded and no completion
    // follows.
    assertEquals(createValues(OnNext(1), OnNext(2)), takenUntilThenNever.getValues());
  }

  @Test
  public void sequencing() {
    ListObserver<Integer> chained = new ListObserver<>();
    // Each outer concat subscribes its argument only after the whole chain before it has
    // completed.
    of(1, 2).concat(of(3)).concat(of(4, 5)).subscribe(chained);
    assertEquals(createValues(OnNext(1), OnNext(2), OnNext(3), OnNext(4), OnNext(5), OnCompleted()),
      chained.getValues());

    ListObserver<Integer> concatenated = new ListObserver<>();
    // After of(1) completes, the observer subscribes of(2) and passes on its values and its
    // completion.
    of(1).subscribe(Operator.concat(concatenated, of(2)));
    assertEquals(createValues(OnNext(1), OnNext(2), OnCompleted()), concatenated.getValues());

    // The values are themselves Observables, and concatAll subscribes them one at a time, in
    // arrival order.
    Observable<Observable<? extends Integer>> inners = Observable.create(o -> Operator.of(o, of(1, 2), of(3), of(4)));
    ListObserver<Integer> all = new ListObserver<>();
    inners.subscribe(Operator.concatAll(all));
    assertEquals(createValues(OnNext(1), OnNext(2), OnNext(3), OnNext(4), OnCompleted()), all.getValues());

    ListObserver<Integer> started = new ListObserver<>();
    // 1 and 2 are emitted ahead of upstream's own values.
    of(3).subscribe(Operator.startWith(started, 1, 2));
    assertEquals(createValues(OnNext(1), OnNext(2), OnNext(3), OnCompleted()), started.getValues());
  }

  @Test
  public void concatAllWaitsForEachInnerAndPassesOnItsError() {
    VirtualTimeScheduler scheduler = new VirtualTimeScheduler();
    // On the virtual clock the timer emits 0 after 2 ms and then completes.
    Observable<Long> later = Observable.create(o -> Operator.timer(o, 2, MILLISECONDS, scheduler));
    Observable<Observable<? extends Long>> inners = Observable.create(o -> Operator.of(o, later, of(7L)));
    ListObserver<Long> all = new ListObserver<>();
    inners.subscribe(Operator.concatAll(all));
    // The first inner waits on the clock, so the second stays queued in ConcatAllObserver and
    // nothing is recorded yet.
    assertTrue(all.getValues().isEmpty());
    scheduler.advanceTimeBy(2, MILLISECONDS);
    // Advancing 2 ms fires the timer, and its completion lets concatAll subscribe of(7L).
    assertEquals(createValues(OnNext(0L), OnNext(7L), OnCompleted()), all.getValues());

    Exception error = new Exception();
    Observable<Observable<? extends Long>> failing =
      Observable.create(o -> Operator.of(o, of(1L), Observable.create(i -> Operator.error(i, error)), of(2L)));
    ListObserver<Long> failed = new ListObserver<>();
    failing.subscribe(Operator.concatAll(failed));
    // The failing inner's error goes straight downstream, and of(2L) is never subscribed.
    assertEquals(createValues(OnNext(1L), OnError(error)), failed.getValues());
  }

  @Test
  public void flatMapCombinesInnerValuesFromOtherThreads() throws InterruptedException {
    Scheduler scheduler = new NewThreadScheduler();
    ListObserver<Integer> combined = new ListObserver<>();
    CountDownLatch done = new CountDownLatch(1);
    // Each upstream value maps to an inner that emits 1 and 2 from a new thread, and the combiner
    // gives s*10+r, so 2 and 1 make 21.
    of(1, 2, 3).subscribe(Operator.flatMap(recording(combined, done),
      (Integer s) -> Observable.<Integer>create(o -> Operator.of(Operator.observeOn(o, scheduler), 1, 2)),
      (Integer s, Integer r) -> s * 10 + r));
    // Waits for the completion from whichever thread delivers it, failing after five seconds.
    assertTrue(done.await(5, SECONDS));

    List<?> values = combined.getValues();
    // Six combined values plus one completion; the value order varies across threads, so the
    // values are compared as a set and only the completion is checked to come last.
    assertEquals(7, values.size());
    assertEquals(OnCompleted(), combined.lastValue());
    assertEquals(new HashSet<>(createValues(OnNext(11), OnNext(12), OnNext(21), OnNext(22), OnNext(31), OnNext(32))),
      new HashSet<>(values.subList(0, 6)));
  }

  @Test
  public void flatMapEndsOnAFailingFunctionAndStopsItsInnersWhenUnsubscribed() {
    IllegalStateException error = new IllegalStateException();
    ListObserver<Integer> badSelector = new ListObserver<>();
    // The selector throws, so the error ends the stream before any inner is subscribed.
    of(1).subscribe(Operator.flatMap(badSelector, (Integer s) -> { throw error; }, (Integer s, Integer r) -> r));
    assertEquals(createValues(OnError(error)), badSelector.getValues());

    ListObserver<Integer> badCombiner = new ListObserver<>();
    of(1).subscribe(Operator.flatMap(badCombiner, (Integer s) -> of(2), (Integer s, Integer r) -> { throw error; }));
    assertEquals(createValues(OnError(error)), badCombiner.getValues());

    VirtualTimeScheduler scheduler = new VirtualTimeScheduler();
    AtomicInteger combined = new AtomicInteger();
    ListObserver<Long> taken = new ListObserver<>();
    // FlatMapObserver adds each inner's subscription to downstream, so once take has its two ticks
    // the inner interval can be stopped from there.
    of(1).subscribe(Operator.flatMap(Operator.take(taken, 2),
      (Integer s) -> Observable.<Long>create(o -> Operator.interval(o, 1, 1, MILLISECONDS, scheduler)),
      (Integer s, Long tick) -> { combined.incrementAndGet(); return tick; }));
    // Ten ms would give ten ticks, but the combiner ran only twice, so the interval was stopped
    // after the second.
    scheduler.advanceTimeBy(10, MILLISECONDS);
    assertEquals(createValues(OnNext(0L), OnNext(1L), OnCompleted()), taken.getValues());
    assertEquals(2, combined.get());
  }

  @Test
  public void combineLatestAndWithLatestFrom() {
    Subject<Integer> left = new Subject<>();
    Subject<String> right = new Subject<>();
    ListObserver<String> latest = new ListObserver<>();
    ListObserver<String> withLatest = new ListObserver<>();
    // Each pair exposes a left and a right observer that feed one shared downstream.
    Operator.ObserverPair<Integer, String> combine = Operator.combineLatest(latest, (Integer l, String r) -> l + r);
    Operator.ObserverPair<Integer, String> with = Operator.withLatestFrom(withLatest, (Integer l, String r) -> l + r);
    left.subscribe(combine.left);
    right.subscribe(combine.right);
    left.subscribe(with.left);
    right.subscribe(with.right);

    // withLatestFrom drops left values that come before any right one.
    left.onNext(1);
    right.onNext("a");
    left.onNext(2);
    right.onNext("b");
    right.onCompleted();
    left.onNext(3);
    left.onCompleted();

    // After both sides have a value, every value from either side emits a pair: 1a, 2a, 2b, 3b;
    // right's completion does not stop left's 3 from pairing with b.
    assertEquals(createValues(OnNext("1a"), OnNext("2a"), OnNext("2b"), OnNext("3b"), OnCompleted()), latest.getValues());
    // Only left values emit, each paired with the latest right, so 2a and 3b; right's completion
    // does not end the stream.
    assertEquals(createValues(OnNext("2a"), OnNext("3b"), OnCompleted()), withLatest.getValues());
  }

  @Test
  public void aSideThatCompletesEmptyEndsThePairAtOnce() {
    ListObserver<String> empty = new ListObserver<>();
    Operator.ObserverPair<Integer, String> emptyRight = Operator.combineLatest(empty, (Integer l, String r) -> l + r);
    Observable.<String>create(Operator::empty).subscribe(emptyRight.right);
    emptyRight.left.onNext(1);
    // Right completed with no value, so no pair can ever form, and the stream completes with
    // nothing emitted.
    assertEquals(createValues(OnCompleted()), empty.getValues());

    ListObserver<String> withLatest = new ListObserver<>();
    Operator.ObserverPair<Integer, String> with = Operator.withLatestFrom(withLatest, (Integer l, String r) -> l + r);
    Observable.<String>create(Operator::empty).subscribe(with.right);
    with.left.onNext(1);
    assertEquals(createValues(OnCompleted()), withLatest.getValues());
  }

  @Test
  public void zipPairsTwoSidesFedFromTwoThreads() throws InterruptedException {
    ListObserver<String> zipped = new ListObserver<>();
    CountDownLatch done = new CountDownLatch(1);
    // Values are paired by position: the nth left with the nth right.
    Operator.ObserverPair<Integer, String> pair = Operator.zip(recording(zipped, done), (Integer l, String r) -> l + r);
    // Each side is fed from a thread of its own, so the two sides reach zip interleaved in no
    // fixed order.
    of(1, 2, 3).subscribe(Operator.observeOn(pair.left, new NewThreadScheduler()));
    of("a", "b", "c").subscribe(Operator.observeOn(pair.right, new NewThreadScheduler()));
    assertTrue(done.await(5, SECONDS));
    assertEquals(createValues(OnNext("1a"), OnNext("2b"), OnNext("3c"), OnCompleted()), zipped.getValues());

    // A failing combiner ends the pair, and neither feeding thread is left waiting.
    IllegalStateException error = new IllegalStateException();
    ListObserver<String> failed = new ListObserver<>();
    Operator.ObserverPair<Integer, String> failing = Operator.zip(failed, (Integer l, String r) -> { throw error; });
    // Each side is sent from its own thread; whichever arrives second completes a pair and runs
    // the throwing combiner.
    Thread left = new Thread(() -> failing.left.onNext(1));
    Thread right = new Thread(() -> failing.right.onNext("a"));
    // Daemon threads cannot keep the JVM alive if a join times out.
    left.setDaemon(true);
    right.setDaemon(true);
    left.start();
    right.start();
    left.join(5000);
    right.join(5000);
    // Both threads finished within their five-second joins, so neither was left waiting.
    assertFalse(left.isAlive() || right.isAlive());
    assertEquals(createValues(OnError(error)), failed.getValues());
  }

  @Test
  public void recovering() {
    Exception error = new Exception();
    // Emits 1 and then fails, without a completion.
    Observable<Integer> failing = Observable.create(o -> { o.onNext(1); o.onError(error); });

    ListObserver<Integer> caught = new ListObserver<>();
    // The handler picks the resume source from the error, here of(9), so 1 is followed by 9 and by
    // of(9)'s completion.
    failing.subscribe(Operator.catchOnError(caught, e -> e == error ? of(9) : null));
    assertEquals(createValues(OnNext(1), OnNext(9), OnCompleted()), caught.getValues());

    ListObserver<Integer> resumed = new ListObserver<>();
    failing.subscribe(Operator.onErrorResumeNext(resumed, of(2)));
    assertEquals(createValues(OnNext(1), OnNext(2), OnCompleted()), resumed.getValues());

    ListObserver<Integer> resumedAfterCompletion = new ListObserver<>();
    // No error arrives, yet of(2) is still subscribed after the completion, so the result matches
    // the failing case.
    of(1).subscribe(Operator.onErrorResumeNext(resumedAfterCompletion, of(2)));
    assertEquals(resumed, resumedAfterCompletion);
  }

  @Test
  public void catchOnErrorPassesOnTheErrorOfAFailingResume() {
    IllegalStateException resumeError = new IllegalStateException();
    ListObserver<Integer> caught = new ListObserver<>();
    Observable.<Integer>create(o -> Operator.error(o, new Exception()))
      .subscribe(Operator.catchOnError(caught, e -> { throw resumeError; }));
    assertEquals(createValues(OnError(resumeError)), caught.getValues());
  }

  @Test
  public void sideEffectsAndSharing() {
    ListObserver<Integer> side = new ListObserver<>();
    ListObserver<Integer> peeked = new ListObserver<>();
    // Every signal reaches both side and peeked, so both record the same list.
    of(1, 2).subscribe(Operator.peek(peeked, side));
    assertEquals(createValues(OnNext(1), OnNext(2), OnCompleted()), side.getValues());
    assertEquals(side, peeked);

    ListObserver<Integer> published = new ListObserver<>();
    // The selector gets the shared source and returns one that multiplies each value by 3, and
    // that output reaches published.
    of(1, 2).subscribe(Operator.publish(published,
      (Observable<Integer> shared) -> Observable.<Integer>create(o -> shared.subscribe(Operator.map(o, (Integer x) -> x * 3)))));
    assertEquals(createValues(OnNext(3), OnNext(6), OnCompleted()), published.getValues());
  }

  @Test
  public void timeOnAVirtualClock() {
    VirtualTimeScheduler scheduler = new VirtualTimeScheduler();
    ListObserver<Long> ticks = new ListObserver<>();
    // Ticks first at 2 ms and then every 1 ms; take stops it after the third tick.
    Observable.<Long>create(o -> Operator.interval(o, 2, 1, MILLISECONDS, scheduler)).subscribe(Operator.take(ticks, 3));
    ListObserver<Long> timer = new ListObserver<>();
    Observable.<Long>create(o -> Operator.timer(o, 3, MILLISECONDS, scheduler)).subscribe(timer);
    Subject<String> typed = new Subject<>();
    ListObserver<String> throttled = new ListObserver<>();
    typed.subscribe(Operator.throttle(throttled, 2, MILLISECONDS, scheduler));

    typed.onNext("a");
    scheduler.advanceTimeBy(1, MILLISECONDS);
    typed.onNext("b");
    scheduler.advanceTimeBy(2, MILLISECONDS);
    // The clock is at 3 ms: ticks at 2 and 3 ms gave 0 and 1, the timer fired at 3 ms, and
    // throttle dropped a, which b followed within 2 ms, then emitted b 2 ms after it arrived.
    assertEquals(createValues(OnNext(0L), OnNext(1L)), ticks.getValues());
    assertEquals(createValues(OnNext(0L), OnCompleted()), timer.getValues());
    assertEquals(createValues(OnNext("b")), throttled.getValues());

    typed.onNext("c");
    scheduler.advanceTimeBy(5, MILLISECONDS);
    // The clock runs to 8 ms: the tick at 4 ms is the third, so take completes, and c is emitted 2
    // ms after it came in.
    assertEquals(createValues(OnNext(0L), OnNext(1L), OnNext(2L), OnCompleted()), ticks.getValues());
    assertEquals(createValues(OnNext("b"), OnNext("c")), throttled.getValues());
  }

  @Test
  public void threadHops() throws InterruptedException {
    List<String> seen = new ArrayList<>();
    CountDownLatch done = new CountDownLatch(1);
    // Every signal is delivered on a thread of the scheduler instead of the subscribing one.
    of(1, 2, 3).subscribe(Operator.observeOn(
      new Observer<Integer>(x -> seen.add(Thread.currentThread().getName() + " " + x), e -> {}, done::countDown),
      new NewThreadScheduler()));
    assertTrue(done.await(5, SECONDS));
    // All three values ran on one thread, which is not the test's own thread.
    String thread = seen.get(0).split(" ")[0];
    assertNotEquals(Thread.currentThread().getName(), thread);
    assertEquals(Arrays.asList(thread + " 1", thread + " 2", thread + " 3"), seen);

    AtomicReference<Thread> teardown = new AtomicReference<>();
    CountDownLatch tornDown = new CountDownLatch(1);
    Scheduler.Worker worker = new NewThreadScheduler().createWorker();
    ListObserver<Integer> downstream = new ListObserver<>();
    Observable.<Integer>create(o -> o.add(new Subscription(() -> {
      teardown.set(Thread.currentThread());
      tornDown.countDown();
    }))).subscribe(Operator.unsubscribeOn(downstream, worker));
    // Unsubscribing downstream reaches the Subscription added upstream, which records the thread
    // it runs on.
    downstream.unsubscribe();
    assertTrue(tornDown.await(5, SECONDS));
    // The teardown ran on the worker's thread, not on the thread that called unsubscribe.
    assertNotEquals(Thread.currentThread(), teardown.get());
  }
}
