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

    public CollectionLambda(int i, Object obj) {
        super(1);
        this.variant = i;
        this.captured = obj;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.variant) {
            case 0:
                Object obj2 = this.captured;
                BaseCollection collection = (BaseCollection) obj2;
                // An identity check, not equals, finds the captured collection itself, so a
                // collection that contains itself prints a placeholder instead of rendering itself
                // again.
                if (obj == collection) {
                    return "(this Collection)";
                }
                return String.valueOf(obj);
            default:
                String expandMatch = TextUtilsKt.expandMatch((String) this.captured, (MatchResult) obj);
                return expandMatch;
        }
    }
}
