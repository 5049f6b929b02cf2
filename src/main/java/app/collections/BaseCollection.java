/*
 * A collection whose text lists its elements, with "(this Collection)" standing for the
 * collection itself.
 */
package app.collections;

import java.util.AbstractCollection;

public abstract class BaseCollection extends AbstractCollection {
    @Override
    public String toString() {
        CollectionLambda elementText = new CollectionLambda(0, this);
        StringBuilder out = new StringBuilder("[");
        for (Object element : this) {
            if (out.length() > 1) {
                out.append(", ");
            }
            out.append(elementText.invoke(element));
        }
        return out.append(']').toString();
    }
}
