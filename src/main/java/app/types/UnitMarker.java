/*
 * Two shared sentinel instances told apart by kind. LazyImpl uses ZERO as its uncomputed marker,
 * UNIT prints as kotlin.Unit, and other kinds print Object's default text.
 */
package app.types;

public final class UnitMarker {
    public static final UnitMarker ZERO = new UnitMarker(0);
    public static final UnitMarker UNIT = new UnitMarker(1);
    public final int kind;

    public UnitMarker(int kind) {
        this.kind = kind;
    }

    public String toString() {
        switch (this.kind) {
            case 1:
                return "kotlin.Unit";
            default:
                return super.toString();
        }
    }
}
