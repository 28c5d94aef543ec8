/*
 * Single-method function from an argument type to a result type.
 */
package app.download.api.concurrent;

public interface Transformer<TResult, TArgs> {

    TResult apply(TArgs args);

}
