/*
 * Maps one value to a result, as flatMap's selector does.
 */
package rx.functions;

public interface Function<T, R> {
    R apply(T t);
}
