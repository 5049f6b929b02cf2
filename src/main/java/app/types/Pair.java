/*
 * Serializable holder of two values that compares and hashes by content. The fields are final, but
 * the objects they refer to can still change.
 */
package app.types;

import app.checks.NullChecks;

import java.io.Serializable;

public final class Pair implements Serializable {
    public final Object first;
    public final Object second;

    public Pair(Object first, Object second) {
        this.first = first;
        this.second = second;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Pair)) {
            return false;
        }
        Pair pair = (Pair) obj;
        return NullChecks.areEqual(this.first, pair.first) && NullChecks.areEqual(this.second, pair.second);
    }

    public final int hashCode() {
        Object obj = this.first;
        // The first hash is multiplied by 31 and added to the second, with null counting as 0.
        // Hashes 2 and 5 give 67, and (null, null) gives 0.
        int hashCode = (obj == null ? 0 : obj.hashCode()) * 31;
        Object obj2 = this.second;
        return hashCode + (obj2 != null ? obj2.hashCode() : 0);
    }

    public final String toString() {
        return "(" + this.first + ", " + this.second + ')';
    }
}
