/*
 * A function of two arguments, such as flatMap's combiner.
 */
package rx.functions;

public interface BiFunction<T, U, R> {
    R apply(T t, U u);
}
