/*
 * Implements reactive operators as plain functions over observers. Source helpers such as of,
 * range, empty and error push signals straight into a downstream Observer. Transforming helpers
 * return a new Observer that the caller subscribes upstream; it alters, filters or gates each
 * signal before forwarding it. Nearly every wrapper sets its inherited _subscription to the
 * downstream and calls it directly. Operators that watch a second source, namely skipUntil,
 * takeUntil(Observable) and untilTake, subscribe an inner observer to that source and share a gate
 * lock and flags with the outer one. The two-input operators combineLatest, withLatestFrom and zip
 * return an ObserverPair whose sides share captured atomics, so each side must be subscribed to
 * its own source. Time-based operators create a Scheduler.Worker and add it to the downstream.
 */
package rx.internal.observers;

import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import rx.Observable;
import rx.Observer;
import rx.Scheduler;
import rx.Subscription;
import rx.functions.BiFunction;
import rx.functions.Consumer;
import rx.functions.Function;
import rx.functions.Predicate;
import rx.functions.Supplier;
import rx.observers.ConcatObserver;
import rx.subjects.Subject;

public class Operator {

  /* static operators */

  public static <T> void of(final Observer<T> downstream, T value) {
    // Checking before each signal means nothing is sent to a downstream that is already
    // unsubscribed.
    if (!downstream.isUnsubscribed()) {
      downstream.onNext(value);
    }
    // The check is repeated because the onNext call above may have unsubscribed the downstream; in
    // that case no onCompleted is sent.
    if (!downstream.isUnsubscribed()) {
      downstream.onCompleted();
    }
  }

  @SafeVarargs
  public static <T> void of(final Observer<T> downstream, T... args) {
    // The loop stops early once the downstream unsubscribes partway through the array. With an
    // empty array, only onCompleted is sent.
    for (int i = 0; i < args.length && !downstream.isUnsubscribed(); i++) {
      downstream.onNext(args[i]);
    }
    if (!downstream.isUnsubscribed()) {
      downstream.onCompleted();
    }
  }

  public static void range(final Observer<? super Integer> downstream,
                           int start,
                           int end, int step) {
    // Emits start, start+step, and so on while the value stays below end, which is exclusive. For
    // example, start 0, end 7 and step 3 emit 0, 3 and 6. With start >= end, only onCompleted is
    // sent.
    for (int i = start; i < end && !downstream.isUnsubscribed(); i += step) {
      downstream.onNext(i);
    }
    if (!downstream.isUnsubscribed()) {
      downstream.onCompleted();
    }
  }

  public static <T> void empty(final Observer<T> downstream) {
    if (!downstream.isUnsubscribed()) {
      downstream.onCompleted();
    }
  }

  public static <T> void error(final Observer<T> downstream, Throwable error) {
    if (!downstream.isUnsubscribed()) {
      downstream.onError(error);
    }
  }

  /**
   * Sends no signal at all, so the downstream gets neither items nor a terminal event from this
   * call.
   */
  public static <T> void never(final Observer<T> downstream) {
  }

  /* nonstatic operators */

  @SafeVarargs
  public static <T> Observer<? super T> startWith(final Observer<? super T> downstream, T... values) {
    // The prepended values are pushed at once, before the caller subscribes the returned observer
    // upstream. The same downstream is returned, so upstream items follow directly after these
    // values.
    for (int i = 0; i < values.length && !downstream.isUnsubscribed(); i++) {
      downstream.onNext(values[i]);
    }
    return downstream;
  }

  public static <T, S> Observer<S> map(final Observer<? super T> downstream,
                                       final Function<? super S, ? extends T> selector) {
    return new Observer<S>() {
      {
        _subscription = downstream;
      }

      @Override
      public void onCompleted() {
        downstream.onCompleted();
      }

      @Override
      public void onError(Throwable error) {
        downstream.onError(error);
      }

      @Override
      public void onNext(S value) {
        try {
          // An exception from the selector is sent to downstream.onError rather than thrown back
          // to the upstream emitter. The wrapper keeps no terminated state of its own.
          downstream.onNext(selector.apply(value));
        } catch (Throwable error) {
          downstream.onError(error);
        }
      }
    };
  }

  public static <T> Observer<Observable<? extends T>> concatAll(final Observer<T> downstream) {
    return new ConcatAllObserver(downstream);
  }

  public static <S, T, R> Observer<S> flatMap(final Observer<? super T> downstream,
                                              final Function<? super S, ? extends Observable<? extends R>> selector,
                                              final BiFunction<S, R, T> combiner) {
    return new FlatMapObserver(downstream, selector, combiner);
  }

