/*
 * Interface for a callable that takes no argument and returns an Object.
 */
package app.functions;

public interface Function0 {
    Object invoke();
}
