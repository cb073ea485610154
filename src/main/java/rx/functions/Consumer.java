/*
 * Takes one value and returns nothing, as subscribe callbacks do.
 */
package rx.functions;

public interface Consumer<T> {
    void accept(T t);
}
