/*
 * Checks a Subject that forwards each value to its current observers, counts them with
 * hasObservers, stops feeding any that unsubscribe, and replays only its terminal event to
 * observers that arrive afterwards. Its last value stays readable through getValue.
 */
package rx.subjects;

import static org.junit.Assert.assertEquals;
import static rx.Notification.OnCompleted;
import static rx.Notification.OnError;
import static rx.Notification.OnNext;
import static rx.observers.ListObserver.createValues;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import rx.Subscription;
import rx.observers.ListObserver;

public class SubjectTest {

    @Test
    public void everyObserverGetsEachValueAndLateOnesGetTheCompletion() throws InterruptedException {
        Subject<Integer> subject = new Subject<>();
        ListObserver<Integer> first = new ListObserver<>();
        List<Object> callbacks = new ArrayList<>();
        subject.subscribe(first);
        Subscription leaving = subject.subscribe(callbacks::add);
        subject.subscribe(callbacks::add, callbacks::add, () -> callbacks.add("done"));
        assertEquals(3, subject.hasObservers());

        subject.onNext(1);
        leaving.unsubscribe();
        assertEquals(2, subject.hasObservers());
        subject.onNext(2);
        subject.onCompleted();
        ListObserver<Integer> late = new ListObserver<>();
        subject.subscribe(late);

        assertEquals(createValues(OnNext(1), OnNext(2), OnCompleted()), first.getValues());
        // Value 1 reaches both callback subscribers and 2 only the one still subscribed; the
        // value-only subscriber adds no "done", giving 1, 1, 2, done.
        assertEquals(Arrays.asList(1, 1, 2, "done"), callbacks);
        assertEquals(createValues(OnCompleted()), late.getValues());
        assertEquals(Integer.valueOf(2), subject.getValue());
    }

    @Test
    public void aLateObserverGetsTheErrorReplayed() {
        Subject<Integer> subject = new Subject<>();
        Exception error = new Exception();
        subject.onError(error);
        // A value sent after the error must reach nobody, so errors holds only the error and late
        // only OnError.
        subject.onNext(1);
        List<Object> errors = new ArrayList<>();
        // The second argument is the error callback.
        subject.subscribe(errors::add, errors::add);
        ListObserver<Integer> late = new ListObserver<>();
        subject.subscribe(late);
        assertEquals(Arrays.asList(error), errors);
        assertEquals(createValues(OnError(error)), late.getValues());
    }
}
