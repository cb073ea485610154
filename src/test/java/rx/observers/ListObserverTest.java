/*
 * Checks that a ListObserver turns each signal it gets into a notification, stops recording at the
 * first terminal event, and compares equal to another observer fed the same run.
 */
package rx.observers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static rx.Notification.OnCompleted;
import static rx.Notification.OnNext;
import static rx.observers.ListObserver.createValues;

import org.junit.Test;

import rx.Observable;
import rx.internal.observers.Operator;

public class ListObserverTest {

    @Test
    public void recordsTheSignalsUpToTheFirstTerminalEvent() {
        Observable<String> source = Observable.create(o -> {
            Operator.of(o, "a", "b");
            o.onNext("late");
            o.onError(new Exception());
        });
        ListObserver<String> first = new ListObserver<>();
        ListObserver<String> second = new ListObserver<>();
        source.subscribe(first);
        source.subscribe(second);

        // The expected list ends at OnCompleted, so neither "late" nor the error may be recorded.
        assertEquals(createValues(OnNext("a"), OnNext("b"), OnCompleted()), first.getValues());
        assertEquals(OnCompleted(), first.lastValue());
        assertEquals(first, second);
        assertNotEquals(first, new ListObserver<String>());
    }
}
