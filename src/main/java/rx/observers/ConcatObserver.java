package rx.observers;

import rx.Observable;
import rx.Observer;

/**
 * An observer that goes on with _continuation once its upstream completes. Operator.concat reads
 * and extends the continuation.
 */
public class ConcatObserver<T> extends Observer<T> {
    public Observable<? extends T> _continuation;
}
