package p0;

/** Marks a synthetic constructor; never instantiated. */
public final class CtorMarker {
    private CtorMarker() {}
}
