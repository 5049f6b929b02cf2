package app.collections;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class CollectionHelpers {
    private CollectionHelpers() {}

    /** A new list holding the collection's elements in its iteration order. */
    public static List toList(Collection collection) {
        return new ArrayList(collection);
    }
}
