/*
 * One-argument function whose behaviour depends on variant. Variant 0 turns an element into text;
 * any other variant expands the captured string against a MatchResult.
 */
package app.collections;

import app.checks.Lambda;
import app.functions.Function1;
import app.matching.MatchResult;
import app.text.TextUtilsKt;

public final class CollectionLambda extends Lambda implements Function1 {
    public final int variant;
    public final Object captured;

    public CollectionLambda(int variant, Object captured) {
        super(1);
        this.variant = variant;
        this.captured = captured;
    }

    @Override
    public final Object invoke(Object argument) {
        switch (this.variant) {
            case 0:
                BaseCollection collection = (BaseCollection) this.captured;
                // An identity check, not equals, finds the captured collection itself, so a
                // collection that contains itself prints a placeholder instead of rendering itself
                // again.
                if (argument == collection) {
                    return "(this Collection)";
                }
                return String.valueOf(argument);
            default:
                return TextUtilsKt.expandMatch((String) this.captured, (MatchResult) argument);
        }
    }
}
