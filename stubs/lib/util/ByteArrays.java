// Stands in for the library's byte-array helper: copy() gives a new array with the same bytes.
package util;

import java.util.Arrays;

public final class ByteArrays {
    public static byte[] copy(byte[] data) {
        return Arrays.copyOf(data, data.length);
    }

    private ByteArrays() {}
}