  public static <T> Observer<T> filter(final Observer<? super T> downstream,
                                       final Predicate<? super T> predicate) {
    return new Observer<T>() {
      {
        _subscription = downstream;
      }

      @Override
      public void onCompleted() {
        downstream.onCompleted();
      }

      @Override
      public void onError(Throwable error) {
        downstream.onError(error);
      }

      @Override
      public void onNext(T value) {
        try {
          // An exception from the predicate goes through this wrapper's own onError, which
          // forwards it downstream. Items for which the predicate is false are dropped silently.
          if (predicate.test(value)) {
            downstream.onNext(value);
          }
        } catch (Throwable error) {
          onError(error);
        }
      }
    };
  }

  public static <S, T> Observer<S> publish(final Observer<? super T> downstream,
                                           final Function<? super Observable<S>, ? extends Observable<T>> transform) {
    // One Subject is created per call, and the transform sees it only as an Observable. The
    // transformed output is subscribed to downstream before the subject is returned, so values the
    // caller feeds into the subject flow through the transform. The subject is also added to
    // downstream.
    final Subject<S> subject = new Subject<>();
    downstream.add(subject);
    transform.apply(subject.asObservable()).subscribe(downstream);
    return subject;
  }

  @Deprecated
  public static <T> Observer<T> limit(final Observer<T> downstream, final int n) {
    // Delegates unchanged to take.
    return take(downstream, n);
  }

  public static <T> Observer<T> take(final Observer<T> downstream,
                                     final int n) {
    // With n <= 0 the downstream is completed at once. The returned observer then starts with
    // remaining <= 0, so it forwards nothing, including later terminal signals.
    if (n <= 0) {
      if (!downstream.isUnsubscribed()) {
        downstream.onCompleted();
      }
    }
    return new Observer<T>() {
      int remaining = n;

      {
        _subscription = downstream;
      }

      @Override
      public void onCompleted() {
        // Once the limit has been reached and completion already sent, remaining is 0, so a later
        // upstream completion is not forwarded a second time.
        if (remaining > 0) {
          downstream.onCompleted();
        }
      }

      @Override
      public void onError(Throwable error) {
        if (remaining > 0) {
          downstream.onError(error);
        }
      }

      @Override
      public void onNext(T value) {
        // remaining counts the items still allowed. With n = 2, the first item leaves 1 and the
        // second leaves 0 and is followed at once by onCompleted. The third and later items, and
        // the upstream's own terminal signals, are dropped.
        if (remaining > 0) {
          remaining--;
          downstream.onNext(value);
          if (remaining == 0) {
            downstream.onCompleted();
          }
        }
      }
    };
  }

  public static <T> Observer<T> skip(final Observer<T> downstream, final int n) {
    return new Observer<T>() {
      int remaining = n;

      {
        _subscription = downstream;
      }

      @Override
      public void onCompleted() {
        downstream.onCompleted();
      }

      @Override
      public void onError(Throwable error) {
        downstream.onError(error);
      }

      @Override
      public void onNext(T value) {
        // With n = 2, items a and b are swallowed as remaining goes from 2 to 1 to 0; item c and
        // everything after it is forwarded. Terminal signals always pass through.
        if (remaining > 0) {
          remaining--;
        } else {
          downstream.onNext(value);
        }
      }
    };
  }

  public static <S, T> Observer<T> skipUntil(final Observer<? super T> downstream, final Observable<S> that) {
    return new Observer<T>() {
      // gate serialises open and every downstream call made by the main source and the trigger,
      // which may call in on different threads.
      Object gate = new Object();
      boolean open = false;

      {
        _subscription = downstream;
        // The trigger is subscribed inside the constructor, so it is already running before the
        // caller subscribes this observer to the main source.
        that.subscribe(new Observer<S>() {
          {
            downstream.add(_subscription);
          }

          @Override
          public void onCompleted() {
            // If the trigger completes without an item, open stays false, so every main item keeps
            // being dropped.
            downstream.remove(_subscription);
          }

          @Override
          public void onError(Throwable error) {
            // A trigger error terminates the whole stream, under the same lock as main signals.
            synchronized (gate) {
              if (!downstream.isUnsubscribed()) {
                downstream.onError(error);
              }
            }
          }

          @Override
          public void onNext(S value) {
            synchronized (gate) {
              if (!downstream.isUnsubscribed()) {
                // The first trigger item opens the gate for good; later trigger items only set it
                // again.
                open = true;
              }
            }
          }
        });
      }

      @Override
      public void onCompleted() {
        synchronized (gate) {
          if (!downstream.isUnsubscribed()) {
            downstream.onCompleted();
          }
        }
      }

      @Override
      public void onError(Throwable error) {
        synchronized (gate) {
          if (!downstream.isUnsubscribed()) {
            downstream.onError(error);
          }
        }
      }

      @Override
      public void onNext(T value) {
        synchronized (gate) {
          // Main items that arrive before the trigger fires are discarded, not buffered.
          if (!downstream.isUnsubscribed() && open) {
            downstream.onNext(value);
          }
        }
      }
    };
  }

