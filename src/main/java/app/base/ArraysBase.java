package app.base;

/** Base of the array helpers. */
public abstract class ArraysBase {
}
