package rx.internal.observers;

import rx.Observable;
import rx.Observer;
import rx.functions.BiFunction;
import rx.functions.Function;

/**
 * flatMap: each upstream value s is mapped to an inner Observable, and each value r of that inner
 * is emitted as combiner.apply(s, r) as it comes. Inners may emit from other threads, so the count
 * and the calls to downstream are guarded. Downstream completes once upstream and every inner have
 * completed.
 */
class FlatMapObserver<S, T, R> extends Observer<S> {
  final Observer<? super T> downstream;
  final Function<? super S, ? extends Observable<? extends R>> selector;
  final BiFunction<S, R, T> combiner;
  final Object gate = new Object();
  // Upstream and every inner that has not completed.
  int active = 1;

  FlatMapObserver(final Observer<? super T> downstream,
                  final Function<? super S, ? extends Observable<? extends R>> selector,
                  final BiFunction<S, R, T> combiner) {
    this.downstream = downstream;
    this.selector = selector;
    this.combiner = combiner;
    _subscription = downstream;
  }

  private void completeOne() {
    synchronized (gate) {
      if (--active == 0) {
        downstream.onCompleted();
      }
    }
  }

  @Override
  public void onCompleted() {
    completeOne();
  }

  @Override
  public void onError(Throwable error) {
    synchronized (gate) {
      downstream.onError(error);
    }
  }

  @Override
  public void onNext(final S value) {
    final Observable<? extends R> inner;
    try {
      inner = selector.apply(value);
    } catch (Throwable error) {
      onError(error);
      return;
    }
    synchronized (gate) {
      active++;
    }
    inner.subscribe(new Observer<R>() {
      {
        downstream.add(_subscription);
      }

      @Override
      public void onCompleted() {
        downstream.remove(_subscription);
        completeOne();
      }

      @Override
      public void onError(Throwable error) {
        FlatMapObserver.this.onError(error);
      }

      @Override
      public void onNext(R innerValue) {
        synchronized (gate) {
          try {
            downstream.onNext(combiner.apply(value, innerValue));
          } catch (Throwable error) {
            downstream.onError(error);
          }
        }
      }
    });
  }
}
