/*
 * Wraps a required Throwable so that a failed outcome can travel as a plain Object that
 * Result.exceptionOrNull recognises.
 */
package app.types;

import app.checks.NullChecks;

import java.io.Serializable;

public final class Failure implements Serializable {
    public final Throwable exception;

    public Failure(Throwable exception) {
        NullChecks.checkNotNullParameter("exception", exception);
        this.exception = exception;
    }

    public final boolean equals(Object obj) {
        // Throwable keeps Object's identity equals, so two wrappers usually match only when they
        // hold the same exception instance.
        return (obj instanceof Failure) && NullChecks.areEqual(this.exception, ((Failure) obj).exception);
    }

    public final int hashCode() {
        return this.exception.hashCode();
    }

    public final String toString() {
        return "Failure(" + this.exception + ')';
    }
}