  public static <S, T> Observer<S> scanLeft(final Observer<? super T> downstream,
                                            final T seed,
                                            final BiFunction<T, ? super S, T> combiner) {
    // The seed is emitted at creation, before any upstream item. For example, seed 0 with a
    // summing combiner over 1, 2, 3 emits 0, 1, 3, 6.
    if (!downstream.isUnsubscribed()) {
      downstream.onNext(seed);
    }
    return new Observer<S>() {
      T _value = seed;

      {
        _subscription = downstream;
      }

      @Override
      public void onCompleted() {
        downstream.onCompleted();
      }

      @Override
      public void onError(Throwable error) {
        downstream.onError(error);
      }

      @Override
      public void onNext(S value) {
        try {
          // _value holds the running state and is replaced before it is emitted, so the next item
          // folds onto the new total.
          _value = combiner.apply(_value, value);
          downstream.onNext(_value);
        } catch (Throwable error) {
          onError(error);
        }
      }
    };
  }

  public static <T, R, S extends Consumer<? super R> & Supplier<? extends T>> Observer<R> scanLeft(
    final Observer<? super T> downstream,
    final Supplier<? extends S> aggregate
  ) {
    // The aggregate is built once from the supplier and then changed in place: each item is
    // accepted into it, and its current get() result is emitted.
    final AtomicReference<S> _aggregate = new AtomicReference<>();
    if (!downstream.isUnsubscribed()) {
      // If the downstream is already unsubscribed, or the supplier or the first get() throws,
      // _aggregate stays null. Each later onNext then throws a NullPointerException inside its
      // try, which is routed to onError.
      try {
        _aggregate.set(aggregate.get());
        downstream.onNext(_aggregate.get().get());
      } catch (Throwable error) {
        downstream.onError(error);
      }
    }
    return new Observer<R>() {
      {
        _subscription = downstream;
      }

      @Override
      public void onCompleted() {
        downstream.onCompleted();
      }

      @Override
      public void onError(Throwable error) {
        downstream.onError(error);
      }

      @Override
      public void onNext(R value) {
        try {
          _aggregate.get().accept(value);
          downstream.onNext(_aggregate.get().get());
        } catch (Throwable error) {
          onError(error);
        }
      }
    };
  }

  public static <T> Observer<T> takeUntil(final Observer<? super T> downstream,
                                          final Predicate<? super T> predicate) {
    return new Observer<T>() {
      // completed latches once the predicate matches, so nothing more is forwarded after that
      // point.
      Boolean completed = false;

      {
        _subscription = downstream;
      }

      @Override
      public void onCompleted() {
        if (!completed) {
          downstream.onCompleted();
        }
      }

      @Override
      public void onError(Throwable error) {
        if (!completed) {
          downstream.onError(error);
        }
      }

      @Override
      public void onNext(T value) {
        // The matching item is itself emitted before completion, unlike in takeWhile. For example,
        // with the predicate x > 2 over 1, 3, 5, the operator emits 1 and 3 and then completes; 5
        // is dropped.
        if (!completed) {
          downstream.onNext(value);
          if (predicate.test(value)) {
            completed = true;
            downstream.onCompleted();
          }
        }
      }
    };
  }

  public static <S, T> Observer<T> takeUntil(final Observer<T> downstream, final Observable<S> that) {
    return new Observer<T>() {
      // closed records that a terminal signal or a trigger item has arrived. completed records
      // that onNext has already sent the final onCompleted.
      final Object gate = new Object();
      boolean closed = false;
      boolean completed = false;

      {
        _subscription = downstream;
        that.subscribe(new Observer<S>() {
          {
            downstream.add(_subscription);
          }

          @Override
          public void onCompleted() {
            downstream.remove(_subscription);
          }

          @Override
          public void onError(Throwable error) {
            synchronized (gate) {
              if (!closed) {
                closed = true;
                downstream.onError(error);
              }
            }
          }

          @Override
          public void onNext(S value) {
            // The trigger's subscription is removed from downstream on its first item; the flag is
            // then set under the lock shared with the main source.
            downstream.remove(_subscription);
            synchronized (gate) {
              closed = true;
            }
          }
        });
      }

      @Override
      public void onCompleted() {
        synchronized (gate) {
          // closed lets only one terminal signal, from either source, reach downstream.
          if (!closed) {
            closed = true;
            downstream.onCompleted();
          }
        }
      }

      @Override
      public void onError(Throwable error) {
        synchronized (gate) {
          if (!closed) {
            closed = true;
            downstream.onError(error);
          }
        }
      }

      @Override
      public void onNext(T value) {
        synchronized (gate) {
          if (!completed && !downstream.isUnsubscribed()) {
            downstream.onNext(value);
            // After the trigger has fired, the next main item is still forwarded and is then
            // followed by onCompleted. completed then blocks every later item.
            if (closed) {
              completed = true;
              downstream.onCompleted();
            }
          }
        }
      }
    };
  }

