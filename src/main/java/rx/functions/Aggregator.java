/*
 * Joins a supplier of S and a consumer of R into one type.
 */
package rx.functions;

public interface Aggregator<R,S> extends Supplier<S>, Consumer<R> {

}
