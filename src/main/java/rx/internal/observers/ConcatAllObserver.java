package rx.internal.observers;

import java.util.Deque;
import java.util.LinkedList;

import rx.Observable;
import rx.Observer;

/**
 * concatAll: the values of each inner Observable in the order the inners arrive. The next inner
 * is subscribed only after the one before it has completed. Downstream completes once upstream and
 * every inner have completed.
 */
class ConcatAllObserver<T> extends Observer<Observable<? extends T>> {
  final Observer<T> downstream;
  final Object gate = new Object();
  final Deque<Observable<? extends T>> waiting = new LinkedList<>();
  // True while an inner is subscribed and has not completed.
  boolean active = false;
  boolean upstreamCompleted = false;

  ConcatAllObserver(final Observer<T> downstream) {
    this.downstream = downstream;
    _subscription = downstream;
  }

  @Override
  public void onCompleted() {
    synchronized (gate) {
      upstreamCompleted = true;
      if (active) {
        return;
      }
    }
    downstream.onCompleted();
  }

  @Override
  public void onError(Throwable error) {
    downstream.onError(error);
  }

  @Override
  public void onNext(Observable<? extends T> value) {
    synchronized (gate) {
      waiting.addLast(value);
      if (active) {
        return;
      }
      active = true;
    }
    subscribeNext();
  }

  private void subscribeNext() {
    final Observable<? extends T> inner;
    synchronized (gate) {
      inner = waiting.pollFirst();
      if (inner == null) {
        active = false;
        if (!upstreamCompleted) {
          return;
        }
      }
    }
    if (inner == null) {
      downstream.onCompleted();
      return;
    }
    inner.subscribe(new Observer<T>() {
      {
        downstream.add(_subscription);
      }

      @Override
      public void onCompleted() {
        downstream.remove(_subscription);
        subscribeNext();
      }

      @Override
      public void onError(Throwable error) {
        downstream.onError(error);
      }

      @Override
      public void onNext(T value) {
        downstream.onNext(value);
      }
    });
  }
}