  /**
   * A trigger item completes downstream directly under the gate, instead of waiting for a main
   * item as takeUntil does. Every signal from either source is first checked against
   * downstream.isUnsubscribed().
   */
  public static <S, T> Observer<T> untilTake(final Observer<T> downstream,
                                            final Observable<S> that) {
    return new Observer<T>() {
      final Object gate = new Object();

      {
        _subscription = downstream;
        that.subscribe(new Observer<S>() {
          {
            downstream.add(_subscription);
          }

          @Override
          public void onCompleted() {
            downstream.remove(_subscription);
          }

          @Override
          public void onError(Throwable error) {
            synchronized (gate) {
              if (!downstream.isUnsubscribed()) {
                downstream.onError(error);
              }
            }
          }

          @Override
          public void onNext(S value) {
            synchronized (gate) {
              if (!downstream.isUnsubscribed()) {
                downstream.onCompleted();
              }
            }
          }
        });
      }

      @Override
      public void onCompleted() {
        synchronized (gate) {
          if (!downstream.isUnsubscribed()) {
            downstream.onCompleted();
          }
        }
      }

      @Override
      public void onError(Throwable error) {
        synchronized (gate) {
          if (!downstream.isUnsubscribed()) {
            downstream.onError(error);
          }
        }
      }

      @Override
      public void onNext(T value) {
        synchronized (gate) {
          // Holding the lock keeps a main item from interleaving with a trigger-driven onCompleted
          // or onError.
          if (!downstream.isUnsubscribed()) {
            downstream.onNext(value);
          }
        }
      }
    };
  }

  public static <T> Observer<T> throttle(final Observer<T> downstream,
                                         final long delay,
                                         final TimeUnit unit,
                                         final Scheduler scheduler) {
    return new Observer<T>() {
      // worker and current are added to downstream during construction. current starts as an empty
      // Subscription that the first item replaces.
      Scheduler.Worker worker;
      Subscription current;

      {
        _subscription = downstream;
        worker = scheduler.createWorker();
        current = new Subscription();
        downstream.add(worker);
        downstream.add(current);
      }

      @Override
      public void onCompleted() {
        // Terminal signals pass straight through without waiting for delayed emissions that are
        // still pending.
        downstream.onCompleted();
      }

      @Override
      public void onError(Throwable error) {
        downstream.onError(error);
      }

      @Override
      public void onNext(T value) {
        // Each item removes the previously tracked task from downstream and adds the new one, so
        // downstream tracks only the latest scheduled emission. Each scheduled emission fires
        // delay units after its own item.
        downstream.remove(current);
        current = worker.schedule(() -> downstream.onNext(value), delay, unit);
        downstream.add(current);
      }
    };
  }

  public static <T> Observer<T> observeOn(final Observer<T> downstream,
                                          final Scheduler scheduler) {
    return new Observer<T>() {
      // A single worker per observer runs every signal, terminal ones included, so downstream
      // receives them on the worker in the order they were scheduled.
      Scheduler.Worker worker;

      {
        _subscription = downstream;
        worker = scheduler.createWorker();
        downstream.add(worker);
      }

      @Override
      public void onCompleted() {
        worker.schedule(downstream::onCompleted);
      }

      @Override
      public void onError(Throwable error) {
        worker.schedule(() -> downstream.onError(error));
      }

      @Override
      public void onNext(T value) {
        worker.schedule(() -> downstream.onNext(value));
      }
    };
  }

  public static void interval(final Observer<? super Long> downstream,
                              final long delay,
                              final long period,
                              final TimeUnit unit,
                              final Scheduler scheduler) {
    final Scheduler.Worker worker = scheduler.createWorker();
    // tick counts emissions from 0. The first emission comes after delay and then one follows
    // every period, with no completion. For example, delay 1 and period 2 seconds emit 0 at 1 s, 1
    // at 3 s and 2 at 5 s.
    final AtomicReference<Long> tick = new AtomicReference<>(0L);
    downstream.add(worker);
    downstream.add(
      worker.schedulePeriodically(
        () -> {
          downstream.onNext(tick.get());
          // The counter is advanced only after onNext returns, so if onNext throws, the counter is
          // left unchanged.
          tick.set(tick.get() + 1L);
        },
        delay, period, unit
      )
    );
  }

