/*
 * Produces a value on each get call, with no input.
 */
package rx.functions;

public interface Supplier<T> {
    T get();
}
