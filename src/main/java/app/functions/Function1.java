/*
 * Interface for a callable that takes one Object and returns an Object.
 */
package app.functions;

public interface Function1 {
    Object invoke(Object obj);
}