  public static void timer(final Observer<? super Long> downstream,
                           final long delay,
                           final TimeUnit unit,
                           final Scheduler scheduler) {
    // Emits a single 0L after delay and then completes. Both the worker and the scheduled task are
    // added to downstream.
    Scheduler.Worker worker = scheduler.createWorker();
    downstream.add(worker);
    downstream.add(
      worker.schedule(
        () -> {
          downstream.onNext(0L);
          downstream.onCompleted();
        },
        delay, unit
      )
    );
  }

  public static <T> Observer<T> buffer(final Observer<? super List<T>> downstream,
                                       final int count,
                                       final int skip,
                                       final boolean withPartial) {
    return new Observer<T>() {
      // values holds the current sliding window. mayTake records whether the window at the head
      // still has to be emitted. A new window starts every skip items and holds up to count items.
      final Deque<T> values = new LinkedList<>();
      boolean mayTake = true;

      {
        _subscription = downstream;
      }

      // Removes skip items from the head. Callers first check values.size() >= skip, so
      // removeFirst never runs on an empty deque.
      private void _drop(int skip) {
        for (int i = 0; i < skip; i++) {
          values.removeFirst();
        }
      }

      // Copies up to count head items without removing them, so overlapping windows (skip < count)
      // can reuse the same items.
      private List<T> _take(int count) {
        List<T> list = new ArrayList<>();
        Iterator<T> iterator = values.iterator();
        for (int i = 0; i < count && iterator.hasNext(); i++) {
          list.add(iterator.next());
        }
        return list;
      }

      @Override
      public void onCompleted() {
        // Flushes the leftovers on completion. With withPartial, each remaining window is emitted
        // even if it is shorter than count; without it, a short remainder is cleared. Continuing
        // the onNext example with withPartial, the deque [5] emits [5], and since its size 1 is
        // below skip 2 it is cleared.
        while (values.size() > 0) {
          if (mayTake && (withPartial || values.size() >= count)) {
            List<T> list = _take(count);
            downstream.onNext(list);
            mayTake = false;
          }
          if (values.size() >= skip && (withPartial || values.size() >= count)) {
            _drop(skip);
            mayTake = true;
          } else {
            values.clear();
          }
        }
        downstream.onCompleted();
      }

      @Override
      public void onError(Throwable error) {
        downstream.onError(error);
      }

      @Override
      public void onNext(T value) {
        // With count 3 and skip 2 over 1..5: after 3 arrives, [1,2,3] is emitted and 1 and 2 are
        // dropped, leaving [3]. After 5 arrives, [3,4,5] is emitted and 3 and 4 are dropped,
        // leaving [5].
        values.addLast(value);
        if (mayTake && values.size() >= count) {
          List<T> list = _take(count);
          downstream.onNext(list);
          mayTake = false;
        }
        // Dropping waits until a full window is present. For example, with count 2 and skip 3 over
        // 1..6, the operator emits [1,2] and [4,5]; items 3 and 6 are dropped when the deque
        // reaches skip items.
        if (values.size() >= skip && values.size() >= count) {
          _drop(skip);
          mayTake = true;
        }
      }
    };
  }

  public static <T> Observer<T> toList(final Observer<? super List<T>> downstream) {
    return new Observer<T>() {
      // Items are collected into one list, emitted once on completion and then followed by
      // onCompleted. An empty source emits an empty list.
      final List<T> values = new ArrayList<>();

      {
        _subscription = downstream;
      }

      @Override
      public void onCompleted() {
        downstream.onNext(values);
        downstream.onCompleted();
      }

      @Override
      public void onError(Throwable error) {
        downstream.onError(error);
      }

      @Override
      public void onNext(T value) {
        // Items that arrive after this observer reports unsubscribed are not collected.
        if (!isUnsubscribed()) {
          values.add(value);
        }
      }
    };
  }

  public static <T> Observer<T> distinctUntilChanged(final Observer<? super T> downstream) {
    return new Observer<T>() {
      // previous is null until the first item, so the first item always passes. After that it
      // wraps the last emitted value.
      AtomicReference<T> previous;

      {
        _subscription = downstream;
      }

      @Override
      public void onCompleted() {
        downstream.onCompleted();
      }

      @Override
      public void onError(Throwable error) {
        downstream.onError(error);
      }

      @Override
      public void onNext(T value) {
        // Only consecutive duplicates are suppressed, using the previous value's equals. For
        // example, 1, 1, 2, 1 emits 1, 2, 1.
        if (previous == null || !previous.get().equals(value)) {
          previous = new AtomicReference<>(value);
          downstream.onNext(value);
        }
      }
    };
  }

