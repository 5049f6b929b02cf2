/*
 * Runs the initializer on the first getValue call and caches the result, using double-checked
 * locking on the instance itself. UnitMarker.ZERO marks the uncomputed state, so null can be a
 * real computed value.
 */
package app.types;

import app.checks.Lambda;
import app.checks.NullChecks;
import app.functions.Function0;

import java.io.Serializable;

public final class LazyImpl implements Serializable {
    public Lambda initializer;
    /**
     * Volatile so that the unlocked read in getValue sees a value stored by another thread inside
     * the lock.
     */
    public volatile Object value;
    public final Object lock;

    public LazyImpl(Function0 initializer) {
        this.initializer = (Lambda) initializer;
        this.value = UnitMarker.ZERO;
        this.lock = this;
    }

    public final Object getValue() {
        Object obj;
        Object obj2 = this.value;
        if (obj2 != UnitMarker.ZERO) {
            return obj2;
        }
        // Computes the value once under the lock, then drops the initializer.
        synchronized (this.lock) {
            obj = this.value;
            if (obj == UnitMarker.ZERO) {
                Lambda lambda = this.initializer;
                NullChecks.checkNotNull(lambda);
                obj = ((Function0) lambda).invoke();
                this.value = obj;
                this.initializer = null;
            }
        }
        return obj;
    }

    public final String toString() {
        // Checks the field first, so printing an uncomputed instance does not run the initializer.
        return this.value != UnitMarker.ZERO ? String.valueOf(getValue()) : "Lazy value not initialized yet.";
    }
}
