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
    public static final void copyObjectsInto(int i, int i2, int i3, Object[] objArr, Object[] objArr2) {
        NullChecks.checkNotNullParameter("<this>", objArr);
        NullChecks.checkNotNullParameter("destination", objArr2);
        // Argument order is destination offset, source start, source end, so (5, 2, 6) copies
        // src[2..5] into dst[5..8]. An end before the start gives a negative length, which
        // arraycopy rejects.
        System.arraycopy(objArr, i2, objArr2, i, i3 - i2);
    }

    public static void copyBytesInto(byte[] bArr, int i, int i2, byte[] bArr2, int i3) {
        NullChecks.checkNotNullParameter("<this>", bArr);
        NullChecks.checkNotNullParameter("destination", bArr2);
        // Here i is the destination offset, i2 the source start and i3 the source end, and the
        // arrays sit in a different order from copyObjectsInto.
        System.arraycopy(bArr, i2, bArr2, i, i3 - i2);
    }

    public static byte[] copyBytesOfRange(byte[] bArr, int i, int i2) {
        NullChecks.checkNotNullParameter("<this>", bArr);
        int length = bArr.length;
        // Only an end past the length gets this message; negative or reversed ranges are rejected
        // by Arrays.copyOfRange itself.
        if (i2 <= length) {
            byte[] copyOfRange = Arrays.copyOfRange(bArr, i, i2);
            NullChecks.checkNotNullExpressionValue("copyOfRange(...)", copyOfRange);
            return copyOfRange;
        }
        throw new IndexOutOfBoundsException("toIndex (" + i2 + ") is greater than size (" + length + ").");
    }

    public static void fillNulls(Object[] objArr, int i, int i2) {
        NullChecks.checkNotNullParameter("<this>", objArr);
        Arrays.fill(objArr, i, i2, (Object) null);
    }

    public static ArrayList filterNotNull(Object[] objArr) {
        ArrayList arrayList = new ArrayList();
        // This helper has no null check, so a null array throws NullPointerException here;
        // non-null elements keep their order.
        for (Object obj : objArr) {
            if (obj != null) {
                arrayList.add(obj);
            }
        }
        return arrayList;
    }
}