  public static <T, K> Observer<T> distinctUntilChanged(final Observer<? super T> downstream,
                                                        final Function<? super T, ? extends K> keySelector) {
    return new Observer<T>() {
      AtomicReference<T> previous;

      {
        _subscription = downstream;
      }

      @Override
      public void onCompleted() {
        downstream.onCompleted();
      }

      @Override
      public void onError(Throwable error) {
        downstream.onError(error);
      }

      @Override
      public void onNext(T value) {
        // The key selector is applied to both the stored item and the new item on each call after
        // the first. For example, keying strings by length over "a", "b", "cc" emits "a" and "cc".
        if (previous == null || !keySelector.apply(previous.get()).equals(keySelector.apply(value))) {
          previous = new AtomicReference<>(value);
          downstream.onNext(value);
        }
      }
    };
  }

  public static <T, L, R> ObserverPair<L, R> combineLatest(
    final Observer<? super T> downstream,
    final BiFunction<? super L, ? super R, ? extends T> combiner
  ) {
    // active counts the sides that have not yet completed, starting at 2. The latest value and a
    // has-value flag are kept for each side, and gate serialises the updates so that each
    // combination reads a consistent pair.
    AtomicInteger active = new AtomicInteger(2);
    AtomicBoolean hasError = new AtomicBoolean();
    AtomicBoolean hasCompleted = new AtomicBoolean();
    AtomicReference<R> rightValue = new AtomicReference<>();
    AtomicBoolean hasRightValue = new AtomicBoolean(false);
    AtomicReference<L> leftValue = new AtomicReference<>();
    AtomicBoolean hasLeftValue = new AtomicBoolean(false);
    Object gate = new Object();

    Observer<L> left = new Observer<L>() {
      {
        _subscription = downstream;
      }

      @Override
      public void onCompleted() {
        // A side that completes without ever producing a value completes downstream immediately,
        // because no combination can follow; hasCompleted makes that early path fire at most once.
        // Otherwise, downstream completes when active reaches zero.
        if ((!hasLeftValue.get() && hasCompleted.compareAndSet(false, true)) ||
          active.decrementAndGet() == 0) {
          downstream.onCompleted();
        }
      }

      @Override
      public void onError(Throwable error) {
        // hasError lets only the first error from either side reach downstream.
        if (hasError.compareAndSet(false, true)) {
          downstream.onError(error);
        }
      }

      @Override
      public void onNext(L value) {
        synchronized (gate) {
          leftValue.set(value);
          hasLeftValue.set(true);
          if (hasRightValue.get()) {
            try {
              // Once both sides hold a value, every new value from either side emits a
              // combination. With a sum combiner, left 1 followed by right 10 emits 11, and a
              // later left 2 emits 12.
              downstream.onNext(combiner.apply(value, rightValue.get()));
            } catch (Throwable error) {
              onError(error);
            }
          }
        }
      }
    };
    Observer<R> right = new Observer<R>() {
      {
        _subscription = downstream;
      }

      @Override
      public void onCompleted() {
        if ((!hasRightValue.get() && hasCompleted.compareAndSet(false, true)) ||
          active.decrementAndGet() == 0) {
          downstream.onCompleted();
        }
      }

      @Override
      public void onError(Throwable error) {
        if (hasError.compareAndSet(false, true)) {
          downstream.onError(error);
        }
      }

      @Override
      public void onNext(R value) {
        synchronized (gate) {
          rightValue.set(value);
          hasRightValue.set(true);
          if (hasLeftValue.get()) {
            try {
              downstream.onNext(combiner.apply(leftValue.get(), value));
            } catch (Throwable error) {
              onError(error);
            }
          }
        }
      }
    };
    return new ObserverPair<>(left, right);
  }

  public static <T, L, R> ObserverPair<L, R> withLatestFrom(
    final Observer<? super T> downstream,
    final BiFunction<? super L, ? super R, ? extends T> combiner
  ) {
    // Only left items produce output; right items just replace the stored right value. Left items
    // that arrive before any right value are dropped.
    AtomicBoolean hasCompleted = new AtomicBoolean();
    AtomicReference<R> rightValue = new AtomicReference<>();
    AtomicBoolean hasRightValue = new AtomicBoolean(false);
    AtomicReference<L> leftValue = new AtomicReference<>();
    AtomicBoolean hasLeftValue = new AtomicBoolean(false);
    Object gate = new Object();

    Observer<L> left = new Observer<L>() {
      {
        _subscription = downstream;
      }

      @Override
      public void onCompleted() {
        // hasCompleted lets only one terminal signal, from either side, reach downstream.
        if (hasCompleted.compareAndSet(false, true)) {
          downstream.onCompleted();
        }
      }

      @Override
      public void onError(Throwable error) {
        if (hasCompleted.compareAndSet(false, true)) {
          downstream.onError(error);
        }
      }

      @Override
      public void onNext(L value) {
        synchronized (gate) {
          leftValue.set(value);
          hasLeftValue.set(true);
          if (hasRightValue.get()) {
            try {
              downstream.onNext(combiner.apply(value, rightValue.get()));
            } catch (Throwable error) {
              onError(error);
            }
          }
        }
      }
    };
    Observer<R> right = new Observer<R>() {
      {
        _subscription = downstream;
      }

      @Override
      public void onCompleted() {
        // Right completion ends the stream only if right never produced a value, since no left
        // item could then be combined. Otherwise, left items keep combining with the last right
        // value.
        if (!hasRightValue.get() && hasCompleted.compareAndSet(false, true)) {
          downstream.onCompleted();
        }
      }

      @Override
      public void onError(Throwable error) {
        if (hasCompleted.compareAndSet(false, true)) {
          downstream.onError(error);
        }
      }

      @Override
      public void onNext(R value) {
        synchronized (gate) {
          rightValue.set(value);
          // No emission happens here; the stored value is only used by later left items.
          hasRightValue.set(true);
        }
      }
    };
    return new ObserverPair<>(left, right);
  }

