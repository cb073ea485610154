/*
 * Holds value, error and completion callbacks behind an unsubscribed flag kept in an inner
 * Subscription. Events are delivered only while subscribed; errors and completion end the
 * subscription, and a throwing value or completion callback becomes an error event.
 */
package rx;

import rx.functions.Consumer;

public class Observer<T> extends Subscription {
    protected Consumer<T> onNext = x -> {};
    /**
     * The onError method unsubscribes in its finally block before this wrapped exception reaches
     * the caller.
     */
    protected Consumer<Throwable> onError =  e -> { throw new RuntimeException(e); };
    protected Runnable onCompleted = () -> {};
    /**
     * The four overrides at the end forward the unsubscribed state and child subscriptions here
     * instead of to the inherited state.
     */
    protected Subscription _subscription = new Subscription();


    public static <T> Observer<T> onNext(Consumer<T> n) {
        // Errors only end the subscription, so a throwing onNext callback stops delivery silently.
        return new Observer<T>() { { this.onNext = n; } @Override public void onError(Throwable error) {if (!isUnsubscribed()) unsubscribe();}};
    }

    public static<T> Observer<T> onError(Consumer<Throwable> e) {
        return new Observer<T>() {
            @Override
            public void onError(Throwable error) {
                if (!isUnsubscribed()) {
                    try {
                        e.accept(error);
                    } catch (Throwable ignored) {
                        // The finally block still runs after this return, so the observer
                        // unsubscribes and the callback's own throw is discarded.
                        return;
                    } finally {
                        unsubscribe();
                    }
                }
            }
        };
    }

    public static<T> Observer<T> onCompleted(Runnable c) {
        return new Observer<T>(){ { this.onCompleted = c; } @Override public void onError(Throwable error) {if (!isUnsubscribed()) unsubscribe();} };
    }


    public Observer() { }

    public Observer(Consumer<T> onNext) {
        this.onNext = onNext;
    }

    public Observer(Consumer<T> onNext, Consumer<Throwable> onError) {
        this.onNext = onNext;
        this.onError = onError;
    }

    public Observer(Consumer<T> onNext, Consumer<Throwable> onError, Runnable onCompleted) {
        this.onNext = onNext;
        this.onError = onError;
        this.onCompleted = onCompleted;
    }

    public void onCompleted() {
        if (!isUnsubscribed()) {
            try {
                onCompleted.run();
                // A repeated onCompleted is then ignored; a throwing callback goes to onError,
                // which unsubscribes instead.
                unsubscribe();
            } catch (Throwable e) {
                onError(e);
            }
        }
    }

    public void onError(Throwable error) {
        if (!isUnsubscribed()) {
            try {
                onError.accept(error);
            } finally {
                unsubscribe();
            }
        }
    }

    public void onNext(T value) {
        if (!isUnsubscribed()) {
            try {
                onNext.accept(value);
            } catch (Throwable e) {
                onError(e);
            }
        }
    }

    @Override
    public void unsubscribe() { _subscription.unsubscribe(); }

    @Override
    public boolean isUnsubscribed() { return _subscription.isUnsubscribed(); }

    @Override
    public void add(Subscription s) { _subscription.add(s); }

    @Override
    public void remove(Subscription s) { _subscription.remove(s); }
}
