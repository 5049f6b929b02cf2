/*
 * A Failure yields its exception; any other value, including null, yields null.
 */
package app.types;

import java.io.Serializable;

public abstract class Result implements Serializable {
    public static final Throwable exceptionOrNull(Object outcome) {
        if (outcome instanceof Failure) {
            return ((Failure) outcome).exception;
        }
        return null;
    }
}
