/*
 * Answers true or false for one given value.
 */
package rx.functions;

public interface Predicate<T> {
    boolean test(T t);
}
