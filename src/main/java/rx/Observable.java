/*
 * Wraps a subscribe function, and nothing runs before subscribe. subscribe hands the observer to
 * that function on the calling thread and returns the same observer as the Subscription. The
 * callback overloads first wrap their lambdas in an Observer. concat returns a new Observable that
 * subscribes this one through an observer from Operator.concat.
 */
package rx;

import rx.functions.Consumer;
import rx.internal.observers.Operator;

/**
 * The function given to create runs once for each subscribe, with that observer.
 */
public class Observable<T> {
    private final Consumer<Observer<? super T>> onSubscribe;

    private Observable(Consumer<Observer<? super T>> onSubscribe) {
        this.onSubscribe = onSubscribe;
    }

    public static <T> Observable<T> create(Consumer<Observer<? super T>> onSubscribe) {
        return new Observable<>(onSubscribe);
    }

    /**
     * Each call runs onSubscribe again, so a source built with Operator.of replays all its values
     * to every subscriber.
     */
    public Subscription subscribe(Observer<? super T> observer) {
        onSubscribe.accept(observer);
        // Observer is a Subscription, so the caller can stop the stream through the very observer
        // it passed in.
        return observer;
    }

    public Subscription subscribe(Consumer<? super T> onNext) {
        return subscribe(new Observer<T>(onNext::accept));
    }

    public Subscription subscribe(Consumer<? super T> onNext, Consumer<Throwable> onError) {
        return subscribe(new Observer<T>(onNext::accept, onError));
    }

    public Subscription subscribe(Consumer<? super T> onNext, Consumer<Throwable> onError, Runnable onCompleted) {
        return subscribe(new Observer<T>(onNext::accept, onError, onCompleted));
    }

    /**
     * The values of this, then those of that once this has completed.
     */
    @SuppressWarnings("unchecked")
    public Observable<T> concat(Observable<? extends T> that) {
        // Lazy: this is subscribed only when the result is subscribed, and each such subscribe
        // wraps the new observer in a concat observer of its own.
        return create(observer -> subscribe(Operator.concat(observer, (Observable<T>) that)));
    }
}