  public static <T> Observer<T> peek(final Observer<? super T> downstream,
                                     final Observer<? super T> that) {
    return new Observer<T>() {
      {
        _subscription = downstream;
      }

      @Override
      public void onCompleted() {
        // The side observer sees each signal first, then downstream. If the side observer throws,
        // the exception reaches the caller and downstream does not get that signal.
        that.onCompleted();
        downstream.onCompleted();
      }

      @Override
      public void onError(Throwable error) {
        that.onError(error);
        downstream.onError(error);
      }

      @Override
      public void onNext(T value) {
        that.onNext(value);
        downstream.onNext(value);
      }
    };
  }

  public static <T> Observer<T> concat(final Observer<? super T> downstream,
                                       final Observable<T> that) {
    // If downstream is already a ConcatObserver, the new observable is put in front of its pending
    // continuation and downstream itself is returned. For example, concat(concat(d, B), A) yields
    // one observer that, after its source completes, subscribes A.concat(B), so the order is
    // source, then A, then B.
    if (downstream instanceof ConcatObserver) {
      ConcatObserver<T> _downstream = (ConcatObserver<T>)downstream;
      _downstream._continuation = that.concat(_downstream._continuation);
    } else {
      return new ConcatObserver<T>() {
        {
          _subscription = downstream;
          _continuation = that;
        }

        @Override
        public void onCompleted() {
          // On completion, the continuation is subscribed to the original downstream, bypassing
          // this wrapper.
          _continuation.subscribe(downstream);
        }

        @Override
        public void onError(Throwable error) {
          downstream.onError(error);
        }

        @Override
        public void onNext(T value) {
          downstream.onNext(value);
        }
      };
    }
    return (Observer<T>)downstream;
  }

  public static <T> Observer<T> unsubscribeOn(final Observer<T> downstream, final Scheduler.Worker worker) {
    return new Observer<T>() {
      {
        // Adds itself to downstream instead of copying downstream into _subscription. Its
        // unsubscribe is handed to the worker, which then unsubscribes _subscription.
        downstream.add(this);
      }

      @Override
      public void onCompleted() {
        downstream.onCompleted();
      }

      @Override
      public void onError(Throwable error) {
        downstream.onError(error);
      }

      @Override
      public void onNext(T value) {
        downstream.onNext(value);
      }

      @Override
      public void unsubscribe() {
        worker.schedule(_subscription::unsubscribe);
      }
    };
  }

  public static <T> Observer<T> takeWhile(final Observer<? super T> downstream,
                                          Predicate<? super T> predicate) {
    return new Observer<T>() {
      Boolean completed = false;

      {
        _subscription = downstream;
      }

      @Override
      public void onCompleted() {
        if (!completed) {
          downstream.onCompleted();
        }
      }

      @Override
      public void onError(Throwable error) {
        if (!completed) {
          downstream.onError(error);
        }
      }

      @Override
      public void onNext(T value) {
        if (!completed) {
          // The first failing item is not emitted, unlike in takeUntil(predicate). For example,
          // with the predicate x < 3 over 1, 2, 3, 1, the operator emits 1 and 2 and then
          // completes.
          if (!predicate.test(value)) {
            completed = true;
            downstream.onCompleted();
          } else {
            downstream.onNext(value);
          }
        }
      }
    };
  }

  public static <T> Observer<T> skipWhile(final Observer<? super T> downstream,
                                          Predicate<? super T> predicate) {
    return new Observer<T>() {
      boolean open = false;

      {
        _subscription = downstream;
      }

      @Override
      public void onCompleted() {
        downstream.onCompleted();
      }

      @Override
      public void onError(Throwable error) {
        downstream.onError(error);
      }

      @Override
      public void onNext(T value) {
        // Once open, the predicate is no longer called, because of the short-circuit. For example,
        // with the predicate x < 3 over 1, 2, 3, 1, the operator emits 3 and 1.
        open = open || !predicate.test(value);
        if (open) {
          downstream.onNext(value);
        }
      }
    };
  }

