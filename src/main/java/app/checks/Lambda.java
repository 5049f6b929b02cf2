/*
 * Base of the function objects, carrying how many arguments they take.
 */
package app.checks;

import java.io.Serializable;

public abstract class Lambda implements Serializable {
    public final int arity;

    public Lambda(int arity) {
        this.arity = arity;
    }
}
