/*
 * Array helpers that null-check their array arguments, then hand the work to System.arraycopy or
 * java.util.Arrays.
 */
package app.collections;

import app.base.ArraysBase;
import app.checks.NullChecks;

import java.util.ArrayList;
import java.util.Arrays;

public abstract class ArrayUtilsKt extends ArraysBase {
    public static final void copyObjectsInto(int destinationOffset, int startIndex, int endIndex, Object[] source, Object[] destination) {
        NullChecks.checkNotNullParameter("<this>", source);
        NullChecks.checkNotNullParameter("destination", destination);
        // Argument order is destination offset, source start, source end, so (5, 2, 6) copies
        // src[2..5] into dst[5..8]. An end before the start gives a negative length, which
        // arraycopy rejects.
        System.arraycopy(source, startIndex, destination, destinationOffset, endIndex - startIndex);
    }

    public static void copyBytesInto(byte[] source, int destinationOffset, int startIndex, byte[] destination, int endIndex) {
        NullChecks.checkNotNullParameter("<this>", source);
        NullChecks.checkNotNullParameter("destination", destination);
        // The arrays sit in a different order from copyObjectsInto.
        System.arraycopy(source, startIndex, destination, destinationOffset, endIndex - startIndex);
    }

    public static byte[] copyBytesOfRange(byte[] source, int fromIndex, int toIndex) {
        NullChecks.checkNotNullParameter("<this>", source);
        int length = source.length;
        // Only an end past the length gets this message; negative or reversed ranges are rejected
        // by Arrays.copyOfRange itself.
        if (toIndex <= length) {
            byte[] copyOfRange = Arrays.copyOfRange(source, fromIndex, toIndex);
            NullChecks.checkNotNullExpressionValue("copyOfRange(...)", copyOfRange);
            return copyOfRange;
        }
        throw new IndexOutOfBoundsException("toIndex (" + toIndex + ") is greater than size (" + length + ").");
    }

    public static void fillNulls(Object[] array, int fromIndex, int toIndex) {
        NullChecks.checkNotNullParameter("<this>", array);
        Arrays.fill(array, fromIndex, toIndex, null);
    }

    public static ArrayList filterNotNull(Object[] array) {
        ArrayList arrayList = new ArrayList();
        // This helper has no null check, so a null array throws NullPointerException here;
        // non-null elements keep their order.
        for (Object element : array) {
            if (element != null) {
                arrayList.add(element);
            }
        }
        return arrayList;
    }
}