  public static <T> Observer<T> catchOnError(final Observer<? super T> downstream,
                                             final Function<Throwable, Observable<? extends T>> resume) {
    return new Observer<T>() {
      {
        _subscription = downstream;
      }

      @Override
      public void onCompleted() {
        downstream.onCompleted();
      }

      @Override
      public void onError(Throwable error) {
        try {
          // The error is replaced by subscribing downstream to the observable that resume builds
          // from it. If resume throws, downstream receives that new exception instead of the
          // original one.
          resume.apply(error).subscribe(downstream);
        } catch (Throwable e) {
          downstream.onError(e);
        }
      }

      @Override
      public void onNext(T value) {
        downstream.onNext(value);
      }
    };
  }

  public static <T> Observer<T> onErrorResumeNext(final Observer<? super T> downstream,
                                                  final Observable<? extends T> resume) {
    return new Observer<T>() {
      {
        _subscription = downstream;
      }

      @Override
      public void onCompleted() {
        resume.subscribe(downstream);
      }

      @Override
      public void onError(Throwable error) {
        // The original error is discarded, and downstream is subscribed to the fixed fallback
        // observable.
        resume.subscribe(downstream);
      }

      @Override
      public void onNext(T value) {
        downstream.onNext(value);
      }
    };
  }

  public static <T, L, R> ObserverPair<L, R> zip(final Observer<? super T> downstream,
                                                 final BiFunction<? super L, ? super R, ? extends T> combiner) {
    AtomicBoolean hasCompleted = new AtomicBoolean();
    AtomicReference<R> rightValue = new AtomicReference<>();
    AtomicReference<L> leftValue = new AtomicReference<>();
    // Pairs are formed strictly by arrival. Each onNext stores its value and blocks at the
    // two-party barrier until the other side delivers, so the two sources must emit on different
    // threads. For example, left 1 waits; then right "a" arrives and emits combiner(1, "a").
    Semaphore semaphore = new Semaphore(0);
    CyclicBarrier barrier = new CyclicBarrier(2);

    Observer<L> left = new Observer<L>() {
      {
        _subscription = downstream;
      }

      @Override
      public void onCompleted() {
        if (hasCompleted.compareAndSet(false, true)) {
          // Resetting breaks the barrier, so a side blocked in await fails with
          // BrokenBarrierException instead of waiting forever. That exception reaches onError and
          // is dropped because hasCompleted is already set.
          barrier.reset();
          downstream.onCompleted();
        }
      }

      @Override
      public void onError(Throwable error) {
        if (hasCompleted.compareAndSet(false, true)) {
          barrier.reset();
          downstream.onError(error);
        }
      }

      @Override
      public void onNext(L value) {
        try {
          leftValue.set(value);
          // the side arriving last at the barrier emits the pair and releases the other side
          if (barrier.await() == 0) {
            try {
              downstream.onNext(combiner.apply(leftValue.get(), rightValue.get()));
              barrier.reset();
            } finally {
              // The release is in a finally block, so the waiting side is freed even if the
              // combiner or downstream throws.
              semaphore.release();
            }
          } else {
            // The side that arrived first waits here until the pair has been emitted, so its
            // stored value cannot be overwritten before it is combined.
            semaphore.acquire();
          }
        } catch (Throwable e) {
          onError(e);
        }
      }
    };
    Observer<R> right = new Observer<R>() {
      {
        _subscription = downstream;
      }

      @Override
      public void onCompleted() {
        if (hasCompleted.compareAndSet(false, true)) {
          barrier.reset();
          downstream.onCompleted();
        }
      }

      @Override
      public void onError(Throwable error) {
        if (hasCompleted.compareAndSet(false, true)) {
          barrier.reset();
          downstream.onError(error);
        }
      }

      @Override
      public void onNext(R value) {
        try {
          rightValue.set(value);
          // Same rendezvous as on the left side: whichever thread reaches the barrier last emits
          // the pair.
          if (barrier.await() == 0) {
            try {
              downstream.onNext(combiner.apply(leftValue.get(), rightValue.get()));
              barrier.reset();
            } finally {
              semaphore.release();
            }
          } else {
            semaphore.acquire();
          }
        } catch (Throwable e) {
          onError(e);
        }
      }
    };
    return new ObserverPair<>(left, right);
  }

  /**
   * Holds the two input observers returned by combineLatest, withLatestFrom and zip. The
   * constructor is package-private, so only code in this package can create a pair.
   */
  public static class ObserverPair<L, R> {
    public final Observer<L> left;
    public final Observer<R> right;

    ObserverPair(Observer<L> left, Observer<R> right) {
      this.left = left;
      this.right = right;
    }
  }
}
