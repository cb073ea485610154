/*
 * Builds a source that pushes 1 to 5 into each observer it gets, then subscribes a printer wrapped
 * in a squaring map, so the squares 1, 4, 9, 16 and 25 are printed before the completion.
 */
import rx.Observable;
import rx.Observer;
import rx.internal.observers.Operator;

/**
 * Squares 1 to 5 with Operator.map and prints what arrives.
 */
public class Example {
    public static void main(String[] args) {
        Observable<Integer> numbers = Observable.create(observer -> Operator.of(observer, 1, 2, 3, 4, 5));
        Observer<Integer> printer = new Observer<>(
            value -> System.out.println("onNext " + value),
            error -> System.out.println("onError " + error),
            () -> System.out.println("onCompleted"));
        // map sits between source and printer and applies the function on the way down, so 3 is
        // printed as 9.
        numbers.subscribe(Operator.map(printer, (Integer x) -> x * x));
    }
}
