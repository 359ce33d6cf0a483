// Stand-in for the server platform's class emds.util.ArrayHelper.
package emds.util;

import java.util.Arrays;

public final class ArrayHelper {

    private ArrayHelper() {
    }

    /** Returns the array itself when idx fits, else a copy at least twice as long that holds idx. */
    public static long[] checkAndResize(int idx, long[] array) {
        if (idx < array.length) {
            return array;
        }
        return Arrays.copyOf(array, newLength(idx, array.length));
    }

    /** Returns the array itself when idx fits, else a copy at least twice as long that holds idx. */
    public static short[] checkAndResize(int idx, short[] array) {
        if (idx < array.length) {
            return array;
        }
        return Arrays.copyOf(array, newLength(idx, array.length));
    }

    private static int newLength(int idx, int length) {
        long grown = Math.max((long) idx + 1, Math.max(16L, (long) length * 2));
        if (grown > Integer.MAX_VALUE - 8) {
            throw new OutOfMemoryError("array index " + idx + " too large");
        }
        return (int) grown;
    }
}
