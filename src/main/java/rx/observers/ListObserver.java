/*
 * Records each event as a Notification in arrival order instead of running callbacks; equality and
 * hash depend only on that recorded list, so two recorders compare by what they received.
 */
package rx.observers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import rx.Notification;
import rx.Observer;

public class ListObserver<T> extends Observer<T> {
    @SafeVarargs
    public static <T> List<Notification<T>> createValues(Notification<T>... args) {
        final ArrayList<Notification<T>> objects = new ArrayList<Notification<T>>();
        Collections.addAll(objects, args);
        return Collections.unmodifiableList(objects);
    }

    private final List<Notification<T>> values = new ArrayList<>();

    /**
     * Throws IndexOutOfBoundsException while nothing is recorded.
     */
    public Notification<T> lastValue() { return values.get(values.size() - 1); }

    public List<Notification<T>> getValues() { return Collections.unmodifiableList(values); }

    @Override
    public void onCompleted() {
        if (!isUnsubscribed()) {
            values.add(Notification.OnCompleted());
            // Later events are then dropped, so at most one terminal notification is stored, and
            // it is last.
            unsubscribe();
        }
    }

    @Override
    public void onError(Throwable error) {
        if (!isUnsubscribed()) {
            values.add(Notification.OnError(error));
            unsubscribe();
        }
    }

    @Override
    public void onNext(T value) {
        // Values do not unsubscribe, so any number may precede the terminal event.
        if (!isUnsubscribed())
            values.add(Notification.OnNext(value));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ListObserver<?> that = (ListObserver<?>) o;
        return this.values.equals(that.values) ;
    }

    @Override
    public int hashCode() { return values.hashCode(); }
}
